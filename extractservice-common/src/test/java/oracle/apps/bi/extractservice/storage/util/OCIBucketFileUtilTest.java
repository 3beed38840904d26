package oracle.apps.bi.extractservice.storage.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.bmc.objectstorage.model.ObjectSummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.exception.ExtractException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.instanceprincipal.InstancePrincipalServer;
import stubs.objectstorage.ObjectStorageServer;

/** The instance-principal bucket calls, signed in through the stand-in named by instance.principal.endpoint. */
class OCIBucketFileUtilTest {

    @TempDir
    Path tmp;

    @Test
    void downloadTheLastObjectUnderAPrefixListAndDelete() throws Exception {
        ObjectStorageServer server = new ObjectStorageServer(0, tmp.resolve("oss")).start();
        new InstancePrincipalServer("us-ashburn-1", "ocid1.tenancy.oc1..t").mountOn(server);
        System.setProperty("instance.principal.endpoint", "http://127.0.0.1:" + server.getPort());
        try {
            Path bucket = Files.createDirectories(tmp.resolve("oss/ns/artifacts"));
            Files.writeString(bucket.resolve("extractservice-2024.01.zip"), "old");
            Files.writeString(bucket.resolve("extractservice-2024.02.zip"), "new");
            Files.writeString(bucket.resolve("readme.txt"), "other");

            OCIBucketFileUtil.downloadFileFromOSS("artifacts", "extractservice-", tmp.resolve("target").toString());
            try (var files = Files.list(tmp.resolve("target"))) {
                assertEquals(List.of(tmp.resolve("target/extractservice-2024.02.zip")), files.collect(Collectors.toList()));
            }
            assertEquals("new", Files.readString(tmp.resolve("target/extractservice-2024.02.zip")));

            assertEquals(List.of("extractservice-2024.01.zip", "extractservice-2024.02.zip", "readme.txt"),
                    OCIBucketFileUtil.listObjectFromStorage("artifacts", " ").stream().map(ObjectSummary::getName)
                            .collect(Collectors.toList()));

            OCIBucketFileUtil.deleteObject("artifacts", "readme.txt");
            assertFalse(Files.exists(bucket.resolve("readme.txt")));
            // Nothing under the prefix: the listing is empty and the download fails.
            assertThrows(Exception.class, () -> OCIBucketFileUtil.downloadFileFromOSS("artifacts", "none-", tmp.toString()));
            assertThrows(ExtractException.class, () -> OCIBucketFileUtil.deleteObject("artifacts", "readme.txt"));
        } finally {
            System.clearProperty("instance.principal.endpoint");
            server.stop();
        }
    }
}
