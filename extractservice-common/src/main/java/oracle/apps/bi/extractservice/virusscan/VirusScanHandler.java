package oracle.apps.bi.extractservice.virusscan;

import java.util.Properties;

/**
 * Scans an object staged for virus scanning and answers its scan status, CLEAN when it is safe.
 */
public interface VirusScanHandler {

    /**
     * The status comes back as plain text, so callers compare it as a string.
     */
    String scanDataFile(String checksum, Properties properties, String objectName);
}
