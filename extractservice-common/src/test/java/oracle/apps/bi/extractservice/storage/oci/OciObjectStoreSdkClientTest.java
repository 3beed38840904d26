package oracle.apps.bi.extractservice.storage.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.bmc.objectstorage.model.ObjectSummary;
import com.oracle.bmc.objectstorage.responses.PutObjectResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import oracle.apps.bi.extractservice.exception.ExtractException;
import oracle.apps.bi.extractservice.util.HashUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


class OciObjectStoreSdkClientTest extends ObjectStorageStandInTest {

    static String pem;

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    @Test
    void uploadDownloadListRenameDeleteWithUserKey() throws Exception {
        // the region comes from the host part of oss.url, namespace and bucket from its path
        Map<String, String> config = Map.of(
                "oss.url", "http://objectstorage.us-ashburn-1.localhost/n/ns/b/sdkbk",
                "oss.endpoint", "http://127.0.0.1:" + server.getPort(),
                "oss.auth", "USER_KEY", "oss.key", pem,
                "oss.tenant.ocid", "ocid1.tenancy.oc1..t", "oss.user.ocid", "ocid1.user.oc1..u",
                "oss.user.fingerprint", "12:34:56", "oss.retrylimit", "1", "oss.retryDelayMs", "10");
        Path bucket = tmp.resolve("oss/ns/sdkbk");
        File file = tmp.resolve("DATA_1-20240101_000000.csv.gz").toFile();
        Files.writeString(file.toPath(), "p,q\n5,6\n");
        String md5Hex = HashUtil.getHexFromByteChecksum(HashUtil.getMD5ChecksumDigest(file.getPath()));

        try (OciObjectStoreSdkClient client = new OciObjectStoreSdkClient(config)) {
            client.checkConnection();
            assertEquals("TEST CONNECTION", Files.readString(bucket.resolve("testconn.txt")));
            assertEquals("dir/" + file.getName() + ";" + md5Hex, client.uploadFileGetManifestContent(file, "dir/" + file.getName()));
            assertEquals("p,q\n5,6\n", Files.readString(bucket.resolve("dir/" + file.getName())));

            byte[] body = "scan me".getBytes(StandardCharsets.UTF_8);
            PutObjectResponse put = client.uploadInputStreamToBucket(new ByteArrayInputStream(body), "stage/s.txt", body.length);
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)), put.getOpcContentMd5());
            // the first attempt fails after reading part of the stream; the retry sends it whole
            InputStream failsOnce = new FilterInputStream(new BufferedInputStream(new ByteArrayInputStream(body))) {
                int reads;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (++reads == 2) {
                        throw new IOException("connection reset");
                    }
                    return super.read(b, off, Math.min(len, 3));
                }
            };
            client.uploadInputStreamToBucket(failsOnce, "stage/r.txt", body.length);
            assertEquals("scan me", Files.readString(bucket.resolve("stage/r.txt")));
            client.deleteObject("stage/r.txt");

            File back = tmp.resolve("back").toFile();
            client.downloadFile(back, "dir/" + file.getName());
            assertEquals("p,q\n5,6\n", Files.readString(back.toPath()));
            try (InputStream in = client.getInputStream("stage/s.txt")) {
                assertEquals("scan me", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            assertEquals(List.of("dir/" + file.getName(), "stage/s.txt", "testconn.txt"), client.listObjectNames(null));
            ObjectSummary summary = client.listObjects("dir/").get(0);
            assertEquals(8L, summary.getSize());
            assertEquals(Base64.getEncoder().encodeToString(HashUtil.getMD5ChecksumDigest(file.getPath())), summary.getMd5());

            client.renameObject("dir/" + file.getName(), "done/" + file.getName());
            assertFalse(Files.exists(bucket.resolve("dir/" + file.getName())));
            client.deleteObject("done/" + file.getName());
            client.deleteObject("stage/s.txt");
            assertEquals(List.of("testconn.txt"), client.listObjectNames(""));

            assertThrows(ExtractException.class, () -> client.downloadFile(back, "missing.txt"));
            assertThrows(ExtractException.class, () -> client.deleteObject("missing.txt"));
        }
    }

    @Test
    void explicitBucketNameWithUserKey() throws Exception {
        // the bucket named on its own; oss.url still gives the region, the service the namespace
        Map<String, String> config = Map.of("OCI_OBJSTORE_BUCKET_NAME", "namedbk",
                "oss.url", "http://objectstorage.us-ashburn-1.localhost/n/ns/b/sdkbk",
                "oss.endpoint", "http://127.0.0.1:" + server.getPort(),
                "oss.auth", "USER_KEY", "oss.key", pem,
                "oss.tenant.ocid", "ocid1.tenancy.oc1..t", "oss.user.ocid", "ocid1.user.oc1..u",
                "oss.user.fingerprint", "12:34:56", "oss.retrylimit", "1", "oss.retryDelayMs", "10");

        try (OciObjectStoreSdkClient client = new OciObjectStoreSdkClient(config)) {
            client.checkConnection();
            assertEquals("TEST CONNECTION", Files.readString(tmp.resolve("oss/ns/namedbk/testconn.txt")));
        }
    }
}
