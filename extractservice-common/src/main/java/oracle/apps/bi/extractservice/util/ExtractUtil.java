/*
 * Static helpers shared by the extract service: configuration key names with typed getters and
 * defaults, working-directory setup and cleanup, source-type, proxy and JDBC property resolution,
 * column-name escaping and data-type mapping, chunking setup for datastores, and small Base64, URL
 * and date helpers. The only shared state is constants plus an unmodifiable default version map.
 * Getters parse the config strings on every call and fall back to defaults when a key is absent.
 * Directory getters write the paths they resolve back into the Properties passed in, so later
 * calls on the same Properties see the same locations. checkDataStoresToRunParallelChunk applies
 * the list-based parallel flags first and the JSON chunking overrides after that.
 */
package oracle.apps.bi.extractservice.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder. key...() accessors give callers and getters one spelling for each config
 * key, and getX(Properties) methods turn those keys into typed values with fallbacks. Lombok adds
 * a second logger field, log, which only the XML helper uses; every other log call goes through
 * logger.
 */
@Slf4j
public class ExtractUtil {
    public static final String KEY_URL = "URL";
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD_FIELD = "PASSWORD";
    private static final String SERVICE = "SERVICE";
    private static final String WALLET = "WALLET";
    private static final String SECURITY_TOKEN_FIELD = "SECURITY_TOKEN";
    public static final String STATUS_RUNNING = "RUNNING";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_SUCCESS_WITH_WARNING = "SUCCESS_WITH_WARNING";
    public static final String STATUS_SUCCEEDED = "SUCCEEDED";
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_WARNING = "WARNING";
    public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String PREMSG_MIN_MAX_DATE = " {} minDate={}, maxDate={}";
    public static final String STATUS_MISSING_DATASTORE = "MISSING_DATASTORE";
    public static final String TEST_URI = "TEST_URI";
    public static final String FAW_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String OTM_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String BURST_COLUMN_NAME = "BURST_COLUMN_NAME";
    private static final String WEB = "WEB";
    private static final String WEB_DELIMITER = "WEB_DELIMITER";
    private static final String FILE_TYPE = "FILE_TYPE";
    private static final String STR_CLIENT_ID = "CLIENT_ID";
    private static final String STR_CLIENT_SECRET = "CLIENT_SECRET";
    private static final String PRIVATE_KEY_NAME = "PRIVATE_KEY";
    private static final String ATP_SOURCE_TYPE = "ATP";
    public static final String DB_THREADPOOL_EXECUTOR_BEAN = "dbExtractTaskExecutor";

    private static final String KEY_EXTRACT_FILE_WRITE_BUFFER_SIZE = "EXTRACT_FILE_WRITE_BUFFER_SIZE";
    /**
     * 64 * 1024 = 65,536, used when EXTRACT_FILE_WRITE_BUFFER_SIZE is unset.
     */
    private static final int DEFAULT_EXTRACT_FILE_WRITE_BUFFER_SIZE = 64 * 1024;

    private static final String KEY_JDBC_STMT_FETCH_SIZE = "JDBC_STMT_FETCH_SIZE";
    private static final String KEY_STREAM_BATCH_LIMIT = "STREAM_BATCH_LIMIT";
    private static final int DEFAULT_JDBC_STMT_FETCH_SIZE = 1000;
    private static final int DEFAULT_STREAM_BATCH_LIMIT = 1000;

    private static final String KEY_FILE_EXPIRY_DAYS = "FILE_EXPIRY_DAYS";
    private static final int DEFAULT_FILE_EXPIRY_DAYS = 90;

    public static final String EXTRACT_JOB_TIMEOUT_IN_HOURS = "EXTRACT_JOB_TIMEOUT_IN_HOURS";
    public static final int DEFAULT_EXTRACT_JOB_TIMEOUT_IN_HOURS = 10;
    private static final boolean DEFAULT_EXTRACT_JOB_ON_TIMEOUT_FORCE_FAIL = true;

    private static final String COMPRESS_TYPE_GZIP = "gzip";

    public static final String EXTERNAL_STORAGE_FILE_NAME_PREFIX = "EXTERNAL_STORAGE_FILE_NAME_PREFIX";

    private static final String EXTRACT_NUM_OF_PARALLEL = "EXTRACT_NUM_OF_PARALLEL";
    /**
     * Upper bound that getExtractNumOfParallel applies whether or not the key is set.
     */
    private static final int MAX_EXTRACT_NUM_OF_PARALLEL = 5;

    private static final String EXTRACT_FLOW_READ_ONLY = "READ_ONLY";
    private static final String EXTRACT_FLOW_WRITE_ONLY = "WRITE_ONLY";
    private static final String EXTRACT_FLOW_UPLOAD_CONCURRENT = "UPLOAD_CONCURRENT";
    private static final String KEY_EXTRACT_FLOW = "EXTRACT_FLOW";
    private static final String KEY_EXTRACT_READ_BUFF_ROW_COUNT = "EXTRACT_READ_BUFF_ROW_COUNT";

    private static final String OCI_UPLOAD_RETRY_LIMIT = "oci.upload.retrylimit";
    private static final String OCI_UPLOAD_RETRY_DELAY_IN_MILLIS = "oci.upload.retryDelayMs";
    private static final String OCI_UPLOAD_RETRY_TIME_LIMIT_IN_MILLIS = "oci.upload.retryTimeLimitMs";

    private static final String OCI_OBJSTORE_BUCKET_NAME_KEY = "OCI_OBJSTORE_BUCKET_NAME_KEY";

    private static final int DEFAULT_CONN_RETRY_LIMIT = 3;
    /**
     * 15 seconds is 15,000 ms and 3 minutes is 180,000 ms. The query defaults below use the same
     * figures, and so do the public RETRY_* constants.
     */
    private static final long DEFAULT_CONN_RETRY_DELAY_IN_MILLIS = TimeUnit.SECONDS.toMillis(15);
    private static final long DEFAULT_CONN_RETRY_TIME_LIMIT_IN_MILLIS = TimeUnit.MINUTES.toMillis(3);

    private static final int DEFAULT_QUERY_RETRY_LIMIT = 3;
    private static final long DEFAULT_QUERY_RETRY_DELAY_IN_MILLIS = TimeUnit.SECONDS.toMillis(15);
    private static final long DEFAULT_QUERY_RETRY_TIME_LIMIT_IN_MILLIS = TimeUnit.MINUTES.toMillis(3);

    private static final String FILE_SPLIT_SIZE = "FILE_SPLIT_SIZE";
    /**
     * Split threshold in megabytes; getExtractFileSplitSizeInBytes turns this default into
     * 1,048,576,000 bytes.
     */
    private static final int MAX_FILE_SIZE_IN_MB = 1000;
    public static final String SMD_DATASTORE_PREFIX = "SMD_";
    public static final String SMD_SOURCE_TYPE = "SMD";

    private static final String DB_CONN_RETRY_LIMIT = "db.conn.retrylimit";
    private static final String DB_CONN_RETRY_DELAY_IN_MILLIS = "db.conn.retryDelayMs";
    private static final String DB_CONN_RETRY_TIME_LIMIT_IN_MILLIS = "db.conn.retryTimeLimitMs";

    private static final String DB_EXTRACT_QUERY_RETRY_LIMIT = "db.extract.query.retrylimit";
    private static final String DB_EXTRACT_QUERY_RETRY_DELAY_IN_MILLIS = "db.extract.query.retryDelayMs";
    private static final String DB_EXTRACT_QUERY_RETRY_TIME_LIMIT_IN_MILLIS = "db.extract.query.retryTimeLimitMs";

    private static final String DELETED_MSG = "{} deleted={}";


    private static final String EXTRACT_RETAIN_FILES = "EXTRACT_RETAIN_FILES";
    private static final String EXTRACT_DIR = "EXTRACT_DIR";
    private static final String EXTRACT_OUTPUT_DIR = "EXTRACT_OUTPUT_DIR";
    private static final String EXTRACT_FILES_DIR = "EXTRACT_FILES_DIR";

    public static final String FROM_VAL_PLACEHOLDER = "_fromVal_";
    public static final String TO_VAL_PLACEHOLDER = "_toVal_";
    public static final String FROM_DATE_PLACEHOLDER = "_fromDate_";
    public static final String TO_DATE_PLACEHOLDER = "_toDate_";
    public static final String IED_PLACEHOLDER = "_initialExtractDate_";

    private static final String AGENT_ID = "agentId";
    private static final String SOURCE_TYPE = "SOURCE_TYPE";
    private static final String META_EXTRACT_JOB_TYPE = "META_EXTRACT";
    private static final String DATA_EXTRACT_JOB_TYPE = "DATA_EXTRACT";
    private static final String TEST_CONNECTION_JOB_TYPE = "TEST_CONNECTION";
    private static final String OCI_OBJECT_STORAGE_TYPE = "OCI_OBJECT_STORAGE";
    private static final String SFTP = "SFTP";
    private static final String REMOTE_HOST_EXTRACT_FILES_DIR = "remoteHostExtractFilesDir";
    private static final String REMOTE_HOST_EXTRACT_FILES_SUB_DIR = "remoteHostExtractFilesSubDir";
    private static final String JOB_ID = "jobId";
    private static final String JOB_TYPE = "jobType";
    private static final String REQUEST_ID = "requestId";

    private static final String DATE_TIME_FORMAT = "DATE_TIME_FORMAT";

    /**
     * Read once when the class loads. It is null if the JVM started without the property, and
     * later System.setProperty calls are not seen.
     */
    public final static String PROXY_HOST = System.getProperty("APP_PROXY_HOST");
    public final static String PROXY_PORT = System.getProperty("APP_PROXY_PORT");

    public final static String OSS_PROXY_HOST = "ossProxyHost";
    public final static String OSS_PROXY_PORT = "ossProxyPort";

    private static final String VERSION = "version";
    private static final String RELEASE = "release";

    private static final String TENANT_INTERNAL = "internal";

    private static final String FNL_SOURCE_TYPE = "FNL_SOURCE_TYPE";
    public static final String EXRTSVC_RESERVE_WORD_COLUMN_PREFIX_KEY = "EXRTSVC_RESERVE_WORD_COLUMN_PREFIX";
    public static final String EXRTSVC_RESERVE_WORD_COLUMN_LIST_KEY = "EXRTSVC_RESERVE_WORD_COLUMN_LIST";
    public static final String EXRTSVC_RUN_PARALLEL_CHUNK_DATASTORES = "EXRTSVC_RUN_PARALLEL_CHUNK_DATASTORES";
    public static final String EXRTSVC_DEFAULT_RESERVED_WORD_PREFIX = "FAW_";
    public static final String EXRTSVC_DEFAULT_RESERVE_COLUMNS = "ROWID,NUMBER,DATE,ORDER,SOURCE_RECORD_ID";

    public static final String EXRTSVC_WMS_APPEND_URL_PARAMETER_KEY = "EXRTSVC_WMS_APPEND_URL_PARAMETER";

    public static final String WMS_INVENTORY_HISTORY_FILTER = "WMS_INVENTORY_HISTORY_FILTER";

    public static final String WMS_INVENTORY_HISTORY_DATASTORE = "inventory_history";

    /**
     * Begins with '&', so it only forms valid query syntax when appended to a URL that already has
     * a query part.
     */
    public static final String LARGE_PAGE_SIZE_STRICT_STATUS_MODE_PARAMETER = "&large_page_size_mode=true&strict_status_mode=true";

    public static final String WMS = "WMS";

    public static final String ELOQUA = "ELOQUA";

    public static final String EXTRACT_SERVICE_HOME = System.getProperty("EXTRACT_SERVICE_HOME");

    /**
     * Built at class load from EXTRACT_SERVICE_HOME; if that property is absent, string
     * concatenation gives a path beginning with "null/metadata".
     */
    public static final String PYTHON_METADATA_FILE_LOCATION = EXTRACT_SERVICE_HOME + "/metadata/PythonMetadata.py";

    public static final String GOOGLE_ANALYTICS_DATA_SOURCE_TYPE = "GOOGLEANALYTICS";

    public static final long RETRY_DELAY_IN_MILLIS = 15000;
    public static final long RETRY_LIMIT_IN_MILLIS = 180000;
    public static final int RETRY_LIMIT = 3;

    public static final String EXRTSVC_METAGEN_ENABLED_DEFAULT = "false";
    public static final String EXRTSVC_METAGEN_PROCESS_TIMEOUT_IN_MINUTES = "EXRTSVC_METAGEN_PROCESS_TIMEOUT_IN_MINUTES";
    public static final String EXRTSVC_METAGEN_PROCESS_TIMEOUT_IN_MINUTES_DEFAULT = "5";
    public static final String PYTHON_METADATAGEN_DEFAULT_SAMPLE_SIZE = "100";

    public static final String EXRTSVC_CP360_ENABLE = "EXRTSVC_CP360_ENABLE";
    public static final String EXRTSVC_CP360_ENABLE_DEFAULT = "true";

    public static final String LAST_UPDATED_DATE_PATTERN = "LUD_PATTERN";
    public static final String INITIAL_CREATION_DATE_PATTERN = "IED_PATTERN";

    public static final String UNDERSCORE = "_";
    public static final String OVERRIDE_FNL_SRC_TYPE = "OVERRIDE_FNL_SRC_TYPE";

    public static final String CHECK_VERSION_BEFORE_METADATA_REFRESH = "CHECK_VERSION_BEFORE_METADATA_REFRESH";


    public static final String STR_SYS_GEN = "sys_gen";
    public static final String EXRTSVC_COLUMN_RENAME_ENABLED = "EXRTSVC_COLUMN_RENAME_ENABLED";
    public static final String KEY_EXRTSVC_GBU_SOURCE_DATATYPES = "EXRTSVC_GBU_SOURCE_DATATYPES";

    /**
     * MessageFormat templates in which {0} is replaced by the caller's argument. For example,
     * getChunkingParams formats EXRTSVC_SEQ_CHUNKING with the upper-cased source type, so "gbu_db"
     * gives EXRTSVC_GBU_DB_SEQ_CHUNKING.
     */
    public static final String EXTRACTOR_CHUNKING_FUTURE_DATE_EXTRACT_ENABLE = "EXRTSVC_{0}_CHUNKING_FUTURE_DATE_EXTRACT_ENABLE";
    public static final String EXRTSVC_SEQ_CHUNKING = "EXRTSVC_{0}_SEQ_CHUNKING";

    /**
     * Regex matching one character outside ASCII letters and digits. getEscapedColumnName replaces
     * each match with an underscore, so accented letters are replaced as well.
     */
    public static final String NON_ALPHA_NUMERIC_PATTERN = "[^a-zA-Z0-9]";

    public static String GBU_SPECIAL_COLUMN = "CHAR_TYPE_CD";

    public static String GBU_PIVOT_COLUMN_NAME = "COLUMN_NAME";
    public static String STREAM_OPERATION_TYPE_COLUMN = "OP_TYPE";
    public static String STREAM_OPERATION_TS_COLUMN = "OP_TS";

    public static String GBU_PIVOT_COLUMN_VALUE = "COLUMN_VALUE";
    public static final String EFF_DT_COLUMN = "EFFDT";
    public static final String SEQ_NUM_COLUMN = "SEQ_NUM";

    public static final String KEY_ENABLE_FLASHBACK_INCREMENTAL = "ENABLE_FLASHBACK_INCREMENTAL";

    public static final String KEY_ENABLE_ORA_ROWSCN_INCREMENTAL = "ENABLE_ORA_ROWSCN_INCREMENTAL";

    public static final String INCREMENTAL_STRATEGY = "INCREMENTAL_STRATEGY";

    public static final String ROWSCN = "ROWSCN";
    public static final String FLASHBACK = "FBA";

    public static final String INCR_DATASTORES_LIST = "INCR_DATASTORES_LIST";

    public static final String FBA_INCR_DATASTORES_EXCEPTION_LIST = "FBA_INCR_DATASTORES_EXCEPTION_LIST";

    public static final String IS_INCLUSION_LIST = "IS_INCLUSION_LIST";

    public static final String KEY_ROWSCN_INCR_DATASTORES_EXCEPTION_LIST = "ROWSCN_INCR_DATASTORES_EXCEPTION_LIST";
    public static final String KEY_INCR_DATASTORES_LIST = "INCR_DATASTORES_LIST";
    public static final String GOLDEN_GATE = "GG";
    public static final String JDBC_PROP = "JDBC_PROP";
    public static final String GBU_ATP_SECRET_OCID = "GBU_ATP_SECRET_OCID";
    private static final String ENVIRONMENT_NAME = "ENVIRONMENT_NAME";
    private static final String APPLICATION_NAME = "APPLICATION_NAME";
    private static final String ALTERNATE_ENVIRONMENT_NAME = "ALTERNATE_ENVIRONMENT_NAME";
    private static final String SERVICE_TENANCY_OCID = "SERVICE_TENANCY_OCID";
    private static final String GBU_SERVICE_TENANCY_OCID = "GBU_SERVICE_TENANCY_OCID";
    private static final String CUSTOMER_SERVICE_TENANCY_OCID = "CUSTOMER_SERVICE_TENANCY_OCID";
    private static final String STREAM_SERVICE_TENANCY_OCID = "STREAM_SERVICE_TENANCY_OCID";
    private static final String STREAM_COMPARTMENT_OCID = "STREAM_COMPARTMENT_OCID";
    private static final String STREAM_ENDPOINT = "STREAM_ENDPOINT";

    public static final String SHOPIFY_SEPARATOR = "_";
    public static final String SHOPIFY_INCR_COL = "updatedAt";
    public static final String SHOPIFY_ID_KEY = "id";
    public static final String SHOPIFY_CREATION_COL = "createdAt";

    public static final String GBU_DB = "GBU_DB";
    public static final String CPQ = "CPQ";
    public static final String OTM = "OTM";
    public static final String GBU_VAULT_FNL_SOURCE_TYPE = "GBU_VAULT";
    public static final String GBU_DB_FNL_SOURCE_TYPE = "GBU_DB";
    public static final String GBU_ATP_FNL_SOURCE_TYPE = "GBU_ATP";


    public static final String CORRELATION_ID = "CorrelationId";



    public static final String TENANT_ID = "TenantId";

    public static final String CHUNK_TYPE_DATE_SEQ_INCR = "DateSeqIncr";
    public static final String CHUNK_TYPE_PK_SEQ_INCR = "PkSeqIncr";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    public static final int WEBCLIENT_MAX_IN_MEMORY_SIZE_20MB_IN_BYTES = 20 * 1024 * 1024;

    private static final String EXTRACT_FILE_COMPRESS_LEVEL = "EXTRACT_FILE_COMPRESS_LEVEL";
  /**
   * Deflater.DEFAULT_COMPRESSION is -1, which tells Deflater to use its own default level instead
   * of an explicit 0–9 level.
   */
  public static final int DEFAULT_EXTRACT_FILE_COMPRESS_LEVEL = Deflater.DEFAULT_COMPRESSION;

    private static final Logger logger = LoggerFactory.getLogger(ExtractUtil.class);
    private static final Map<String, String> DEFAULT_VERSION_MAP;

    /**
     * Regex-escaped pipe for String.split; a bare "|" is an empty alternation and would split
     * between every character.
     */
    public static final String SEPERATOR = "\\|";
    public static final String STAGE_BUCKET_NAME = "oss.virus.scan.stage.bucketName";
    public static final String CLEAN_BUCKET_NAME = "oss.virus.scan.clean.bucketName";
    public static final String SERVICE_INSTANCE_OCID =  "tenantInfo.serviceInstanceOcid";
    /**
     * MessageFormat template whose {0} is filled with a prefix supplied by the caller.
     */
    public static final String EXTRACT_VS_ENABLE_KEY = "{0}.extract.virus_scan.enable";

    static {
        // keyVersion() and keyRelease() return compile-time constants, so they already hold their
        // values when this static block runs; both entries default to "0.0".
        Map<String, String> versionMap = new HashMap<>(2);

        versionMap.put(keyVersion(), "0.0");
        versionMap.put(keyRelease(), "0.0");

        // Wrapped as unmodifiable because getDefaultVersionMap hands the same instance to every
        // caller; a put on it throws UnsupportedOperationException.
        DEFAULT_VERSION_MAP = Collections.unmodifiableMap(versionMap);
    }

    public static String keyUrl() {
        return KEY_URL;
    }

    public static String KeyWallet() {
        return WALLET;
    }

    public static String keyService() {
        return SERVICE;
    }

    public static String keyUserName() {
        return USERNAME;
    }

    public static String keyGbuATPSecretOCID() {
        return GBU_ATP_SECRET_OCID;
    }

    public static String keyEnvironmentName() {
        return ENVIRONMENT_NAME;
    }

    public static String keyApplicationName() {
        return APPLICATION_NAME;
    }

    public static String keyServiceTenancyOcid() {
        return SERVICE_TENANCY_OCID;
    }

    public static String keyGBUServiceTenancyOcid() {
        return GBU_SERVICE_TENANCY_OCID;
    }

    public static String keyCustomerServiceTenancyOcid() {
        return CUSTOMER_SERVICE_TENANCY_OCID;
    }

    public static String keyStreamServiceTenancyOcid() {
        return STREAM_SERVICE_TENANCY_OCID;
    }

    public static String keyStreamCompartmentOcid() {
        return STREAM_COMPARTMENT_OCID;
    }

    public static String keyStreamEndPoint() {
        return STREAM_ENDPOINT;
    }


    public static String keyAlternateEnvironmentName() {
        return ALTERNATE_ENVIRONMENT_NAME;
    }

    public static String keyPassword() {
        return PASSWORD_FIELD;
    }

    public static String keyAgentId() {
        return AGENT_ID;
    }

    public static String keySourceType() {
        return SOURCE_TYPE;
    }

    public static String keySecurityToken() {
        return SECURITY_TOKEN_FIELD;
    }

    public static String keyFileType() {
        return FILE_TYPE;
    }

    public static String keyClientId() {
        return STR_CLIENT_ID;
    }

    public static String keyClientSecret() {
        return STR_CLIENT_SECRET;
    }

    public static String keyMetadataExtractType() {
        return META_EXTRACT_JOB_TYPE;
    }

    public static String keyDataExtractType() {
        return DATA_EXTRACT_JOB_TYPE;
    }

    public static String keyTestConnectionExtractType() {
        return TEST_CONNECTION_JOB_TYPE;
    }

    public static String keyOciObjectStorageType() {
        return OCI_OBJECT_STORAGE_TYPE;
    }

    public static String keyDateTimeFormat() {
        return DATE_TIME_FORMAT;
    }

    public static int defaultJdbcStmtFetchSize() {
        return DEFAULT_JDBC_STMT_FETCH_SIZE;
    }

    public static int defaultStreamBatchLimit() {
        return DEFAULT_STREAM_BATCH_LIMIT;
    }

    public static String keyOciObjectBucketName() {
        return OCI_OBJSTORE_BUCKET_NAME_KEY;
    }

    /**
     * This and the sibling getters parse on every call. A non-numeric value throws
     * NumberFormatException instead of falling back to the default, and a null props throws
     * NullPointerException.
     */
    public static int getJdbcStmtFetchSize(Properties props) {
        String config = props.getProperty(KEY_JDBC_STMT_FETCH_SIZE);
        return (config == null) ? defaultJdbcStmtFetchSize() : Integer.parseInt(config);
    }

    public static int getStreamBatchLimit(Properties props) {
        String config = props.getProperty(KEY_STREAM_BATCH_LIMIT);
        return (config == null) ? defaultStreamBatchLimit() : Integer.parseInt(config);
    }

    public static int getExtractFileSplitSizeInMb(Properties props) {
        String config = props.getProperty(FILE_SPLIT_SIZE);
        return (config == null) ? MAX_FILE_SIZE_IN_MB : Integer.parseInt(config);
    }

    /**
     * Casting to long before the multiply keeps the product out of int range: 4096 MB gives
     * 4,294,967,296 bytes, which would wrap as an int.
     */
    public static long getExtractFileSplitSizeInBytes(Properties props) {
        return (long) 1024 * 1024 * getExtractFileSplitSizeInMb(props);
    }

    public static int getExtractFileWriteBufferSize(Properties props) {
        String config = props.getProperty(KEY_EXTRACT_FILE_WRITE_BUFFER_SIZE);
        return (config == null) ? DEFAULT_EXTRACT_FILE_WRITE_BUFFER_SIZE : Integer.parseInt(config);
    }

    public static int getFileExpiryDays(Properties props) {
        String config = props.getProperty(KEY_FILE_EXPIRY_DAYS);
        return (config == null) ? DEFAULT_FILE_EXPIRY_DAYS : Integer.parseInt(config);
    }

    /**
     * Values below 1 are replaced by the default: "0" or "-3" give 10, "4" gives 4, and an unset
     * key also gives 10.
     */
    public static int getExtractJobTimeoutInHours(Properties props) {
        String config = props.getProperty(EXTRACT_JOB_TIMEOUT_IN_HOURS);
        int jobTimeoutInHours = (config == null) ? DEFAULT_EXTRACT_JOB_TIMEOUT_IN_HOURS : Integer.parseInt(config);
        return (jobTimeoutInHours < 1) ? DEFAULT_EXTRACT_JOB_TIMEOUT_IN_HOURS : jobTimeoutInHours;
    }

    /**
     * With the default of 10 hours this returns 36,000,000 ms.
     */
    public static long getExtractJobTimeoutInMillis(Properties props) {
        return TimeUnit.HOURS.toMillis(getExtractJobTimeoutInHours(props));
    }

    public static boolean defaultExtractJobOnTimeoutForceFail() {
        return DEFAULT_EXTRACT_JOB_ON_TIMEOUT_FORCE_FAIL;
    }

    public static String compressTypeGzip() {
        return COMPRESS_TYPE_GZIP;
    }

    public static boolean isCompressTypeGzip(String compressType) {
        return COMPRESS_TYPE_GZIP.equals(compressType);
    }

    /**
     * Caps the value at 5: "8" gives 5, "2" gives 2, and an unset key gives 5. No lower bound is
     * applied, so "0" or a negative number passes through.
     */
    public static int getExtractNumOfParallel(Properties props) {
        String config = props.getProperty(EXTRACT_NUM_OF_PARALLEL);
        return (config == null) ? MAX_EXTRACT_NUM_OF_PARALLEL : Math.min(Integer.parseInt(config), MAX_EXTRACT_NUM_OF_PARALLEL);
    }

    public static String extractFlowReadOnly() {
        return EXTRACT_FLOW_READ_ONLY;
    }

    public static String extractFlowWriteOnly() {
        return EXTRACT_FLOW_WRITE_ONLY;
    }

    public static String extractFlowUploadConcurrent() {
        return EXTRACT_FLOW_UPLOAD_CONCURRENT;
    }

    public static String keyExtractFlow() {
        return KEY_EXTRACT_FLOW;
    }

    public static String defaultExtractFlow() {
        return extractFlowUploadConcurrent();
    }

    /**
     * Any non-null value is returned as is, even one matching none of the three flow constants;
     * for such a value both isExtractFlowWriteOnly and isExtractFlowUploadConcurrent return false.
     */
    public static String getExtractFlow(Properties props) {
        String config = props.getProperty(KEY_EXTRACT_FLOW);
        return (config == null) ? defaultExtractFlow() : config;
    }

    public static boolean isExtractFlowWriteOnly(String extractFlow) {
        return extractFlowWriteOnly().equals(extractFlow);
    }

    public static boolean isExtractFlowUploadConcurrent(String extractFlow) {
        return extractFlowUploadConcurrent().equals(extractFlow);
    }

    public static String keyExtractReadBuffRowCount() {
        return KEY_EXTRACT_READ_BUFF_ROW_COUNT;
    }

    /**
     * Falls back to the JDBC fetch size, which itself falls back to 1000, so with neither key set
     * the row count is 1000.
     */
    public static int getExtractReadBuffRowCount(Properties props) {
        String config = props.getProperty(keyExtractReadBuffRowCount());
        return (config == null) ? getJdbcStmtFetchSize(props) : Integer.parseInt(config);
    }

    public static String keyDBConnRetryLimit() {
        return DB_CONN_RETRY_LIMIT;
    }

    public static String keyDBConnRetryDelayInMillis() {
        return DB_CONN_RETRY_DELAY_IN_MILLIS;
    }

    public static String keyDBConnRetryTimeLimitInMillis() {
        return DB_CONN_RETRY_TIME_LIMIT_IN_MILLIS;
    }

    public static String keyDBExtractQueryRetryLimit() {
        return DB_EXTRACT_QUERY_RETRY_LIMIT;
    }

    public static String keyDBExtractQueryRetryDelayInMillis() {
        return DB_EXTRACT_QUERY_RETRY_DELAY_IN_MILLIS;
    }

    public static String keyDBExtractQueryRetryTimeLimitInMillis() {
        return DB_EXTRACT_QUERY_RETRY_TIME_LIMIT_IN_MILLIS;
    }

    /**
     * Unlike the query-retry getters below, these three connection getters call props directly, so
     * a null props throws NullPointerException.
     */
    public static int getDBConnRetryLimit(Properties props) {
        String config = props.getProperty(DB_CONN_RETRY_LIMIT);
        return (config == null) ? DEFAULT_CONN_RETRY_LIMIT : Integer.parseInt(config);
    }

    public static long getDBConnRetryDelayInMillis(Properties props) {
        String config = props.getProperty(DB_CONN_RETRY_DELAY_IN_MILLIS);
        return (config == null) ? DEFAULT_CONN_RETRY_DELAY_IN_MILLIS : Long.parseLong(config);
    }

    public static long getDBConnRetryTimeLimitInMillis(Properties props) {
        String config = props.getProperty(DB_CONN_RETRY_TIME_LIMIT_IN_MILLIS);
        return (config == null) ? DEFAULT_CONN_RETRY_TIME_LIMIT_IN_MILLIS : Long.parseLong(config);
    }

    /**
     * A null props counts as no configuration, and the defaults are returned: 3 retries, a 15,000
     * ms delay and a 180,000 ms time limit.
     */
    public static int getDBExtractQueryRetryLimit(Properties props) {
        String config = props != null ? props.getProperty(DB_EXTRACT_QUERY_RETRY_LIMIT) : null;
        return (config == null) ? DEFAULT_QUERY_RETRY_LIMIT : Integer.parseInt(config);
    }

    public static long getDBExtractQueryRetryDelayInMillis(Properties props) {
        String config = props != null ? props.getProperty(DB_EXTRACT_QUERY_RETRY_DELAY_IN_MILLIS) : null;
        return (config == null) ? DEFAULT_QUERY_RETRY_DELAY_IN_MILLIS : Long.parseLong(config);
    }

    public static long getDBExtractQueryRetryTimeLimitInMillis(Properties props) {
        String config = props != null ? props.getProperty(DB_EXTRACT_QUERY_RETRY_TIME_LIMIT_IN_MILLIS) : null;
        return (config == null) ? DEFAULT_QUERY_RETRY_TIME_LIMIT_IN_MILLIS : Long.parseLong(config);
    }


    public static String keyOciUploadRetryLimit() { return OCI_UPLOAD_RETRY_LIMIT; }

    public static String keyOciUploadRetryDelayInMillis() {
        return OCI_UPLOAD_RETRY_DELAY_IN_MILLIS;
    }

    public static String keyOciUploadRetryLimitInMillis() {
        return OCI_UPLOAD_RETRY_TIME_LIMIT_IN_MILLIS;
    }

    /**
     * Catches any Throwable from close, Errors included, and only logs it, so a caller closing
     * several resources in turn carries on. A null resource is ignored.
     */
    public static void free(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Throwable t) {
            logger.error("Unable to close resource", t);
        }
    }

    /**
     * Null values are skipped because Properties, a Hashtable, throws NullPointerException on a
     * null value; a null key still throws. Keys already in props are overwritten.
     */
    public static void putAllMap(Properties props, Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            props.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * stringPropertyNames lists only entries whose key and value are both Strings, including keys
     * from the defaults chain, and getProperty resolves each one through that chain. Matching keys
     * already in map are overwritten.
     */
    public static void putAllProperties(Properties props, Map<String, String> map) {
        for (String prop : props.stringPropertyNames()) {
            if (props.getProperty(prop) == null) {
                continue;
            }
            map.put(prop, props.getProperty(prop));
        }
    }

    /**
     * Opens the file in append mode, so each call adds one line to the same file; FileWriter uses
     * the platform default charset. It returns true after a successful write, any failure surfaces
     * as IOException, and try-with-resources closes the writer on both paths.
     */
    public static boolean writeToFile(String content, String fileName, String filePath) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath + File.separator + fileName, true))) {
            writer.write(content);
            writer.newLine();
            writer.flush();
        }
        return true;
    }

    public static String keyExtractRetainFiles() {
        return EXTRACT_RETAIN_FILES;
    }

    public static boolean isExtractRetainFiles(Properties props) {
        String config = props.getProperty(keyExtractRetainFiles());
        return Boolean.parseBoolean(config);
    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete fails on a
     * non-empty directory. A missing path or a plain file is left untouched. A failed delete is
     * not thrown: File.delete returns false, which is only logged at debug, so part of the tree
     * may remain.
     */
    public static void deleteDirectory(File dir) {
        if ((!dir.exists()) || (!dir.isDirectory())) {
            return;
        }

        String[] files = dir.list();

        // dir.list returns null on an I/O error; in that case only the delete of the directory
        // itself is attempted.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = new File(dir, files[i]);
                if (f.isDirectory()) {
                    deleteDirectory(f);
                }
            try {
                    boolean isDeleted = f.delete();
                    logger.debug(DELETED_MSG, f.getName(), isDeleted);
                } catch(Exception e) {
                    logger.error("Error deleting {}", f.getName(), e);
                }
            }
        }
        try {
            boolean isDirDeleted = dir.delete();
            logger.debug(DELETED_MSG, dir.getName(), isDirDeleted);
        } catch(Exception e) {
            logger.error("Error deleting {}", dir.getName(), e);
        }
    }

    /**
     * Only regular files are deleted; a directory or a missing path returns silently.
     */
    public static void deleteFile(String givenFile) {
        File fileToDelete = new File(givenFile);
        if(!fileToDelete.isFile()) {
            return;
        }
        try {
            boolean isDeleted = fileToDelete.delete();
            logger.debug("Deleted file: {} - {}", fileToDelete.getName(), isDeleted);
        } catch(Exception e) {
            logger.error("Error deleting file: {}", fileToDelete.getName(), e);
        }
    }

    public static String keyExtractDir() { 
        return EXTRACT_DIR;
    }

    public static String keyExtractOutputDir() {
        return EXTRACT_OUTPUT_DIR;
    }

    /**
     * Resolution order is EXTRACT_DIR in props, then the JVM system property of the same name,
     * then java.io.tmpdir. The fallback is written back into props, so later calls with the same
     * props return the same directory even if system properties change.
     */
    public static String getExtractDir(Properties props) {
        String extractDir = props.getProperty(keyExtractDir());

        if (extractDir == null) {
            extractDir = System.getProperty(keyExtractDir(), System.getProperty("java.io.tmpdir"));
            props.put(keyExtractDir(), extractDir);
        }

        return extractDir;
    }

    /**
     * Each call wipes any existing <extractDir>/<requestId> tree, recreates it empty and records
     * its absolute path under EXTRACT_OUTPUT_DIR. A null requestId becomes a directory named
     * "null" through String.valueOf.
     */
    public static File getExtractOutputDir(Properties props, String requestId) {
        String extractDir = props.getProperty(keyExtractDir());

        if (extractDir == null) {
            extractDir = System.getProperty(keyExtractDir(), System.getProperty("java.io.tmpdir"));
            props.put(keyExtractDir(), extractDir);
        }

        File dir = new File(extractDir, String.valueOf(requestId));
        // Deleting before mkdirs removes any files left in this directory by an earlier run for
        // the same requestId.
        deleteDirectory(dir);
        dir.mkdirs();
        props.put(keyExtractOutputDir(), dir.getAbsolutePath());

        return dir;
    }

    /**
     * If EXTRACT_OUTPUT_DIR is already recorded in props, for example by getExtractOutputDir, that
     * path is reused without wiping. Only the first call for a given props clears and creates the
     * directory, so calling this after getExtractOutputDir keeps the files written so far.
     */
    public static File getOrCreateExtractOutputDir(Properties props, String requestId) {
        String extractDir = props.getProperty(keyExtractDir());

        if (extractDir == null) {
            extractDir = System.getProperty(keyExtractDir(), System.getProperty("java.io.tmpdir"));
            props.put(keyExtractDir(), extractDir);
        }

        String extractOutputDirPath = props.getProperty(keyExtractOutputDir());
        File extractOutputDir;

        if (extractOutputDirPath == null) {
            extractOutputDir = new File(extractDir, String.valueOf(requestId));
            deleteDirectory(extractOutputDir);
            extractOutputDir.mkdirs();
            props.put(keyExtractOutputDir(), extractOutputDir.getAbsolutePath());
        } else {
            extractOutputDir = new File(extractOutputDirPath);
        }
        
        return extractOutputDir;
    }

    public static String keyExtractFilesDir() {
        return EXTRACT_FILES_DIR;
    }
    /**
     * Same resolution as getExtractDir but under EXTRACT_FILES_DIR. It falls back to
     * java.io.tmpdir on its own, so both directories can resolve to the same path.
     */
    public static String getExtractFilesDir(Properties props) {
        String extractDir = props.getProperty(keyExtractFilesDir());

        if (extractDir == null) {
            extractDir = System.getProperty(keyExtractFilesDir(), System.getProperty("java.io.tmpdir"));
            props.put(keyExtractFilesDir(), extractDir);
        }

        return extractDir;
    }

    /**
     * Same lookup as getExternalStorageFileNamePrefix; a null map and an absent key both give
     * null.
     */
    public static String getExtractStorageFilePrefix(Map<String, String> props) {
        return (props == null) ? null : props.get(EXTERNAL_STORAGE_FILE_NAME_PREFIX);
    }

    public static String keyRemoteHostExtractFilesDir() {
        return REMOTE_HOST_EXTRACT_FILES_DIR;
    }

    public static String keyRemoteHostExtractFilesSubDir() {
        return REMOTE_HOST_EXTRACT_FILES_SUB_DIR;
    }

    public static String keyStageBucketName() {
        return STAGE_BUCKET_NAME;
    }

    public static String keyCleanBucketName() {
        return CLEAN_BUCKET_NAME;
    }

    public static String keyServiceInstanceOcid() {
        return SERVICE_INSTANCE_OCID;
    }

    public static String getRemoteHostExtractFilesDir(Properties props) {
        return props.getProperty(keyRemoteHostExtractFilesDir());
    }

    public static String getRemoteHostExtractFilesSubDir(Properties props) {
        return props.getProperty(keyRemoteHostExtractFilesSubDir());
    }

    /**
     * Reads the key returned by keyServiceInstanceOcid (tenantInfo.serviceInstanceOcid), not
     * SERVICE_TENANCY_OCID.
     */
    public static String getServiceTenancyOcid(Properties props) {
        return props.getProperty(keyServiceInstanceOcid());
    }

    public static String getStageBucketName(Properties props) {
        return props.getProperty(keyStageBucketName());
    }

    public static String getCleanBucketName(Properties props) {
        return props.getProperty(keyCleanBucketName());
    }

    public static String keyJobId() {
        return JOB_ID;
    }

    public static String keyJobType() {
        return JOB_TYPE;
    }

    public static String keyRequestId() {
        return REQUEST_ID;
    }

    public static String keySFTP() {
        return SFTP;
    }

    public static String getExternalStorageFileNamePrefix(Map<String, String> map) {
        // can be null
        return (map != null) ? map.get(EXTERNAL_STORAGE_FILE_NAME_PREFIX) : null;
    }

    public static String keyVersion() {
        return VERSION;
    }

    public static String keyRelease() {
        return RELEASE;
    }

    public static String keyWEB() {
        return WEB;
    }

    public static String keyWEB_DELIMITER() {
        return WEB_DELIMITER;
    }

    public static String getInternalTenant() {
        return TENANT_INTERNAL;
    }

    public static String keyFnlSourceType() {
        return FNL_SOURCE_TYPE;
    }

    public static String keyATPSourceType() {
        return ATP_SOURCE_TYPE;
    }

    /**
     * Drops the final character: "abc" gives "ab", "a" gives "", "" stays "", and null is returned
     * as null.
     */
    public static String removeLastCharRegexOptional(String s) {
        return Optional.ofNullable(s)
                .map(str -> str.replaceAll(".$", ""))
                .orElse(s);
    }

    /**
     * When OVERRIDE_FNL_SRC_TYPE is "true" in any case, SOURCE_TYPE is returned even if
     * FNL_SOURCE_TYPE is set. Otherwise a non-null FNL_SOURCE_TYPE wins, and SOURCE_TYPE is the
     * last resort. For example, SOURCE_TYPE=ATP with FNL_SOURCE_TYPE=GBU_ATP gives GBU_ATP unless
     * the override is true. A null config throws NullPointerException.
     */
    public static String fetchSrcType(Map<String, String> config) {

        String extractSourceType = config.get(keySourceType());

        if(config.get(ExtractUtil.OVERRIDE_FNL_SRC_TYPE) != null && Boolean.valueOf(config.get(ExtractUtil.OVERRIDE_FNL_SRC_TYPE))) {
            return extractSourceType;
        }
        if (config != null && config.get(ExtractUtil.keyFnlSourceType()) != null) {
            extractSourceType = config.get(ExtractUtil.keyFnlSourceType());
        }

        return extractSourceType;
    }

    /**
     * Six names select the predefined ISO and RFC formatters unchanged, with no zone attached. Any
     * other string is treated as a pattern with UTC attached, which lets the formatter format an
     * Instant and supplies a zone when parsing. An invalid pattern, such as one with an unclosed
     * quote, is logged at info and replaced by FAW_DATE_TIME_FORMAT in UTC. A null format throws
     * NullPointerException from the switch.
     */
    public static DateTimeFormatter getDateTimeFormat(String format) {
        switch (format) {
            case "ISO_LOCAL_DATE_TIME":
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            case "ISO_OFFSET_DATE_TIME":
                return DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            case "ISO_ZONED_DATE_TIME":
                return DateTimeFormatter.ISO_ZONED_DATE_TIME;
            case "ISO_DATE_TIME":
                return DateTimeFormatter.ISO_DATE_TIME;
            case "ISO_INSTANT":
                return DateTimeFormatter.ISO_INSTANT;
            case "RFC_1123_DATE_TIME":
                return DateTimeFormatter.RFC_1123_DATE_TIME;
            default:
                try {
                    return DateTimeFormatter.ofPattern(format).withZone(ZoneOffset.UTC);
                } catch(Exception e) {
                    logger.info("Unable to parse pattern {}. Setting date format to default", format);
                    return DateTimeFormatter.ofPattern(ExtractUtil.FAW_DATE_TIME_FORMAT).withZone(ZoneOffset.UTC);
                }
        }
    }

    /**
     * Each key and its value are the same upper-cased, trimmed name, so lookups must use upper
     * case: " rowid , date " gives {ROWID=ROWID, DATE=DATE}. An unset key yields the five default
     * columns. A name listed twice makes Collectors.toMap throw IllegalStateException, and an
     * empty value yields one entry keyed "".
     */
    public static Map<String, String> getReservedColumns(Map<String, String> sourceConfig) {
        String commaSparatedColumns = sourceConfig.get(EXRTSVC_RESERVE_WORD_COLUMN_LIST_KEY);

        if (commaSparatedColumns == null) {
            commaSparatedColumns = EXRTSVC_DEFAULT_RESERVE_COLUMNS;
        }

        return Stream.of(commaSparatedColumns.toUpperCase().split(",")).map(String::trim).collect(Collectors.toMap(column -> column, Function.identity()));
    }

    /**
     * The default covers only an absent key; an empty configured value is returned as is.
     */
    public static String getReserveWordColumnPrefix(Map<String, String> sourceConfig) {
        return sourceConfig.getOrDefault(EXRTSVC_RESERVE_WORD_COLUMN_PREFIX_KEY, EXRTSVC_DEFAULT_RESERVED_WORD_PREFIX);
    }

    public static String encodeBase64_UTF_8(byte[] bytes) {
        return new String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8);
    }

    /**
     * Uses the strict basic decoder: characters outside the Base64 alphabet, line breaks included,
     * throw IllegalArgumentException, and a null value throws NullPointerException.
     */
    public static byte[] decodeBase64_UTF_8(String value) {
        return Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String keyPrivateKey() {
        return PRIVATE_KEY_NAME;
    }

    public static Map<String, String> getDefaultVersionMap() {
        return DEFAULT_VERSION_MAP;
    }

    /**
     * Linear scan from startIndex that returns the first case-insensitive match or -1. For
     * example, ["id","Name","NAME"] with start 2 and "name" gives 2. A startIndex past the end
     * gives -1, a negative one throws from list.get, and a null element throws
     * NullPointerException.
     */
    public static int indexOfIgnoreCase(List<String> list, int startIndex, String value) {
        for (int i = startIndex; i<list.size(); i++) {
            if(list.get(i).equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Must be applied before newDocumentBuilder, because builders take the factory settings at
     * creation. It makes any document with a DOCTYPE fail to parse, turns off external general and
     * parameter entities and external DTD loading, and disables XInclude and entity-reference
     * expansion. If the parser does not recognise a feature, the exception is logged and rethrown
     * unchecked, and features after it stay unset.
     */
    public static void protectXMLExternalEntityInjection(DocumentBuilderFactory dbf) {
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            log.error("error occurred: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
    }

    /**
     * Converts a SQL LIKE pattern ('%' and '?' wildcards) into a Java regular expression.
     */
    public static String sqlToJavaPattern(String pattern) {
        // Dots are escaped first so that the dots produced from '?' are not escaped again:
        // "a?b%.csv" becomes "a.b.*\.csv". Other regex metacharacters keep their regex meaning.
        // Null in gives null out.
        if (pattern != null) {
            pattern = pattern.replace(".", "\\.").replace("?", ".").replace("%", ".*");
        }
        return pattern;
    }

    /**
     * Null or blank input gives a new, mutable, empty map. Otherwise Gson maps each JSON key (a
     * source data type, as setFawDataTypeAndSize looks it up) to a DataStoreColumnMeta. Malformed
     * JSON throws JsonSyntaxException.
     */
    public static Map<String, DataStoreColumnMeta> parseJmcDataTypeValues(String jmcDataTypeValues) {
        if (StringUtils.isBlank(jmcDataTypeValues)) {
            return new HashMap<>();
        }
        Gson gson = new Gson();
        return gson.fromJson(jmcDataTypeValues, new TypeToken<Map<String, DataStoreColumnMeta>>(){}.getType());
    }

    /**
     * Starts from the string type and the source size, scale and precision. The JMC map is used
     * when it contains the source type, otherwise the static map. A JMC entry overrides only its
     * non-blank fields. For example, JMC {"DECIMAL": dataType "NUMBER", precision "38"} with
     * source size "10" gives NUMBER, size 10, precision 38.
     */
    public static void setFawDataTypeAndSize(DataStoreColumnMeta columnMeta, String sourceSize, String sourceScale, String sourcePrecision, String sourceDataType,
                                             Map<String, String> sourceColumnTypeToOracleTypeStaticMap, Map<String, DataStoreColumnMeta> sourceColumnTypeToOracleTypeMapFromJmc) {
        columnMeta.setDataType(ExtractorUtil.getStringDataType());
        columnMeta.setSize(sourceSize);
        columnMeta.setScale(sourceScale);
        columnMeta.setPrecision(sourcePrecision);
        String dataType = "";
        if (sourceColumnTypeToOracleTypeMapFromJmc!=null && sourceColumnTypeToOracleTypeMapFromJmc.containsKey(sourceDataType)) {
            DataStoreColumnMeta jmcDataTypeMap = sourceColumnTypeToOracleTypeMapFromJmc.get(sourceDataType);
            // A JMC key mapped to null falls back to the static map; a null result there is
            // handled by the blank check below.
            if (jmcDataTypeMap != null) {
                if (StringUtils.isNotBlank(jmcDataTypeMap.getDataType())) {
                    dataType = jmcDataTypeMap.getDataType();
                }
                if (StringUtils.isNotBlank(jmcDataTypeMap.getSize())) {
                    columnMeta.setSize(jmcDataTypeMap.getSize());
                }
                if (StringUtils.isNotBlank(jmcDataTypeMap.getScale())) {
                    columnMeta.setScale(jmcDataTypeMap.getScale());
                }
                if (StringUtils.isNotBlank(jmcDataTypeMap.getPrecision())) {
                    columnMeta.setPrecision(jmcDataTypeMap.getPrecision());
                }
            } else {
                dataType = sourceColumnTypeToOracleTypeStaticMap.get(sourceDataType);
            }
        } else if (sourceColumnTypeToOracleTypeStaticMap.containsKey(sourceDataType)) {
            dataType = sourceColumnTypeToOracleTypeStaticMap.get(sourceDataType);
        }
        // When no non-blank type results, the column becomes the string type and its size is
        // forced to DEFAULT_VARCHAR_SIZE, replacing any JMC or source size.
        if (StringUtils.isBlank(dataType)) {
            dataType = ExtractorUtil.getStringDataType();
            columnMeta.setSize(String.valueOf(ExtractorUtil.DEFAULT_VARCHAR_SIZE));
        }
        columnMeta.setDataType(dataType);
    }

    /**
     * The key is "<source type lower-cased>.extract.proxy.required", so SOURCE_TYPE "SFTP" looks
     * up "sftp.extract.proxy.required". An unset key means true; a set value is true only if it
     * equals "true" ignoring case, so "yes" means false. A missing SOURCE_TYPE throws
     * NullPointerException at toLowerCase.
     */
    public static boolean isProxyRequired(Properties props) {
        String sourceType = props.getProperty(keySourceType());
        String SOURCE_PROXY_REQUIRED = MessageFormat.format("{0}.extract.proxy.required", sourceType.toLowerCase());
        String isProxy = props.getProperty(SOURCE_PROXY_REQUIRED, "true");
        // Logs only when the key is set explicitly, not when the default applies.
        if (props.getProperty(SOURCE_PROXY_REQUIRED) != null) {
            logger.info("Proxy required for source {}, is set {} in JMC custom property.", sourceType, isProxy);
        }
        return Boolean.parseBoolean(isProxy);
    }

    /*
     * Reads the pipe-separated connection properties stored under JDBC_PROP.
     */
    public static Properties getJDBCConnProperties(Properties props) {
        return getConnProperties(props, JDBC_PROP);
    }

    public static Properties getConnProperties(Properties props, String propName) {
        // Uses get rather than getProperty, so the defaults chain is not consulted and a
        // non-String value is accepted through toString. A missing key gives an empty Properties.
        String jdbcConnProperties = props.get(propName) != null ? props.get(propName).toString() : "";
        // Pipes become line breaks so the single-line value loads as a properties file:
        // "user=u|ssl=true" gives two entries. Because every '|' is a separator, a value cannot
        // contain a literal pipe; standard Properties escapes such as backslashes still apply.
        String propertiesFormatted = jdbcConnProperties.replaceAll("\\|", "\n");
        Properties jdbcProps = new Properties();
        try {
            jdbcProps.load(new StringReader(propertiesFormatted));
        } catch (IOException e) {
            logger.error("Error reading Snowflake JDBC properties ", e);
        }
        return jdbcProps;
    }

    /**
     * Datastores named in EXRTSVC_RUN_PARALLEL_CHUNK_DATASTORES are flagged for parallel chunk
     * extract on both the wrapper and its data store. The list is comma-separated and matched
     * case-insensitively, with spaces around commas ignored. Each match gets its own new group
     * number above the current maximum, in extractDataStores order. For example, existing groups
     * 1–3 and the list "Orders, LINES" give the first of them group 4 and the other group 5.
     */
    public static void checkDataStoresToRunParallelChunk(List<ExtractDataStore> extractDataStores, Properties properties) {
        String dataStoresToRunParallel = properties.getProperty(EXRTSVC_RUN_PARALLEL_CHUNK_DATASTORES);
        if(StringUtils.isNotBlank(dataStoresToRunParallel)) {
            List<String> dataStoresToRunParallelList = Arrays.asList(dataStoresToRunParallel.toLowerCase().split("\\s*,\\s*"));
            // An empty datastore list or all-zero groups give a maximum of 0, so numbering starts
            // at 1.
            int maxGroupNumber = extractDataStores.stream().mapToInt(ExtractDataStore::getGroupNumber).max().orElse(0);
            int groupNumber = maxGroupNumber + 1;
            for (ExtractDataStore extractDataStore : extractDataStores) {
                if(dataStoresToRunParallelList.contains(extractDataStore.getName().toLowerCase())) {
                    extractDataStore.setChunkExtractParallel(true);
                    extractDataStore.getDataStore().setChunkExtractParallel(true);
                    extractDataStore.setGroupNumber(groupNumber);
                    extractDataStore.getDataStore().setGroupNumber(groupNumber);
                    groupNumber++;
                }
            }
        }
        // Runs whether or not the list property is set, and after the list pass. It recomputes the
        // maximum, so a datastore named in both places gets a second, higher group number.
        overrideExtSvcChunkingParameter(extractDataStores, properties);
   }

    /**
     * Returns null, not an empty map, when the key is unset or blank; a missing SOURCE_TYPE throws
     * NullPointerException. The JSON maps a datastore name to its parameters, e.g.
     * {"INVOICES":{"chunkType":"DateSeqIncr","chunkDays":"30","isParallel":true}}. Gson reads
     * untyped numbers as Double and booleans as Boolean.
     */
    public static Map<String, Map<String, Object>> getChunkingParams(Properties properties) {
        String chunkingParamsKey = MessageFormat.format(EXRTSVC_SEQ_CHUNKING, properties.getProperty(keySourceType()).toUpperCase());
        String chunkingParams = properties.getProperty(chunkingParamsKey);
        if (StringUtils.isNotBlank(chunkingParams)) {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
            return gson.fromJson(chunkingParams, type);
        }
        return null;
    }

    private static void overrideExtSvcChunkingParameter(List<ExtractDataStore> extractDataStores, Properties properties) {
        Map<String, Map<String, Object>> chunkingParamsJson = getChunkingParams(properties);
        if (ObjectUtils.isNotEmpty(chunkingParamsJson)) {
            int maxGroupNumber = extractDataStores.stream().mapToInt(ExtractDataStore::getGroupNumber).max().orElse(0);
            int groupNumber = maxGroupNumber + 1;
            for (ExtractDataStore extractDataStore : extractDataStores) {
                // Datastore names are matched case-sensitively here, unlike the list pass above.
                if (chunkingParamsJson.containsKey(extractDataStore.getName())) {
                    Map<String, Object> chunks = chunkingParamsJson.get(extractDataStore.getName());
                    String chunkType = (String) chunks.get("chunkType");
                    if (StringUtils.isNotBlank(chunkType)) {
                        extractDataStore.getDataStore().setChunkType(chunkType);
                    }
                    // chunkDays and chunkRows are cast to String before parsing, so they must be
                    // JSON strings such as "30"; a bare number arrives as Double and fails the
                    // cast. An unrecognised chunkType is still stored but sets neither days nor
                    // rows.
                    if (ExtractUtil.CHUNK_TYPE_DATE_SEQ_INCR.equalsIgnoreCase(chunkType)) {
                        extractDataStore.getDataStore().setChunkDays(Integer.parseInt((String) chunks.get("chunkDays")));
                    } else if (ExtractUtil.CHUNK_TYPE_PK_SEQ_INCR.equalsIgnoreCase(chunkType)) {
                        extractDataStore.getDataStore().setChunkRows(Integer.parseInt((String) chunks.get("chunkRows")));
                    }

                    // isParallel must be a JSON boolean. false is not empty to ObjectUtils, passes
                    // this check and then leaves the existing flags and group unchanged.
                    if (ObjectUtils.isNotEmpty(chunks.get("isParallel"))) {
                        boolean isParallel = (boolean) chunks.get("isParallel");
                        if (isParallel) {
                            extractDataStore.setChunkExtractParallel(isParallel);
                            extractDataStore.getDataStore().setChunkExtractParallel(isParallel);
                            extractDataStore.setGroupNumber(groupNumber);
                            extractDataStore.getDataStore().setGroupNumber(groupNumber);
                            groupNumber++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives every datastore a new ERROR summary with the same message and run date, replacing any
     * summary it had. The duration is whole seconds since submitJobTime in epoch millis,
     * truncated, so 2,500 ms elapsed records 2.
     */
    public static void setErrorTaskExecSummaryInSubmitJob(List<ExtractDataStore> extractDataStores, String msg, LocalDateTime groupDataStoresRunDate, long submitJobTime) {
        for (ExtractDataStore extractDataStore : extractDataStores) {
            TaskExecutionSummary taskExecutionSummary = new TaskExecutionSummary();
            taskExecutionSummary.setStatus(STATUS_ERROR);
            taskExecutionSummary.setDatastoreId(extractDataStore.getDataStore().getDatastoreId());
            taskExecutionSummary.setDatastoreName(extractDataStore.getDataStore().getName());
            taskExecutionSummary.setMessage(msg);
            taskExecutionSummary.setRunDate(groupDataStoresRunDate);
            taskExecutionSummary.setTotalDuration((System.currentTimeMillis() - submitJobTime) / 1000);
            extractDataStore.setTaskExecutionSummary(taskExecutionSummary);
        }
    }

    /**
     * A null or empty list gives false. Case-insensitive mode calls equalsIgnoreCase on
     * searchValue, so a null searchValue throws there; case-sensitive mode uses contains and can
     * match a null element.
     */
    public static boolean listContains(List<String> list, String searchValue, boolean caseInsensitive) {
        if(list == null || list.isEmpty()) {
            return false;
        }
        if(caseInsensitive) {
            return list.stream().anyMatch(searchValue::equalsIgnoreCase);
        }
        return list.contains(searchValue);
    }

    /**
     * Trims the name, replaces each character outside ASCII letters and digits with '_', then adds
     * the sys_gen prefix when the result starts with '_' or a digit. "Order Date" gives
     * "Order_Date", "#id" gives "_id" and then "sys_gen_id", and "1st" gives "sys_gen1st". The
     * pattern is compiled on every call.
     */
    public static String getEscapedColumnName(String columnName) {
        Pattern nonAlphaNumericPattern = Pattern.compile(ExtractUtil.NON_ALPHA_NUMERIC_PATTERN);
        String escapedColumnName = nonAlphaNumericPattern.matcher(columnName.trim()).replaceAll("_");
        if (isSysgenPrefixRequired(escapedColumnName)) {
            escapedColumnName = ExtractUtil.STR_SYS_GEN + escapedColumnName;
        }
        return escapedColumnName;
    }

    /**
     * An empty name, such as input of only spaces, makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    private static boolean isSysgenPrefixRequired(String columnName) {
        return columnName.startsWith("_") || Character.isDigit(columnName.charAt(0));
    }

    /**
     * An unset key gives -1 (Deflater.DEFAULT_COMPRESSION); Deflater accepts -1 through 9.
     */
    public static int getExtractFileCompressLevel(Properties props) {
        String config = props.getProperty(EXTRACT_FILE_COMPRESS_LEVEL);
        return (config == null) ? DEFAULT_EXTRACT_FILE_COMPRESS_LEVEL : Integer.parseInt(config);
    }

    /**
     * Stores the level as a String under the key getExtractFileCompressLevel reads, so the value
     * round-trips once the map's entries are put into a Properties.
     */
    public static void setExtractFileCompressLevel(Map<String, String> map, int compressLevel) {
        map.put(EXTRACT_FILE_COMPRESS_LEVEL, String.valueOf(compressLevel));
    }

    /**
     * Keeps protocol, host and port and drops path, query, fragment and user info. The port
     * appears only when the URL states one, since getPort returns -1 otherwise. An unknown
     * protocol throws MalformedURLException.
     */
    public static String getBaseUrl(String fullUrl) throws MalformedURLException {
        URL aURL = new URL(fullUrl);
        return aURL.getProtocol() + "://" + aURL.getHost() + (aURL.getPort() == -1 ? "" : ":" + aURL.getPort());
    }

    /**
     * getPath excludes the query and the fragment; a URL with no path gives "".
     */
    public static String getUrlPath(String fullUrl) throws MalformedURLException {
        URL aURL = new URL(fullUrl);
        return aURL.getPath();
    }

    /**
     * Base64 output is ASCII, so building the String with the platform default charset gives the
     * same text. Unlike encodeBase64_UTF_8, this takes a String and encodes its UTF-8 bytes.
     */
    public static String encodeString(String input) {
        byte[] encodedAuth = Base64.getEncoder().encode(input.getBytes(StandardCharsets.UTF_8));
        return new String(encodedAuth);
    }

    /**
     * An empty list gives 0; durations 5, 12 and 7 give 12.
     */
    public static <T extends TaskExecutionSummary> long findMaxDuration(List<T> summaries, ToLongFunction<T> mapper) {
        return summaries.stream()
                .mapToLong(mapper)
                .max()
                .orElse(0);
    }

    /**
     * Parses inputDate with the dateTimeFormat pattern, with UTC supplied when the pattern has no
     * zone, then formats it with getDateTimeFormat(dateFormat). A null dateFormat returns
     * inputDate unchanged without parsing. Input that does not match the pattern, or a pattern
     * with no time fields, throws DateTimeParseException.
     */
    public static String getFormattedDate(String dateFormat, String inputDate, String dateTimeFormat) {

        if (dateFormat != null) {
            DateTimeFormatter dateTimeFormatter = getDateTimeFormat(dateFormat);
            ZonedDateTime dt = ZonedDateTime.parse(inputDate, DateTimeFormatter.ofPattern(dateTimeFormat).withZone(ZoneOffset.UTC));
            return dt.format(dateTimeFormatter);
        }
        return inputDate;
    }
}
