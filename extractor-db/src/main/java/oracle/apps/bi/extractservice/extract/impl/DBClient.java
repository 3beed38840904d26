/*
 * Builds Oracle SQL text for one data store's extracts (metadata discovery, full, incremental,
 * flashback, row-SCN and chunked by number or date range) and runs it over a JDBC connection with
 * retries. The constructor only reads settings; createConnection or setConnection must supply conn
 * before anything that runs a query, including the metadata-table checks. Query builders start
 * from constructSelectFromQuery, which writes the select list and FROM target and refreshes
 * missingColumns, then append WHERE/AND filters in a fixed order. runQuery and
 * runPreparedStatementQuery hand back a QueryInfo that the caller must close, while close() frees
 * only the connection. Every literal value is escaped by doubling single quotes, and the two
 * static alias maps are shared by all instances.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.impl.constant.DBExtractConstant;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Db extract client to create query, metadata queries, constructs various filter based on chunks and run the queries.
 */
public class DBClient implements AutoCloseable {
    protected final Logger logger;
    private final String jdbcUrl;
    private final String jdbcUser;
    private final String jdbcPass;
    /**
     * Connection retry settings passed to callWithRetry: the limit counts retries after the first
     * attempt, the delay grows linearly with the attempt number, and the time limit stops further
     * retries once it has passed since the first attempt.
     */
    protected final int connRetryLimit;
    protected final long connRetryDelayInMillis;
    protected final long connRetryTimeLimitInMillis;
    /**
     * Same retry semantics as the connection settings, applied to each executeQuery call.
     */
    private final int queryRetryLimit;
    private final long queryRetryDelayInMillis;
    private final long queryRetryTimeLimitInMillis;
    protected final Properties properties;
    private String jdbcConnProperties;
    /**
     * Original names of ordered columns left out of the select list for lack of metadata. Null
     * until a query is built, and replaced with a new list on each build.
     */
    private List<String> missingColumns;
    /**
     * Both existence checks count the rows in user_tables that carry the table name, and only a
     * count of exactly 1 is taken as present.
     */
    private final String EXTRACT_DATA_STORE_EXIST_SQL = "select count(*) from user_tables where table_name='FAW_METADATA_TABLES'";
    private final String FDI_LOGICAL_QUERIES_TABLE_EXIST_SQL = "select count(*) from user_tables where table_name='FDI_LOGICAL_QUERIES'";
    private final String EXTRACT_DATA_STORE_SQL = "select distinct TABLE_NAME DATA_STORE_NAME, TABLE_LABEL DATA_STORE_LABEL from FAW_METADATA_TABLES";
    private final String EXTRACT_DATA_STORE_COL_SQL = "select TABLE_NAME DATA_STORE_NAME, COLUMN_NAME, COLUMN_LABEL, DATA_TYPE, WIDTH, PRECISION, SCALE, IS_LAST_UPDATE_DATE, IS_PRIMARY_KEY, KEY_SEQUENCE, null pk from FAW_METADATA_TABLES";
    private final String FDI_LOGICAL_QUERIES_TABLE_SQL = "select distinct LOGICAL_DATASTORE_NAME,SOURCE_TABLE_NAME from FDI_LOGICAL_QUERIES";
    /**
     * Both placeholders become bind markers before preparing. LOGICAL_DATASTORE_NAME comes first
     * in the text, so it is bind index 1 and INCREMENTAL is index 2.
     */
    private final String FDI_LOGICAL_QUERIES_QUERY_FETCH_SQL = "select  SOURCE_TABLE_NAME,QUERY from FDI_LOGICAL_QUERIES WHERE LOGICAL_DATASTORE_NAME=<logical_datastore_placeholder> and INCREMENTAL=<incremental_strategy_placeholder>";
    /**
     * The quoted token, quotes included, is swapped for a bind marker, so the date is bound rather
     * than inlined and must match the 'YYYY-MM-DD HH24:MI:SS' mask.
     */
    private static final String TIMESTAMP_TO_SCN_QUERY = "select timestamp_to_scn( to_date('lastExtractDate', 'YYYY-MM-DD HH24:MI:SS')) as timestamp_to_scn from dual";
    private static final String LOGICAL_DATASTORE_NAME_PLACEHOLDER = "<logical_datastore_placeholder>";
    private static final String INCREMENTAL_STRATEGY_PLACEHOLDER = "<incremental_strategy_placeholder>";
    /**
     * Placeholders found in the queries stored in FDI_LOGICAL_QUERIES. This one is replaced by the
     * generated select list, FROM, source table and alias t.
     */
    private static final String SELECT_COLUMNS_PLACEHOLDER = "<initial-select-query-placeholder>";
    private static final String LAST_EXTRACT_DATE_PLACEHOLDER = "<__lastextractdate__>";
    private static final String INITIAL_EXTRACT_DATE_PLACEHOLDER = "<__initialextractdate__>";
    /**
     * Chunk date bounds that queryChunkByDateRange substitutes into a stored logical query.
     */
    private static final String FROM_RANGE_PLACEHOLDER = "<__fromrangedate__>";
    private static final String TO_RANGE_PLACEHOLDER = "<__torangedate__>";
    /**
     * Removed verbatim from a stored query when no upper date bound is given, so it matches only
     * if the stored text is identical character for character.
     */
    private static final String TO_RANGE_FILTER = "AND t.creation_date <= TO_DATE('<__torangedate__>', 'yyyy-mm-dd hh24:mi:ss')";
    /**
     * Numeric chunk bounds that queryChunkByPkSeq substitutes into a stored logical query.
     */
    private static final String FROM_NUM_PLACEHOLDER = "<__fromnum__>";
    private static final String TO_NUM_PLACEHOLDER = "<__tonum__>";
    private static final String SOURCE_TABLE_KEY = "SOURCE_TABLE";
    private static final String QUERY_KEY = "QUERY";
    private ExtractDataStore dataStore;
    /**
     * Applied to every statement before it executes.
     */
    private final int stmtFetchSize;
    /**
     * Connection used by every query method. createConnection also copies it to volatileConn, but
     * setConnection sets only this field.
     */
    protected Connection conn;
    private volatile boolean cancelled;
    /**
     * Volatile so that the latest written connection and statement are visible to other threads.
     * volatileStmt is overwritten by each run*Query call.
     */
    protected volatile Connection volatileConn;
    private volatile Statement volatileStmt;

    public ExtractDataStore getDataStore() {
        return this.dataStore;
    }

    public void setDataStore(final ExtractDataStore dataStore) {
        this.dataStore = dataStore;
    }

    public void setConnection(final Connection conn) {
        this.conn = conn;
    }

    /**
     * When true, column names are emitted as t."COL", which Oracle matches case-sensitively; when
     * false they are emitted as t.COL.
     */
    private boolean quoteColumnNames = true;
    /**
     * Starts as a private summary but is replaced by the data store's own summary in the
     * two-argument constructor, so connection and query durations accumulate there.
     */
    private TaskExecutionSummary taskExecutionSummary = new TaskExecutionSummary();
    /**
     * Static, so a setter call on any instance changes these maps for every DBClient.
     * getFlashbackVersionColumnAlias dereferences the flashback map, so it must be set before a
     * flashback incremental select is built.
     */
    private static Map<String, String> flashbackColumnAliasMap;
    private static Map<String, String> streamColumnAliasMap;

    public static Map<String, String> getFlashbackColumnAliasMap() {
        return flashbackColumnAliasMap;
    }

    public static Map<String, String> getStreamColumnAliasMap() {
        return streamColumnAliasMap;
    }

    public void setFlashbackColumnAliasMap(Map<String, String> flashbackColumnAliasMap) {
        DBClient.flashbackColumnAliasMap = flashbackColumnAliasMap;
    }

    public void setStreamColumnAliasMap(Map<String, String> streamColumnAliasMap) {
        DBClient.streamColumnAliasMap = streamColumnAliasMap;
    }

    public boolean isQuoteColumnNames() {
        return quoteColumnNames;
    }

    public void setQuoteColumnNames(boolean quoteColumnNames) {
        this.quoteColumnNames = quoteColumnNames;
    }

    /**
     * Only reads settings from props through ExtractUtil; no connection is opened here.
     */
    public DBClient(final Properties props) {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.jdbcUrl = props.getProperty(ExtractUtil.keyUrl());
        this.jdbcUser = props.getProperty(ExtractUtil.keyUserName());
        this.jdbcPass = props.getProperty(ExtractUtil.keyPassword());
        this.stmtFetchSize = ExtractUtil.getJdbcStmtFetchSize(props);
        this.connRetryLimit = ExtractUtil.getDBConnRetryLimit(props);
        this.connRetryDelayInMillis = ExtractUtil.getDBConnRetryDelayInMillis(props);
        this.connRetryTimeLimitInMillis = ExtractUtil.getDBConnRetryTimeLimitInMillis(props);
        this.queryRetryLimit = ExtractUtil.getDBExtractQueryRetryLimit(props);
        this.queryRetryDelayInMillis = ExtractUtil.getDBExtractQueryRetryDelayInMillis(props);
        this.queryRetryTimeLimitInMillis = ExtractUtil.getDBExtractQueryRetryTimeLimitInMillis(props);
        this.properties = props;
    }

    /**
     * dataStore must not be null, because its task summary is read at once.
     */
    public DBClient(final Properties props, final ExtractDataStore dataStore) {
        this(props);
        this.dataStore = dataStore;
        this.taskExecutionSummary = dataStore.getTaskExecutionSummary();
    }

    /**
     * The elapsed time is added to the summary in whole seconds by integer division, so 1999 ms
     * adds 1 and 999 ms adds 0.
     */
    public void createConnection(final String premsg) throws Exception {
        final long time = System.currentTimeMillis();
        this.logger.info("{}Create DB jdbc connection", premsg);
        this.conn = this.volatileConn = this.makeConnection(premsg);
        final long execTime = System.currentTimeMillis() - time;
        this.logger.info("{}CreateDBConnTimeInMs={}", premsg, execTime);
        this.taskExecutionSummary.incrConnDuration(execTime / 1000L);
    }

    /**
     * Each call builds a fresh data source, and getConnection is retried with the connection retry
     * settings. oracle.jdbc.loginTimeout is always set: the value from the JDBC properties when
     * present, otherwise 60 seconds.
     */
    private Connection makeConnection(final String premsg) throws Exception {
        final OracleDataSource ods = new OracleDataSource();
        ods.setURL(this.jdbcUrl);
        ods.setUser(this.jdbcUser);
        ods.setPassword(this.jdbcPass);
        final Properties jdbcProperty = ExtractUtil.getJDBCConnProperties(this.properties);
        if (!jdbcProperty.isEmpty()) {
            ods.setConnectionProperties(jdbcProperty);
        }
        final String loginTimeoutInSeconds = jdbcProperty.getProperty("oracle.jdbc.loginTimeout", "60");
        ods.setConnectionProperty("oracle.jdbc.loginTimeout", loginTimeoutInSeconds);
        return this.callWithRetry(premsg, () -> ods.getConnection(), this.connRetryLimit, this.connRetryDelayInMillis, this.connRetryTimeLimitInMillis);
    }

    public Connection getConnection() {
        return this.conn;
    }

    public List<String> getMissingColumns() {
        return this.missingColumns;
    }

    /**
     * Makes up to retryLimit + 1 attempts. With limit 2 and delay 1000, a first failure sleeps
     * 1000 ms, a second sleeps 2000 ms, and a third rethrows. After any failure the elapsed time
     * since the first attempt is checked, and once it exceeds the time limit the current exception
     * is rethrown without sleeping. The trailing null is reached only when retryLimit is negative,
     * because the loop body then never runs. An interrupt during sleep propagates as
     * InterruptedException.
     */
    protected <T> T callWithRetry(final String premsg, final Callable<T> callable, final int retryLimit, final long retryDelayInMillis, final long retryTimeLimitInMillis) throws Exception {
        long time = System.currentTimeMillis();
        for (int i = 0; i <= retryLimit; ++i) {
            try {
                return callable.call();
            }
            catch (Exception e) {
                final String msg = premsg + "Error in call - attempt=" + i + " - ";
                this.logger.error(msg, e);
                if (i == retryLimit || System.currentTimeMillis() - time > retryTimeLimitInMillis) {
                    throw e;
                }
                Thread.sleep(retryDelayInMillis * (i + 1));
            }
        }
        return null;
    }

    /**
     * The caller prepares and binds pstmt, and this method takes ownership of it. On success the
     * returned QueryInfo owns the statement and result set; on any failure both are freed and a
     * DataExtractException is thrown. Unlike runQuery, no duration or message is recorded in the
     * summary. A retry re-executes the same bound statement.
     */
    public QueryInfo runPreparedStatementQuery(final String premsg, final PreparedStatement pstmt, final String query) {
        final long time = System.currentTimeMillis();
        ResultSet rs = null;
        try {
            this.volatileStmt = pstmt;
            pstmt.setFetchSize(this.stmtFetchSize);
            this.logger.info("{}Query - {}", premsg, query);
            rs = this.callWithRetry(premsg, () -> pstmt.executeQuery(), this.queryRetryLimit, this.queryRetryDelayInMillis, this.queryRetryTimeLimitInMillis);
            final long queryExecTime = System.currentTimeMillis() - time;
            this.logger.info("{}QueryExecTimeInMs={}", premsg, queryExecTime);
            return new QueryInfo(pstmt, rs);
        }
        catch (Exception e) {
            ExtractUtil.free(rs);
            ExtractUtil.free(pstmt);
            this.logger.error("{}Query - {}", premsg, query, e);
            throw new DataExtractException(premsg + "Error executing query", e);
        }
    }

    /**
     * Needs this.conn to be open. Query time is added to the summary in whole seconds, and on
     * failure the exception message is stored in the summary before the statement and result set
     * are freed and the error is wrapped.
     */
    public QueryInfo runQuery(final String premsg, final String query) {
        final long time = System.currentTimeMillis();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // The statement belongs to this method until the QueryInfo is returned. On any failure
            // it is freed in the catch block below.
            // The lambda needs an effectively final reference, and stmt is reassigned from null.
            final Statement statement = this.conn.createStatement();
            stmt = statement;
            this.volatileStmt = statement;
            stmt.setFetchSize(this.stmtFetchSize);
            this.logger.info("{}Query - {}", premsg, query);
            rs = this.callWithRetry(premsg, () -> statement.executeQuery(query), this.queryRetryLimit, this.queryRetryDelayInMillis, this.queryRetryTimeLimitInMillis);
            final long queryExecTime = System.currentTimeMillis() - time;
            this.logger.info("{}QueryExecTimeInMs={}", premsg, queryExecTime);
            this.taskExecutionSummary.incrQueryDuration(queryExecTime / 1000L);
            return new QueryInfo(stmt, rs);
        }
        catch (Exception e) {
            this.taskExecutionSummary.setMessage(e.getMessage());
            ExtractUtil.free(rs);
            ExtractUtil.free(stmt);
            this.logger.error("{}Query - {}", premsg, query, e);
            throw new DataExtractException(premsg + "Error executing query", e);
        }
    }

    @Override
    public void close() {
        // Frees only the connection. Statements and result sets are released through
        // QueryInfo.close by whoever holds them.
        ExtractUtil.free(this.conn);
    }

    /**
     * Opens a separate connection with the connection retry settings and closes it straight away,
     * so conn is not touched. Returns true or throws the last connection error.
     */
    public boolean verifyConnection() throws Exception {
        final long time = System.currentTimeMillis();
        final String premsg = "verifyConnection - ";
        try (final Connection conn = this.makeConnection(premsg)) {
            this.logger.info("{}VerifyConnTimeInMs={}", premsg, System.currentTimeMillis() - time);
        }
        return true;
    }

    /**
     * The IN list is built once and reused in each branch. The names {A, O'B} give 'A','O''B' in
     * the set's iteration order, and setLength drops the trailing comma. When FAW_METADATA_TABLES
     * exists it is queried directly; otherwise the dictionary column query is unioned with the
     * synonym query, each restricted by names and by pattern.
     */
    public String createExtractDataStoreColumnsQuery(final Set<String> dataStoreNames) {
        final StringBuilder query = new StringBuilder();
        final boolean metadataTableExists = this.metadataTableExists();
        final StringBuilder sb = new StringBuilder();
        if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
            for (final String dataStoreName : dataStoreNames) {
                sb.append("'");
                sb.append(escapeLiteral(dataStoreName));
                sb.append("',");
            }
            sb.setLength(sb.length() - 1);
        }
        if (metadataTableExists) {
            query.append(EXTRACT_DATA_STORE_COL_SQL);
            if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
                query.append(" WHERE TABLE_NAME in (");
                query.append(sb).append(")");
            }
            query.append(" order by TABLE_NAME, COLUMN_NAME");
        }
        else {
            query.append(DBExtractConstant.ALL_COLUMNS_QUERY);
            if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
                query.append(" AND alltc.TABLE_NAME in (");
                query.append(sb).append(")");
            }
            String dataStorePattern = this.properties.getProperty(DBExtractConstant.STR_DATASTORE_PATTERN);
            if (StringUtils.isNotBlank(dataStorePattern)) {
                // A pattern with no % is wrapped for a contains match, so SALES becomes %SALES%.
                // Because the wrapped value then contains %, the same check in the synonym part
                // leaves it unchanged.
                if (!dataStorePattern.contains("%")) {
                    dataStorePattern = "%" + dataStorePattern + "%";
                }
                query.append(" AND alltc.TABLE_NAME LIKE '");
                query.append(escapeLiteral(dataStorePattern)).append("'");
            }
            query.append(" UNION ");
            query.append(DBExtractConstant.ALL_COLUMNS_SYNONYMS_QUERY);
            if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
                query.append(" AND alltc.TABLE_NAME in (");
                query.append(sb).append(")");
            }
            if (StringUtils.isNotBlank(dataStorePattern)) {
                if (!dataStorePattern.contains("%")) {
                    dataStorePattern = "%" + dataStorePattern + "%";
                }
                query.append(" AND als.SYNONYM_NAME LIKE '");
                query.append(escapeLiteral(dataStorePattern)).append("'");
            }
            query.append(" ORDER BY DATA_STORE_NAME, COLUMN_NAME");
        }
        // Runs on both branches and replaces every schema placeholder in the finished text.
        this.replaceSchemaPrefix(query);
        return query.toString();
    }

    /**
     * Any failure, including a missing connection, is logged and read as absent, which sends
     * callers to the dictionary-based queries.
     */
    private boolean metadataTableExists() {
        boolean metadataTableExists = false;
        try (final QueryInfo queryInfo = this.runQuery("Metadata Query - ", EXTRACT_DATA_STORE_EXIST_SQL)) {
            if (queryInfo.rs.next()) {
                final int count = queryInfo.rs.getInt(1);
                metadataTableExists = (count == 1);
            }
        }
        catch (Exception e) {
            this.logger.warn("Unable to run query due to " + e.getMessage(), e);
        }
        return metadataTableExists;
    }

    public boolean logicalQueriesTableExists() {
        boolean logicalQueryTableExists = false;
        try (final QueryInfo queryInfo = this.runQuery("Metadata Query - ", FDI_LOGICAL_QUERIES_TABLE_EXIST_SQL)) {
            if (queryInfo.rs.next()) {
                final int count = queryInfo.rs.getInt(1);
                logicalQueryTableExists = (count == 1);
            }
        }
        catch (Exception e) {
            this.logger.warn("Unable to run query due to " + e.getMessage(), e);
        }
        return logicalQueryTableExists;
    }

    /**
     * When isLogicalQueriesMetadata is set but FDI_LOGICAL_QUERIES is absent, an empty string is
     * returned. The schema placeholder is replaced only on the physical-metadata path.
     */
    public String createExtractDataStoresQuery(final Set<String> dataStoreNames, final boolean isLogicalQueriesMetadata) {
        final StringBuilder query = new StringBuilder();
        final StringBuilder dataStores = new StringBuilder();
        if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
            for (final String dataStoreName : dataStoreNames) {
                dataStores.append("'");
                dataStores.append(escapeLiteral(dataStoreName));
                dataStores.append("',");
            }
            dataStores.setLength(dataStores.length() - 1);
        }
        if (isLogicalQueriesMetadata) {
            final boolean logicalQueriesMetadataExists = this.logicalQueriesTableExists();
            if (logicalQueriesMetadataExists) {
                query.append(FDI_LOGICAL_QUERIES_TABLE_SQL);
                if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
                    query.append(" WHERE SOURCE_TABLE_NAME in (");
                    query.append(dataStores).append(")");
                }
            }
        }
        else {
            final boolean metadataTableExists = this.metadataTableExists();
            if (metadataTableExists) {
                query.append(EXTRACT_DATA_STORE_SQL);
                if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
                    query.append(" WHERE TABLE_NAME in (");
                    query.append(dataStores).append(")");
                }
            }
            else {
                // Same pattern wrapping as in createExtractDataStoreColumnsQuery, applied here to
                // object names.
                String dataStorePattern = this.properties.getProperty(DBExtractConstant.STR_DATASTORE_PATTERN);
                query.append(DBExtractConstant.ALL_OBJECT_QUERY_DATASTORES);
                if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
                    query.append(" AND ao.object_name IN (");
                    query.append(dataStores).append(")");
                }
                if (StringUtils.isNotBlank(dataStorePattern)) {
                    if (!dataStorePattern.contains("%")) {
                        dataStorePattern = "%" + dataStorePattern + "%";
                    }
                    query.append(" AND ao.object_name LIKE '");
                    query.append(escapeLiteral(dataStorePattern)).append("'");
                }
            }
            this.replaceSchemaPrefix(query);
        }
        return query.toString();
    }

    public String createQuery() {
        return this.createPhysicalQuery();
    }

    /**
     * The versions filter always opens the WHERE clause, so the further filters added here are
     * joined with AND. Checked exceptions are rethrown wrapped in RuntimeException.
     */
    public String createFlashBackIncrQuery() {
        try {
            final StringBuilder queryBuilder = new StringBuilder();
            this.constructSelectFromQuery(queryBuilder);
            final boolean filterApplied = this.constructIncrFlashbackQueryFilter(queryBuilder, this.dataStore, false);
            if (this.dataStore.hasAnyFilter()) {
                this.addFilterCriteria(queryBuilder, filterApplied);
            }
            return queryBuilder.toString();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The escaped last extract date is written between the constant and a closing quote, the
     * timestamp format and two closing parentheses, so the date lands inside a quoted literal.
     * Returns true so callers join any later filters with AND.
     */
    public boolean constructIncrFlashbackQueryFilter(final StringBuilder queryBuilder, final ExtractDataStore dataStore, final boolean anyFilterApplied) {
        addNewFilterCriteria(queryBuilder, anyFilterApplied);
        final String timeVal = dataStore.getLastExtractDate();
        queryBuilder.append(DBExtractConstant.VERSIONS_STARTSCN_TIMESTAMP_FILTER);
        queryBuilder.append(escapeLiteral(timeVal));
        queryBuilder.append("', " + this.getTimeStampFormat() + "))");
        populateAdditionalFilterForDeleted(queryBuilder, dataStore);
        return true;
    }

    /**
     * Selects rows whose ORA_ROWSCN is at or above the SCN matching the last extract date. If that
     * conversion yields nothing, the full query is built instead. The WHERE is already present, so
     * filters are added with AND.
     */
    public String createRowScnIncrQuery() {
        final String timestampToScn = this.getTimestampToScn(this.dataStore.getLastExtractDate());
        if (StringUtils.isNotBlank(timestampToScn)) {
            final StringBuilder queryBuilder = new StringBuilder();
            this.constructSelectFromQuery(queryBuilder);
            queryBuilder.append(" WHERE ");
            queryBuilder.append("ora_rowscn");
            queryBuilder.append(">= ");
            queryBuilder.append(timestampToScn);
            if (this.dataStore.hasAnyFilter()) {
                this.addFilterCriteria(queryBuilder, true);
            }
            return queryBuilder.toString();
        }
        this.logger.error("timestampToScn is empty, creating FULL extract query");
        return this.createQuery();
    }

    /**
     * Binds the date instead of inlining it. If binding fails the statement is freed here; after
     * that, runPreparedStatementQuery and QueryInfo.close own it. Any error is logged and yields
     * null. The query reads dual, so the loop keeps the single row's value.
     */
    public String getTimestampToScn(final String lastExtractDate) {
        String timestampToScn = null;
        final String queryScnNumber = TIMESTAMP_TO_SCN_QUERY.replace("'lastExtractDate'", "?");
        try {
            final PreparedStatement pstmt = this.conn.prepareStatement(queryScnNumber);
            try {
                pstmt.setString(1, lastExtractDate);
            }
            catch (SQLException e) {
                ExtractUtil.free(pstmt);
                throw e;
            }
            try (final QueryInfo queryInfo = this.runPreparedStatementQuery("TimestampToScn", pstmt, queryScnNumber)) {
                while (queryInfo.rs.next()) {
                    timestampToScn = queryInfo.rs.getString("timestamp_to_scn");
                }
            }
        }
        catch (Exception e) {
            this.logger.error("Error timestampToScn for lastExtractDate=" + lastExtractDate, e);
        }
        return timestampToScn;
    }

    /**
     * Adds an AND condition restricting flashback versions to delete operations when the data
     * store extracts deleted rows.
     */
    private static void populateAdditionalFilterForDeleted(final StringBuilder sb, final ExtractDataStore dataStore) {
        if (dataStore.isFlashbackIncrementalExtractForDeleted()) {
            sb.append(" AND ");
            sb.append(MessageFormat.format(DBExtractConstant.VERSIONS_OPERATION_FORMAT, DBExtractConstant.DELETE_OPERATION));
        }
    }

    /**
     * Only the first matching row is used. A key is left out of the map when its column is null or
     * no row exists. A SQLException while reading is thrown as a DataExtractException.
     */
    public Map<String, String> fetchQueryAndSourceTableForLogicalDataStore(final String logicalDataStoreName, final String incremental) {
        final Map<String, String> queryAndSourceTableMap = new HashMap<String, String>();
        String sourceTableName = null;
        String dataExtractQuery = null;
        // Replacement order does not matter, because both placeholders become plain bind markers.
        final String dataExtractQueryFetchSql = FDI_LOGICAL_QUERIES_QUERY_FETCH_SQL.replace(INCREMENTAL_STRATEGY_PLACEHOLDER, "?").replace(LOGICAL_DATASTORE_NAME_PLACEHOLDER, "?");
        final String fetchPremsg = "Fetching query for data extract";
        PreparedStatement pstmt = null;
        try {
            pstmt = this.conn.prepareStatement(dataExtractQueryFetchSql);
            pstmt.setString(1, logicalDataStoreName);
            pstmt.setString(2, incremental);
        }
        catch (SQLException e) {
            ExtractUtil.free(pstmt);
            this.logger.error("{}Query - {}", fetchPremsg, dataExtractQueryFetchSql, e);
            throw new DataExtractException(fetchPremsg + "Error executing query", e);
        }
        // Frees pstmt itself and throws if execution fails, so no cleanup is needed here on that
        // path.
        final QueryInfo queryInfo = this.runPreparedStatementQuery(fetchPremsg, pstmt, dataExtractQueryFetchSql);
        final ResultSet rs = queryInfo.rs;
        try {
            if (rs.next()) {
                sourceTableName = rs.getString(1);
                dataExtractQuery = rs.getString(2);
            }
        }
        catch (SQLException e) {
            this.logger.error("Not able to fetch query for data extract");
            throw new DataExtractException(fetchPremsg + "Error executing query", e);
        }
        finally {
            // Closes both the result set and the prepared statement, whether or not reading
            // succeeded.
            ExtractUtil.free(queryInfo);
        }
        if (sourceTableName != null) {
            queryAndSourceTableMap.put(SOURCE_TABLE_KEY, sourceTableName);
        }
        if (dataExtractQuery != null) {
            queryAndSourceTableMap.put(QUERY_KEY, dataExtractQuery);
        }
        return queryAndSourceTableMap;
    }

    /**
     * A data store that carries its own query gets it back unchanged, with missingColumns reset to
     * empty. Full extracts of deleted rows get the always-false 1 = 2 condition, which returns the
     * column shape with no rows, and in that case no other filter is applied.
     */
    public String createPhysicalQuery() {
        if (this.dataStore.hasQuery()) {
            this.missingColumns = new ArrayList<String>();
            return this.dataStore.getQuery();
        }
        try {
            final StringBuilder queryBuilder = new StringBuilder();
            this.constructSelectFromQuery(queryBuilder);
            if (this.dataStore.isFlashbackFullExtractForDeleted() || this.dataStore.isStreamFullExtractForDeleted()) {
                addExcludeAllRowFilterCriteria(queryBuilder);
            }
            else if (this.dataStore.hasAnyFilter()) {
                this.addFilterCriteria(queryBuilder);
            }
            return queryBuilder.toString();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void addFilterCriteria(final StringBuilder queryBuilder) {
        this.addFilterCriteria(queryBuilder, false);
    }

    /**
     * Writes the opening WHERE or AND, then the date conditions and then the custom filters.
     * Incremental extracts use the last-update filter, ANDed with the creation-date filter when
     * initial-date enforcement is on and an initial filter exists. Non-incremental extracts use
     * only the creation-date filter. Custom filters get a leading AND only when a date condition
     * was written.
     */
    private void addFilterCriteria(final StringBuilder queryBuilder, boolean anyFilterApplied) {
        addNewFilterCriteria(queryBuilder, anyFilterApplied);
        // The WHERE or AND just written joins what follows; nothing follows it yet.
        anyFilterApplied = false;
        if (this.dataStore.isIncrementalExtract()) {
            if (this.dataStore.getDataStore().isEnforceIEDinIncremental() && this.dataStore.hasInitialExtractFilter()) {
                this.constructIncrAndInitialFilter(queryBuilder, "t.");
            }
            else {
                this.constructIncrFilter(queryBuilder, "t.");
            }
            anyFilterApplied = true;
        }
        else if (this.dataStore.hasInitialExtractFilter()) {
            this.constructInitialExtractFilter(queryBuilder, "t.", this.dataStore.getCreationDateColumns(), this.dataStore.getInitialExtractDate());
            anyFilterApplied = true;
        }
        this.constructFiltersCriteria(queryBuilder, anyFilterApplied);
    }

    /**
     * Picks the keyword that joins the next condition: AND when a condition is already present,
     * otherwise WHERE.
     */
    private static void addNewFilterCriteria(final StringBuilder queryBuilder, final boolean anyFilterApplied) {
        if (anyFilterApplied) {
            queryBuilder.append(" AND ");
        }
        else {
            queryBuilder.append(" WHERE ");
        }
    }

    private static void addExcludeAllRowFilterCriteria(final StringBuilder sb) {
        sb.append(" WHERE ");
        sb.append(" 1 = 2 ");
    }

    /**
     * Fills the stored query's select placeholder with the generated select list and " SOURCE t".
     * Date placeholders are replaced, escaped, only when the data store has that date and the text
     * contains the placeholder; otherwise they remain in the text. Returns null when the source
     * table or the query is missing.
     */
    public String buildQueryForLogicalDataStore(final String incremental) {
        this.logger.info("Creating query for logical datastore");
        final Map<String, String> queryAndSourceTableMap = this.fetchQueryAndSourceTableForLogicalDataStore(this.dataStore.getName(), incremental);
        if (queryAndSourceTableMap.get(SOURCE_TABLE_KEY) != null && queryAndSourceTableMap.get(QUERY_KEY) != null) {
            String dataExtractQuery = queryAndSourceTableMap.get(QUERY_KEY);
            final String sourceTableName = queryAndSourceTableMap.get(SOURCE_TABLE_KEY);
            final StringBuilder queryBuilder = new StringBuilder();
            this.constructSelectFromQuery(queryBuilder);
            queryBuilder.append(" " + sourceTableName + " t");
            dataExtractQuery = dataExtractQuery.replace(SELECT_COLUMNS_PLACEHOLDER, queryBuilder.toString());
            if (this.dataStore.hasLastExtractDate() && dataExtractQuery.contains(LAST_EXTRACT_DATE_PLACEHOLDER)) {
                dataExtractQuery = dataExtractQuery.replace(LAST_EXTRACT_DATE_PLACEHOLDER, escapeLiteral(this.dataStore.getLastExtractDate()));
            }
            if (this.dataStore.hasInitialExtractDate() && dataExtractQuery.contains(INITIAL_EXTRACT_DATE_PLACEHOLDER)) {
                dataExtractQuery = dataExtractQuery.replace(INITIAL_EXTRACT_DATE_PLACEHOLDER, escapeLiteral(this.dataStore.getInitialExtractDate()));
            }
            return dataExtractQuery;
        }
        this.logger.error("Not able to find data extract query/ source table information for logical datastore");
        return null;
    }

    /**
     * The table is the alias when set, otherwise the data store name. Columns are resolved only
     * when a column order exists, and an empty result falls back to t.*. With columns ID and NAME
     * and quoting on, the text after the select clause is t."ID",t."NAME" FROM, followed by the
     * table and t.
     */
    private void constructSelectFromQuery(final StringBuilder queryBuilder) {
        final String tableName = (this.dataStore.getDataStore().getAlias() != null) ? this.dataStore.getDataStore().getAlias() : this.dataStore.getName();
        queryBuilder.append(DBExtractConstant.SELECT_CLAUSE);
        List<String> queryColumns = new ArrayList<String>();
        final List<String> colMissing = new ArrayList<String>();
        if (this.dataStore.getColumnOrder() != null && !this.dataStore.getColumnOrder().isEmpty()) {
            try {
                final Map<String, String> columnDataTypeMap = this.dataStore.getColumnToDataTypeMap();
                this.populateAvailableAndMissingCols(columnDataTypeMap, queryColumns, colMissing);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        this.missingColumns = new ArrayList<String>(colMissing);
        if (!queryColumns.isEmpty()) {
            this.constructSelectColumnsCriteria(queryBuilder, queryColumns);
        }
        else {
            queryBuilder.append("t.*");
        }
        queryBuilder.append(" FROM ");
        // Logical data stores supply their own source table after FROM
        if (this.dataStore.isLogicalDataStore()) {
            return;
        }
        this.updateTableName(queryBuilder, tableName);
        queryBuilder.append(" t");
    }

    /**
     * A conversion expression replaces the whole t."COL" reference and is aliased with the bare
     * column name. The final deleteCharAt removes the trailing comma, so the list must not be
     * empty; the caller checks this.
     */
    private void constructSelectColumnsCriteria(final StringBuilder sb, final List<String> queryColumns) {
        final Map<String, String> columnToConversionMap = this.dataStore.nullSafeColumnToConversionMap();
        for (final String column : queryColumns) {
            String columnStr = this.quoteColumnNames ? ("t.\"" + column + "\"") : ("t." + column);
            final String colConversion = columnToConversionMap.get(column);
            if (colConversion != null) {
                columnStr = colConversion + " as " + column;
            }
            sb.append(columnStr).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Each ordered column is mapped to its alias, and further to its flashback alias for flashback
     * incremental extracts. It is selected if its original name has a data type, if metadata
     * validation is skipped, or if the alias is a default flashback version column. Otherwise its
     * original name goes to colMissing.
     */
    private void populateAvailableAndMissingCols(final Map<String, String> columnDataTypeMap, final List<String> queryColumns, final List<String> colMissing) {
        final boolean isSkipMetaDataValidationFlag = (this.dataStore.getDataStore() != null) ? this.dataStore.getDataStore().isSkipMetadataValidation() : false;
        this.logger.info("isSkipMetaDataValidationFlag for the datastore{} : {}", this.dataStore.getDataStore(), isSkipMetaDataValidationFlag);
        for (final String col : this.dataStore.getColumnOrder()) {
            boolean isFlashbackVersionColumn = false;
            String alias = this.getColumnAliasIfAvailable(col);
            final boolean isColumnTypeAvailable = columnDataTypeMap.get(col) != null;
            this.logger.info("alias: {}", alias);
            if (this.dataStore.isFlashbackIncrementalExtract()) {
                alias = this.getFlashbackVersionColumnAlias(alias);
                this.logger.info("flashbackVersionColumnAlias: {}", alias);
                isFlashbackVersionColumn = DBExtractConstant.DEFAULT_FLASHBACK_VERSION_COLUMN_MAP.containsKey(alias);
            }
            this.logger.info("isColumnTypeAvailable: {} , isFlashbackVersionColumn: {}", isColumnTypeAvailable, isFlashbackVersionColumn);
            if (isColumnAvailable(isColumnTypeAvailable, isSkipMetaDataValidationFlag, isFlashbackVersionColumn)) {
                queryColumns.add(alias);
            }
            else {
                colMissing.add(col);
            }
        }
    }

    /**
     * Falls back to the column's own name when the alias map has no entry for it.
     */
    private String getColumnAliasIfAvailable(final String col) {
        return (this.dataStore.nullSafeColumnAliasMap().get(col) != null) ? this.dataStore.nullSafeColumnAliasMap().get(col) : col;
    }

    private List<String> getColumnsWithoutCheckingAvailability() {
        return this.dataStore.getColumnOrder().stream().map(this::getColumnAliasIfAvailable).collect(Collectors.toList());
    }

    /**
     * Deleted-row extracts read the base table, so the first DELETE_ is removed: DELETE_ORDERS
     * becomes ORDERS. The schema prefix is upper-cased and unquoted, and the table is quoted only
     * when the case-sensitive property is set. Flashback incremental extracts add the versions
     * clause right after the table name.
     */
    private void updateTableName(final StringBuilder queryBuilder, String tableName) {
        if (this.dataStore.isFlashbackExtractForDeleted() || this.dataStore.isStreamExtractForDeleted()) {
            tableName = tableName.replaceFirst("DELETE_", "");
        }
        final String schemaName = this.properties.getProperty(DBExtractConstant.STR_SCHEMA_PREFIX);
        if (StringUtils.isNotBlank(schemaName)) {
            queryBuilder.append(schemaName.toUpperCase()).append(".");
        }
        if (this.isCaseSensitiveTable()) {
            tableName = "\"" + tableName + "\"";
        }
        queryBuilder.append(tableName);
        if (this.dataStore.isFlashbackIncrementalExtract()) {
            queryBuilder.append(DBExtractConstant.VERSIONS_BETWEEN_CLAUSE);
        }
        this.logger.info("table name: {}", tableName);
    }

    /**
     * Boolean.parseBoolean makes only "true", in any letter case, enable quoting; a missing
     * property counts as false.
     */
    private boolean isCaseSensitiveTable() {
        return Boolean.parseBoolean(this.properties.getProperty(DBExtractConstant.IS_TABLE_CASE_SENSITIVE, "false"));
    }

    /**
     * A blank mapping counts as no mapping, and the alias is returned unchanged.
     */
    public String getFlashbackVersionColumnAlias(final String alias) {
        final String flashBackColumnAlias = getFlashbackColumnAliasMap().get(alias);
        if (StringUtils.isNotBlank(flashBackColumnAlias)) {
            return flashBackColumnAlias;
        }
        return alias;
    }

    /**
     * A column is kept when any one of the three conditions holds.
     */
    private static boolean isColumnAvailable(final boolean isColumnTypeAvailable, final boolean isSkipMetaDataValidationFlag, final boolean isFlashbackVersionColumn) {
        return isColumnTypeAvailable || isSkipMetaDataValidationFlag || isFlashbackVersionColumn;
    }

    /**
     * With no supplied map, the default version column names are looked up in the column order.
     * Otherwise each entry's column name is looked up and missing entries are reported by their
     * map key. Throws when any are missing.
     */
    public void validateVersionColumnsAvailability(final Map<String, DataStoreColumnMeta> jmcFlashbackVersionColumnsMap) {
        List<String> missingVersionColumnsList;
        if (CollectionUtils.isEmpty(jmcFlashbackVersionColumnsMap)) {
            missingVersionColumnsList = DBExtractConstant.DEFAULT_FLASHBACK_VERSION_COLUMN_MAP.keySet().stream().filter(columnName -> !this.dataStore.getColumnOrder().contains(columnName)).collect(Collectors.toList());
        }
        else {
            missingVersionColumnsList = jmcFlashbackVersionColumnsMap.entrySet().stream().filter(e -> !this.dataStore.getColumnOrder().contains(e.getValue().getName())).map(Map.Entry::getKey).collect(Collectors.toList());
        }
        this.logger.info("Missing Version Columns list: {}", missingVersionColumnsList);
        if (!CollectionUtils.isEmpty(missingVersionColumnsList)) {
            throw new DataExtractException(MessageFormat.format(DBExtractConstant.FLASHBACK_VERSIONS_COLUMNS_MISSING_ERROR_MSG, missingVersionColumnsList));
        }
    }

    /**
     * Every condition sits in one parenthesised group, so a following AND applies to all of them.
     * With last-update columns A, B and effective-start column E, a row qualifies when A, B or E
     * is at or after the last extract date.
     */
    private void constructIncrFilter(final StringBuilder sb, final String colPrefix) {
        final String timeVal = this.dataStore.getLastExtractDate();
        sb.append("(");
        this.constructTimestampColsFilter(sb, colPrefix, this.dataStore.getLastUpdateColumns(), timeVal);
        if (this.dataStore.hasEffectiveStartDateColumns()) {
            sb.append(" OR ");
            this.constructTimestampColsFilter(sb, colPrefix, this.dataStore.getEffectiveStartDateColumns(), timeVal);
        }
        sb.append(")");
    }

    private void constructInitialExtractFilter(final StringBuilder sb, final String colPrefix, final List<String> cols, final String timeVal) {
        sb.append("(");
        this.constructTimestampColsFilter(sb, colPrefix, cols, timeVal);
        sb.append(")");
    }

    /**
     * Both groups must hold: the row changed on or after the last extract date and was created on
     * or after the initial extract date.
     */
    private void constructIncrAndInitialFilter(final StringBuilder sb, final String colPrefix) {
        final String incrTimeVal = this.dataStore.getLastExtractDate();
        final String initTimeVal = this.dataStore.getInitialExtractDate();
        final List<String> incrColumns = this.dataStore.getLastUpdateColumns();
        final List<String> initColumns = this.dataStore.getCreationDateColumns();
        sb.append("(");
        this.constructTimestampColsFilter(sb, colPrefix, incrColumns, incrTimeVal);
        sb.append(")");
        sb.append(" AND ");
        sb.append("(");
        this.constructTimestampColsFilter(sb, colPrefix, initColumns, initTimeVal);
        sb.append(")");
    }

    /**
     * Columns are ORed, each compared with >= to the same time value. The to-date function text is
     * followed by the escaped value and then a closing quote, the format and a parenthesis, so the
     * value is written as a quoted literal.
     */
    public void constructTimestampColsFilter(final StringBuilder sb, final String colPrefix, final List<String> cols, final String timeVal) {
        for (int i = 0; i < cols.size(); ++i) {
            if (i > 0) {
                sb.append(" OR ");
            }
            if (this.quoteColumnNames) {
                sb.append(colPrefix).append("\"").append(cols.get(i)).append("\"");
            }
            else {
                sb.append(colPrefix).append(cols.get(i));
            }
            sb.append(" >= ").append(this.getStringToDateFunctionName()).append(escapeLiteral(timeVal)).append("', ").append(this.getTimeStampFormat()).append(")");
        }
    }

    /**
     * Doubles single quotes as Oracle string literals need, so O'Neil becomes O''Neil. A null
     * value stays null.
     */
    private static String escapeLiteral(final String value) {
        return (value == null) ? null : value.replace("'", "''");
    }

    /**
     * Public and non-final, so a subclass can supply another conversion function or format for
     * every date filter built here.
     */
    public String getStringToDateFunctionName() {
        return DBExtractConstant.TO_DATE_WITH_BRACKET;
    }

    public String getTimeStampFormat() {
        return DBExtractConstant.ORACLE_TIMESTAMP_FORMAT;
    }

    /**
     * The __DATASTORE__ token is replaced by the alias t, so __DATASTORE__.STATUS='A' becomes
     * t.STATUS='A'. The whole filter is parenthesised so that an OR inside it cannot escape the
     * preceding conditions.
     */
    private void constructFiltersCriteria(final StringBuilder sb, final boolean andConjunction) {
        if (!this.dataStore.hasFilters()) {
            return;
        }
        if (andConjunction) {
            sb.append(" AND ");
        }
        sb.append("(").append(this.dataStore.getFilters().replace("__DATASTORE__", "t")).append(")");
    }

    public String createExtractDataStoreColumnLinksQuery(final Set<String> dataStoreNames) {
        final StringBuilder query = new StringBuilder(DBExtractConstant.ALL_TAB_LINKS_QUERY);
        if (dataStoreNames != null && !dataStoreNames.isEmpty()) {
            // Joining with the separator ',' plus a leading and trailing quote turns {A, B} into
            // 'A','B'.
            final String dsNames = dataStoreNames.stream().map(DBClient::escapeLiteral).collect(Collectors.joining("','", "'", "'"));
            query.append(" AND uc.TABLE_NAME in (").append(dsNames).append(")");
        }
        query.append(" UNION ");
        query.append(DBExtractConstant.ALL_SYNONYM_LINKS_QUERY);
        if (!CollectionUtils.isEmpty(dataStoreNames)) {
            final String dsNames = dataStoreNames.stream().map(DBClient::escapeLiteral).collect(Collectors.joining("','", "'", "'"));
            query.append(" AND uc.TABLE_NAME in (").append(dsNames).append(")");
        }
        query.append(" ORDER BY TABLE_NAME");
        this.replaceSchemaPrefix(query);
        return query.toString();
    }

    /**
     * Logical stores take the stored chunk query with its numeric placeholders replaced; other
     * stores get a generated range query. Both bounds are inclusive. Returns null when no stored
     * query is found, and otherwise a QueryInfo the caller must close.
     */
    public QueryInfo queryChunkByPkSeq(final String premsg, final String numberColumn, final long fromVal, final long toVal) {
        String sql;
        if (this.dataStore.isLogicalDataStore()) {
            final String incremental = "2";
            sql = this.buildQueryForLogicalDataStore(incremental);
            if (sql == null) {
                this.logger.error("Unable to fetch chunking query for logical datastore");
                return null;
            }
            sql = sql.replace(FROM_NUM_PLACEHOLDER, String.valueOf(fromVal)).replace(TO_NUM_PLACEHOLDER, String.valueOf(toVal));
        }
        else {
            sql = this.constructNumRangeQuery(numberColumn, fromVal, toVal);
        }
        return this.runQuery(premsg, sql);
    }

    /**
     * The name ID with bounds 1 and 1000 gives (t."ID" >= 1  AND t."ID" <= 1000). Because both
     * ends are inclusive, adjacent chunks must not share a bound, for example 1–1000 then
     * 1001–2000. Any initial-extract filter comes first, joined by AND.
     */
    public String constructNumRangeQuery(final String numberColumn, final long fromNum, final long toNum) {
        final StringBuilder sb = new StringBuilder(200);
        if (this.dataStore.hasInitialExtractFilter()) {
            this.constructInitialExtractFilter(sb, "t.", this.dataStore.getCreationDateColumns(), this.dataStore.getInitialExtractDate());
            sb.append(" AND ");
        }
        sb.append("(");
        if (this.quoteColumnNames) {
            sb.append("t.\"").append(numberColumn).append("\"").append(" >= ").append(fromNum).append(" ");
            sb.append(" AND ").append("t.\"").append(numberColumn).append("\"").append(" <= ").append(toNum);
        }
        else {
            sb.append("t.").append(numberColumn).append(" >= ").append(fromNum).append(" ");
            sb.append(" AND ").append("t.").append(numberColumn).append(" <= ").append(toNum);
        }
        sb.append(")");
        return this.constructRangeQuery(sb.toString());
    }

    /**
     * An aggregate query returns one row even on an empty table, and JDBC getLong maps SQL NULL to
     * 0, so an empty table gives {0, 0}. Null is returned only if no row comes back.
     */
    public long[] getMinMaxNumber(final String premsg, final String pkColumn) throws Exception {
        final String sql = this.constructMinMaxQuery(Arrays.asList(pkColumn));
        final QueryInfo queryInfo = this.runQuery(premsg, sql);
        final ResultSet rs = queryInfo.rs;
        long[] minmaxValues = null;
        try {
            if (rs.next()) {
                minmaxValues = new long[] { rs.getLong(1), rs.getLong(2) };
                this.logger.info(" {} minDate={}, maxDate={}", premsg, minmaxValues[0], minmaxValues[1]);
            }
        }
        finally {
            ExtractUtil.free(queryInfo);
        }
        return minmaxValues;
    }

    /**
     * With an initial extract date, no query is run: the range runs from that date, parsed as
     * yyyy-MM-dd HH:mm:ss, to the current time, and any other text format throws ParseException.
     * Otherwise one MIN/MAX pair is read per creation-date column, and the result is the smallest
     * minimum and the largest maximum.
     */
    public Timestamp[] getMinMaxDate(final String premsg) throws Exception {
        Timestamp[] minmaxValues = null;
        final List<String> dateTimeColumns = this.dataStore.getCreationDateColumns();
        if (this.dataStore.hasInitialExtractDate()) {
            final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            minmaxValues = new Timestamp[] { new Timestamp(dateFmt.parse(this.dataStore.getInitialExtractDate()).getTime()), new Timestamp(new Date().getTime()) };
            this.logger.info(" {} minDate={}, maxDate={}", premsg, minmaxValues[0], minmaxValues[1]);
            return minmaxValues;
        }
        final String sql = this.constructMinMaxQuery(dateTimeColumns);
        final QueryInfo queryInfo = this.runQuery(premsg, sql);
        final ResultSet rs = queryInfo.rs;
        final List<Timestamp> minValues = new ArrayList<Timestamp>(dateTimeColumns.size());
        final List<Timestamp> maxValues = new ArrayList<Timestamp>(dateTimeColumns.size());
        // Column k's minimum is at result index 2k+1 and its maximum at 2k+2. For columns C1 and
        // C2, index 1 holds MIN(C1), 2 holds MAX(C1), 3 holds MIN(C2) and 4 holds MAX(C2).
        final int colCount = dateTimeColumns.size() * 2;
        try {
            if (rs.next()) {
                for (int i = 0; i < colCount; i += 2) {
                    final Timestamp min = rs.getTimestamp(i + 1);
                    final Timestamp max = rs.getTimestamp(i + 2);
                    if (min != null) {
                        minValues.add(min);
                    }
                    if (max != null) {
                        maxValues.add(max);
                    }
                }
            }
            this.logger.info("{} minValues={},maxValues={}", premsg, minValues, maxValues);
            // Null bounds were skipped, so when every column is null, as on an empty table, null
            // is returned.
            if (!minValues.isEmpty() && !maxValues.isEmpty()) {
                minmaxValues = new Timestamp[] { Collections.min(minValues), Collections.max(maxValues) };
                this.logger.info(" {} minDate={}, maxDate={}", premsg, minmaxValues[0], minmaxValues[1]);
            }
        }
        finally {
            ExtractUtil.free(queryInfo);
        }
        return minmaxValues;
    }

    /**
     * Each column yields MIN and MAX aliased Min_col and Max_col. Logical stores read their source
     * table name as given. WHERE is written only when some filter follows, and the initial-extract
     * filter comes first, then the custom filters with AND.
     */
    private String constructMinMaxQuery(final List<String> columns) {
        final StringBuilder sb = new StringBuilder();
        sb.append(DBExtractConstant.SELECT_CLAUSE);
        for (int i = 0; i < columns.size(); ++i) {
            final String column = columns.get(i);
            if (i > 0) {
                sb.append(",");
            }
            if (this.quoteColumnNames) {
                sb.append("MIN(t.\"").append(column).append("\") as Min_").append(column);
                sb.append(",MAX(t.\"").append(column).append("\") as Max_").append(column);
            }
            else {
                sb.append("MIN(t.").append(column).append(") as Min_").append(column);
                sb.append(",MAX(t.").append(column).append(") as Max_").append(column);
            }
        }
        String srcTable = (this.dataStore.getDataStore().getAlias() != null) ? this.dataStore.getDataStore().getAlias() : this.dataStore.getName();
        sb.append(" FROM ");
        if (this.dataStore.isLogicalDataStore()) {
            sb.append(this.dataStore.getSourceTableName());
        }
        else {
            // The bounds read the table the data and chunk queries read.
            this.updateTableName(sb, srcTable);
        }
        sb.append(" t");
        if (this.dataStore.hasFilters() || this.dataStore.hasInitialExtractFilter()) {
            sb.append(" WHERE ");
        }
        boolean anyFilterApplied = false;
        if (this.dataStore.hasInitialExtractFilter()) {
            this.constructInitialExtractFilter(sb, "t.", this.dataStore.getCreationDateColumns(), this.dataStore.getInitialExtractDate());
            anyFilterApplied = true;
        }
        this.constructFiltersCriteria(sb, anyFilterApplied);
        return sb.toString();
    }

    /**
     * For logical stores, a blank upper bound removes the stored upper-bound filter text, and a
     * blank lower bound leaves its placeholder in place. For other stores, each creation-date
     * column gets a range filter and the filters are ORed.
     */
    public QueryInfo queryChunkByDateRange(final String premsg, final String fromDate, final String toDate) {
        final List<String> dateColumns = this.dataStore.getCreationDateColumns();
        final StringBuilder queryBuilder = new StringBuilder(100);
        String sqlQuery;
        if (this.dataStore.isLogicalDataStore()) {
            final String incremental = "2";
            sqlQuery = this.buildQueryForLogicalDataStore(incremental);
            if (sqlQuery == null) {
                this.logger.error("Unable to find chunking query for logical datastore");
                return null;
            }
            if (StringUtils.isNotBlank(fromDate)) {
                sqlQuery = sqlQuery.replace(FROM_RANGE_PLACEHOLDER, escapeLiteral(fromDate));
            }
            if (StringUtils.isNotBlank(toDate)) {
                sqlQuery = sqlQuery.replace(TO_RANGE_PLACEHOLDER, escapeLiteral(toDate));
            }
            else {
                sqlQuery = sqlQuery.replace(TO_RANGE_FILTER, "");
            }
        }
        else {
            // Each column's range includes the lower bound and excludes the upper one, so
            // consecutive chunks [F, T) and [T, U) never return the same row twice.
            queryBuilder.append("(");
            for (int i = 0; i < dateColumns.size(); ++i) {
                String dateColumn = dateColumns.get(i);
                if (i > 0) {
                    queryBuilder.append(" OR ");
                }
                dateColumn = this.quoteColumnNames ? this.getQuotedColumnName(dateColumn) : dateColumn;
                final StringBuilder dateRangeFilter = this.constructDateRangeFilter(fromDate, toDate, dateColumn);
                queryBuilder.append(dateRangeFilter);
            }
            queryBuilder.append(")");
            sqlQuery = this.constructRangeQuery(queryBuilder.toString());
        }
        return this.runQuery(premsg, sqlQuery);
    }

    private String getQuotedColumnName(final String column) {
        return "\"" + column + "\"";
    }

    /**
     * dateColumn arrives already quoted when quoting is on, and only t. is added here. A blank
     * toDate leaves the range open at the top.
     */
    public StringBuilder constructDateRangeFilter(final String fromDate, final String toDate, final String dateColumn) {
        final StringBuilder queryFilterBuilder = new StringBuilder();
        queryFilterBuilder.append("(t.").append(dateColumn).append(" >= ").append(this.getStringToDateFunctionName()).append(escapeLiteral(fromDate)).append("', ").append(this.getTimeStampFormat()).append(")");
        if (StringUtils.isNotBlank(toDate)) {
            queryFilterBuilder.append(" AND ").append("t.").append(dateColumn).append(" < ").append(this.getStringToDateFunctionName()).append(escapeLiteral(toDate)).append("', ").append(this.getTimeStampFormat()).append(")");
        }
        queryFilterBuilder.append(")");
        return queryFilterBuilder;
    }

    /**
     * The range filter directly follows WHERE, and custom filters follow with AND. Only physical
     * data stores reach this, since constructSelectFromQuery stops at FROM for logical ones.
     */
    private String constructRangeQuery(final String rangeFilter) {
        final StringBuilder sb = new StringBuilder(300);
        this.constructSelectFromQuery(sb);
        sb.append(" WHERE ");
        sb.append(rangeFilter);
        this.constructFiltersCriteria(sb, true);
        return sb.toString();
    }

    /**
     * Falls back to the JDBC user name when no schema prefix is configured. The result is always
     * upper-cased.
     */
    private String getSchemaPrefix() {
        String schemaName = this.properties.getProperty(DBExtractConstant.STR_SCHEMA_PREFIX);
        if (StringUtils.isBlank(schemaName)) {
            schemaName = this.jdbcUser;
        }
        return schemaName.toUpperCase();
    }

    /**
     * Each search resumes after the inserted text, so every occurrence is replaced once, even if
     * the prefix itself contained the placeholder.
     */
    private void replaceSchemaPrefix(final StringBuilder query) {
        final String schemaPrefix = this.getSchemaPrefix();
        int index = query.indexOf(DBExtractConstant.SCHEMA_PREFIX_PLACEHOLDER);
        while (index != -1) {
            query.replace(index, index + DBExtractConstant.SCHEMA_PREFIX_PLACEHOLDER.length(), schemaPrefix);
            index = query.indexOf(DBExtractConstant.SCHEMA_PREFIX_PLACEHOLDER, index + schemaPrefix.length());
        }
    }

    /**
     * Throws, listing the names, when any default stream version column is absent from the data
     * store's column order.
     */
    public void checkIfStreamIncrVersionColumnsAvailable(final ExtractDataStore extractDataStore) {
        final List<String> missingVersionColumnsList = DBExtractConstant.DEFAULT_STREAM_INCR_VERSION_COLUMN_MAP.keySet().stream().filter(columnName -> !extractDataStore.getColumnOrder().contains(columnName)).collect(Collectors.toList());
        this.logger.info("Missing Stream Incremental Version Columns list: {}", missingVersionColumnsList);
        if (!CollectionUtils.isEmpty(missingVersionColumnsList)) {
            throw new DataExtractException(MessageFormat.format(DBExtractConstant.STREAM_INCREMENTAL_VERSIONS_COLUMNS_MISSING_ERROR_MSG, missingVersionColumnsList));
        }
    }

    /**
     * Pairs a statement with its result set so that one try-with-resources releases both, freeing
     * the result set before its statement.
     */
    static class QueryInfo implements AutoCloseable
    {
        public final Statement stmt;
        public final ResultSet rs;

        QueryInfo(final Statement stmt, final ResultSet rs) {
            this.stmt = stmt;
            this.rs = rs;
        }

        @Override
        public void close() {
            ExtractUtil.free(this.rs);
            ExtractUtil.free(this.stmt);
        }
    }
}
