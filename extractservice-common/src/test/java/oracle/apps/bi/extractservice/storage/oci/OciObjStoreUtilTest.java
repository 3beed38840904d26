package oracle.apps.bi.extractservice.storage.oci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;


class OciObjStoreUtilTest extends ObjectStorageStandInTest {

    @Test
    void uploadDownloadByPrefixAndManifestDelete() throws Exception {
        OciApiKey apiKey = OciObjStoreUtil.generateOciApiKey(tmp.toString());
        Path up = Files.createDirectories(tmp.resolve("up"));
        Files.writeString(up.resolve("DATA_A-20240101_000000.csv.gz"), "a\n");
        Files.writeString(up.resolve("DATA_B-20240101_000000.csv.gz"), "b\n");
        Path mf = Files.writeString(tmp.resolve("MANIFEST-20240101_000000.MF"),
                "PLV_1\nDATA_A-20240101_000000.csv.gz;x\nDATA_B-20240101_000000.csv.gz;y\n");

        try (OciObjectStoreClient client = new OciObjectStoreClient("http://127.0.0.1:" + server.getPort() + "/n/ns/b/utilbk",
                "ocid1.tenancy.oc1..t", "ocid1.user.oc1..u", apiKey.getFingerprint(), apiKey.getPrivateKey())) {
            OciObjStoreUtil.upload(client, up.toString());
            client.uploadFileGetManifestContent(mf.toFile(), "run1/" + mf.getFileName());
            Path bucket = tmp.resolve("oss/ns/utilbk");
            assertEquals("b\n", Files.readString(bucket.resolve("DATA_B-20240101_000000.csv.gz")));

            Path down = tmp.resolve("down");
            OciObjStoreUtil.download(client, down.toString(), "run1/");
            assertEquals(Files.readString(mf), Files.readString(down.resolve("run1/" + mf.getFileName())));

            // the manifest sits under a folder; its entries are named at the top of the bucket
            Path byMf = Files.createDirectories(tmp.resolve("bymf"));
            OciObjStoreUtil.downloadByMf(client, byMf.toString(), "run1/MANIFEST");
            assertEquals("a\n", Files.readString(byMf.resolve("DATA_A-20240101_000000.csv.gz")));
            assertEquals("b\n", Files.readString(byMf.resolve("DATA_B-20240101_000000.csv.gz")));

            assertEquals(2, OciObjStoreUtil.delete(client, "DATA_"));
            assertEquals(List.of("run1/" + mf.getFileName()), client.listObjectNames(null));
        }
    }

    @Test
    void generateOciApiKey() throws Exception {
        OciApiKey key = OciObjStoreUtil.generateOciApiKey(tmp.toString());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getPublicKey().getEncoded());
        assertEquals(HexFormat.ofDelimiter(":").formatHex(md5), key.getFingerprint());
        assertEquals(key.getPublicKey(), key.getCertificate().getPublicKey());

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivateKey());
        signer.update("x".getBytes());
        byte[] sig = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key.getPublicKey());
        verifier.update("x".getBytes());
        assertTrue(verifier.verify(sig));
        assertArrayEquals(new File[0], new File(tmp.toFile(), "oci").listFiles());
    }
}
