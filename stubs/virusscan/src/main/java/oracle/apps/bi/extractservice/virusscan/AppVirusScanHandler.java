/*
 * Stand-in for the virus scanning service's handler, loaded by name by VirusScanHandlerFactory.
 * It reads the staged object EXTRACT_SERVICE/<objectName> from the stage bucket through the client
 * VirusScanUtil builds (instance principals), checks its MD5 against the checksum given, looks for
 * the EICAR test signature, and copies a clean object under the same name to the clean bucket.
 */
package oracle.apps.bi.extractservice.virusscan;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import oracle.apps.bi.extractservice.storage.oci.OciObjectStoreSdkClient;
import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.util.VirusScanUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVirusScanHandler implements VirusScanHandler {

    private static final Logger logger = LoggerFactory.getLogger(AppVirusScanHandler.class);

    // The EICAR test signature, put together at run time so that this file does not carry it.
    private static final byte[] EICAR = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!$H+H*")
            .getBytes(StandardCharsets.US_ASCII);

    @Override
    public String scanDataFile(String checksum, Properties properties, String objectName) {
        String staged = "EXTRACT_SERVICE/" + objectName;
        Path copy = null;
        try {
            copy = Files.createTempFile("virusscan-", ".part");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (OciObjectStoreSdkClient stage = VirusScanUtil.createOciObjectStoreSdkClient(ExtractUtil.getStageBucketName(properties));
                    InputStream in = new DigestInputStream(stage.getInputStream(staged), md5)) {
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            }
            String status;
            if (checksum != null && !checksum.equals(Base64.getEncoder().encodeToString(md5.digest()))) {
                status = "CHECKSUM_MISMATCH";
            } else if (contains(copy, EICAR)) {
                status = "INFECTED";
            } else {
                try (OciObjectStoreSdkClient clean = VirusScanUtil.createOciObjectStoreSdkClient(ExtractUtil.getCleanBucketName(properties));
                        InputStream in = Files.newInputStream(copy)) {
                    clean.uploadInputStreamToBucket(in, staged, Files.size(copy));
                }
                status = "CLEAN";
            }
            logger.info("Scanned {}: {}", staged, status);
            return status;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to scan " + staged, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            if (copy != null) {
                copy.toFile().delete();
            }
        }
    }

    /** Whether the file holds the pattern anywhere, read a block at a time. */
    private static boolean contains(Path file, byte[] pattern) throws IOException {
        byte[] window = new byte[65536 + pattern.length];
        int kept = 0;
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(window, kept, window.length - kept)) > 0) {
                int end = kept + n;
                for (int i = 0; i + pattern.length <= end; i++) {
                    if (Arrays.equals(window, i, i + pattern.length, pattern, 0, pattern.length)) {
                        return true;
                    }
                }
                kept = Math.min(end, pattern.length - 1);
                System.arraycopy(window, end - kept, window, 0, kept);
            }
        }
        return false;
    }
}
