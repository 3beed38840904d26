package oracle.apps.bi.extractservice.storage.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import oracle.apps.bi.extractservice.util.HashUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;


class OciObjStoreParClientTest extends ObjectStorageStandInTest {

    @Test
    void checkUploadDownloadList() throws Exception {
        String par = "http://127.0.0.1:" + server.getPort() + "/p/tok3n/n/ns/b/parbk/o/";
        Path bucket = tmp.resolve("oss/ns/parbk");
        File file = tmp.resolve("DATA_1-20240101_000000.csv.gz").toFile();
        Files.writeString(file.toPath(), "a,b\n1,2\n");
        String md5Hex = HashUtil.getHexFromByteChecksum(HashUtil.getMD5ChecksumDigest(file.getPath()));

        try (OciObjStoreParClient client = new OciObjStoreParClient(par, new HashMap<>())) {
            client.checkConnection();
            assertEquals("TEST CONNECTION", Files.readString(bucket.resolve("testconn.txt")));

            assertEquals("run/" + file.getName() + ";" + md5Hex, client.uploadFileGetManifestContent(file, "run/" + file.getName()));
            assertEquals("a,b\n1,2\n", Files.readString(bucket.resolve("run/" + file.getName())));

            File back = tmp.resolve("back.csv.gz").toFile();
            client.downloadFile(back, "run/" + file.getName());
            assertEquals("a,b\n1,2\n", Files.readString(back.toPath(), StandardCharsets.UTF_8));

            assertEquals(List.of("run/" + file.getName(), "testconn.txt"), client.listObjectNames(null));
            JSONObject listed = client.listObjects("run/").getJSONArray("objects").getJSONObject(0);
            assertEquals("run/" + file.getName(), listed.getString("name"));
            assertEquals(8, listed.getLong("size"));
        }
    }
}
