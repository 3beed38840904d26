package oracle.apps.bi.extractservice.storage.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.List;

import oracle.apps.bi.extractservice.util.HashUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


class OciObjectStoreClientTest extends ObjectStorageStandInTest {

    static PrivateKey key;

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        key = gen.generateKeyPair().getPrivate();
    }

    static OciObjectStoreClient client(String bucket) {
        return new OciObjectStoreClient("http://127.0.0.1:" + server.getPort() + "/n/ns/b/" + bucket,
                "ocid1.tenancy.oc1..t", "ocid1.user.oc1..u", "12:34:56", key);
    }

    @Test
    void uploadDownloadListRenameDelete() throws Exception {
        Path bucket = tmp.resolve("oss/ns/restbk");
        File file = tmp.resolve("DATA_1-20240101_000000.csv.gz").toFile();
        Files.writeString(file.toPath(), "x,y\n3,4\n");
        String md5Hex = HashUtil.getHexFromByteChecksum(HashUtil.getMD5ChecksumDigest(file.getPath()));

        try (OciObjectStoreClient client = client("restbk")) {
            client.checkConnection();
            assertEquals(file.getName() + ";" + md5Hex, client.uploadFileGetManifestContent(file));
            assertEquals("dir/b.csv.gz;" + md5Hex, client.uploadFileGetManifestContent(file, "dir/b.csv.gz"));
            assertEquals("x,y\n3,4\n", Files.readString(bucket.resolve("dir/b.csv.gz")));

            File back = tmp.resolve("back").toFile();
            client.downloadFile(back, "dir/b.csv.gz");
            assertEquals("x,y\n3,4\n", Files.readString(back.toPath()));
            // a manifest line names the object by its full name, folder included
            client.downloadFileByManifestContent(tmp.resolve("bymf").toFile(), "dir/b.csv.gz;" + md5Hex);
            assertEquals("x,y\n3,4\n", Files.readString(tmp.resolve("bymf/dir/b.csv.gz")));

            assertEquals(List.of(file.getName(), "dir/b.csv.gz", "testconn.txt"), client.listObjectNames(null));
            assertEquals(List.of("dir/b.csv.gz"), client.listObjectNames("dir/"));
            assertEquals(8, client.listObjects("dir/").getJSONArray("objects").getJSONObject(0).getLong("size"));

            client.renameObject("dir/b.csv.gz", "done/b.csv.gz");
            assertFalse(Files.exists(bucket.resolve("dir/b.csv.gz")));
            assertEquals("x,y\n3,4\n", Files.readString(bucket.resolve("done/b.csv.gz")));

            client.deleteObject("done/b.csv.gz");
            client.deleteFileByManifestContent(file.getName() + ";" + md5Hex);
            assertEquals(List.of("testconn.txt"), client.listObjectNames(null));
        }
    }
}
