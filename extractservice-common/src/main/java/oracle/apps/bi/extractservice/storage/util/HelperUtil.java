/*
 * Shared constants and small static helpers for naming extract manifest and status files, and for
 * loading a properties file from disk.
 */
package oracle.apps.bi.extractservice.storage.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HelperUtil {
    private HelperUtil() {}

    public static final String MANIFEST_FILE_SEPARATOR = ";";
    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance can be shared by all
     * callers.
     */
    public static final DateTimeFormatter MANIFEST_EXTRACT_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final String DATA_EXTRACT_JOB_TYPE = "DATA_EXTRACT";
    public static final String MANIFEST_FILE_PREFIX_NAME = "MANIFEST";
    public static final String STATUS_FILE_NAME = "EXTRACT_STATUS.JSON";
    public static final String STATUS_FILE_PREFIX_NAME = "EXTRACT_STATUS";
    public static final String MANIFEST_FILE_EXT = ".MF";
    public static final String STATUS_FILE_EXT = ".JSON";
    public static final String MANIFEST_FILE_SUFFIX_PATTERN = "yyyyMMdd_HHmmss";
    private static final String EXTERNAL_STORAGE_PRODUCT_LINE_VERSION = "EXTERNAL_STORAGE_PRODUCT_LINE_VERSION";

    /**
     * API to load properties file
     *
     * @param propFilePath
     * @return Properties object
     */
    public static Properties loadProperties(String propFilePath) {
        // If the file is missing or unreadable, the error is logged with only the path (not the
        // exception), and an empty or partly filled Properties is returned instead of throwing.
        Properties props = new Properties();
        try (InputStream pin = new BufferedInputStream(new FileInputStream(propFilePath))) {
            props.load(pin);
        } catch (Exception e) {
            log.error("Unable to load properties file={}", propFilePath);
        }
        return props;
    }

    /**
     * API to fetch the product line version property name
     *
     * @return String
     */
    public static String getPropertyNameProductLineVersion() {
        return EXTERNAL_STORAGE_PRODUCT_LINE_VERSION;
    }

    /**
     * Builds a name like MANIFEST-yyyyMMdd_HHmmss.MF from the JVM's default time zone; two calls
     * within the same second return the same name.
     */
    public static String getManifestFileNameWithTimestamp() {
        // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
        // across threads.
        SimpleDateFormat sf = new SimpleDateFormat(MANIFEST_FILE_SUFFIX_PATTERN);
        String suffixTimestamp = sf.format(new Date());
        return MANIFEST_FILE_PREFIX_NAME +"-"+ suffixTimestamp + MANIFEST_FILE_EXT;
    }

    public static String getManifestFilePrefixName() {
        return MANIFEST_FILE_PREFIX_NAME;
    }
}
