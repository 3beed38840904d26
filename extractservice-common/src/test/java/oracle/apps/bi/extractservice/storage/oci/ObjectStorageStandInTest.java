package oracle.apps.bi.extractservice.storage.oci;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import stubs.objectstorage.ObjectStorageServer;

/** The object storage stand-in on an ephemeral port, keeping its objects under tmp/oss. */
abstract class ObjectStorageStandInTest {

    @TempDir
    static Path tmp;

    static ObjectStorageServer server;

    @BeforeAll
    static void startStandIn() {
        server = new ObjectStorageServer(0, tmp.resolve("oss")).start();
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }
}
