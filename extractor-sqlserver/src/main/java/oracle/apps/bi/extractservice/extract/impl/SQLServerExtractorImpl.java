/*
 * Reads table lists and column metadata from one SQL Server schema and prepares data and bound
 * queries against it. Either init or verifyConnection must run first, because each builds the
 * properties from the extractor config and opens the client connection that every later call uses.
 * queryData, getMinMaxNumber and getMinMaxDate first point the data store's alias at
 * schemaName.table and then hand off to the parent extractor. Column metadata comes from two
 * queries run in a fixed order: foreign keys are read first into a map of table links, then column
 * rows are merged into DataStoreMeta objects with mapped types, key flags, date-column flags and
 * those links.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.impl.client.SQLServerClient;
import oracle.apps.bi.extractservice.extract.impl.constant.SQLServerConstant;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.Offering;
import oracle.apps.bi.extractservice.model.TableLink;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the properties and client set by init
 * belong to that instance alone.
 */
@Component
@Scope("prototype")
public class SQLServerExtractorImpl extends DBExtractorImpl {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Shared helper that runs the table query, builds table links from foreign-key rows and raises
     * extract errors.
     */
    @Autowired
    private DbExtractorUtil dbExtractorUtil;
    
    /**
     * Maps SQL Server type names to the target type names passed to setFawDataTypeAndSize; HashMap
     * keys are case-sensitive, so DATA_TYPE values must arrive in this lowercase form to match.
     */
    private static final Map<String, String> columnToDataTypeMap = new HashMap<>();

        static {
        columnToDataTypeMap.put("tinyint", "NUMBER");
        columnToDataTypeMap.put("smallint", "NUMBER");
        columnToDataTypeMap.put("int", "NUMBER");
        columnToDataTypeMap.put("bigint", "NUMBER");
        columnToDataTypeMap.put("numeric", "NUMBER");
        columnToDataTypeMap.put("decimal", "NUMBER");
        columnToDataTypeMap.put("money", "NUMBER");
        columnToDataTypeMap.put("smallmoney", "NUMBER");
        columnToDataTypeMap.put("float", "NUMBER");
        columnToDataTypeMap.put("real", "NUMBER");
        columnToDataTypeMap.put("char", "VARCHAR2");
        columnToDataTypeMap.put("nchar", "VARCHAR2");
        columnToDataTypeMap.put("text", "VARCHAR2");
        columnToDataTypeMap.put("ntext", "VARCHAR2");
        columnToDataTypeMap.put("varchar", "VARCHAR2");
        columnToDataTypeMap.put("nvarchar", "VARCHAR2");
        columnToDataTypeMap.put("sysname", "VARCHAR2");
        columnToDataTypeMap.put("geometry", "VARCHAR2");
        columnToDataTypeMap.put("time", "VARCHAR2");
        columnToDataTypeMap.put("datetimeoffset", "VARCHAR2");
        columnToDataTypeMap.put("date", "DATE");
        columnToDataTypeMap.put("smalldatetime", "TIMESTAMP");
        columnToDataTypeMap.put("datetime", "TIMESTAMP");
        columnToDataTypeMap.put("datetime2", "TIMESTAMP");
        columnToDataTypeMap.put("bit", "BOOLEAN");
    }

    public SQLServerExtractorImpl() {
        logger.info("Initializing SQLServerExtractorImpl");
    }

    public String getSourceType() {
        return SQLServerConstant.EXTRACT_TYPE;
    }

    /**
     * Loads the config and then the ad hoc config into fresh properties, adds the job and request
     * ids, and opens the connection; any failure is logged and rethrown as DataExtractException.
     */
    public void init(ExtractorConfig extractorConfig) {
        this.properties = new Properties();
        ExtractUtil.putAllMap(this.properties, extractorConfig.getConfig());
        ExtractUtil.putAllMap(this.properties, extractorConfig.getAdhocConfig());
        this.properties.put(ExtractUtil.keyJobId(), extractorConfig.getJobId());
        this.properties.put(ExtractUtil.keyRequestId(), extractorConfig.getRequestId());
        this.dbClient = new SQLServerClient(this.properties);

        try {
            this.dbClient.createConnection("CreateConn");
        } catch (Exception e) {
            logger.error("Error in CreateConn", e);
            throw new DataExtractException(e.getMessage(), e);
        }
    }

    /**
     * Builds the same properties as init but without job or request ids; on failure it records a
     * sub-status and message on the summary before rethrowing.
     */
    public void verifyConnection(ExtractorConfig extractorConfig, TaskExecutionSummary taskExecutionSummary) {
        this.properties = new Properties();
        ExtractUtil.putAllMap(this.properties, extractorConfig.getConfig());
        ExtractUtil.putAllMap(this.properties, extractorConfig.getAdhocConfig());
        // no connection retries when only verifying
        this.properties.put(ExtractUtil.keyDBConnRetryLimit(), "0");
        this.dbClient = new SQLServerClient(this.properties);
        try {
            this.dbClient.createConnection("CreateConn");
        } catch (Exception e) {
            logger.error("Error in CreateConn", e);
            updateSubStatus(e, taskExecutionSummary);
            throw new DataExtractException(e.getMessage(), e);
        }
    }

    public Iterator<DataStoreInfo> extractDataStoresByOfferings(final Set<Offering> offerings) {
        return null;
    }

    public Iterator<DataStoreMeta> extractDataStoreColumnsByOfferings(final Set<Offering> offerings) {
        return null;
    }

    /**
     * The alias must name schemaName.table before the parent builds the query, or the query would
     * not be qualified by the schema.
     */
    @Override
    public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
        setSchemaTableName(extractDataStore);
        return super.queryData(extractDataStore);
    }

    // A chunked extract asks for its bounds before any chunk, so they read the table in schemaName too.
    @Override
    public long[] getMinMaxNumber(ExtractDataStore extractDataStore, String pkColumn) {
        setSchemaTableName(extractDataStore);
        return super.getMinMaxNumber(extractDataStore, pkColumn);
    }

    /**
     * Date bounds need the same schema-qualified alias as the number bounds above.
     */
    @Override
    public Timestamp[] getMinMaxDate(ExtractDataStore extractDataStore) {
        setSchemaTableName(extractDataStore);
        return super.getMinMaxDate(extractDataStore);
    }

    /**
     * For schema dbo and data store ORDERS this gives dbo.ORDERS; if schemaName is unset,
     * getProperty returns null and the alias becomes null.ORDERS.
     */
    private void setSchemaTableName(ExtractDataStore extractDataStore) {
        String fullName = this.properties.getProperty("schemaName") + "." + extractDataStore.getName();
        extractDataStore.getDataStore().setAlias(fullName);
    }

    /**
     * A null name set means no filter, so every table in the schema is returned.
     */
    public Iterator<DataStoreInfo> extractDataStores() {
        return extractDataStoresByName(null);
    }

    public Iterator<DataStoreInfo> extractDataStoresByName(final Set<String> dataStoreNames) {
        String premsg = "extractDataStoresByName - ";

        // The helper runs the table query bound to schemaName and keeps only the requested names
        // when a set is given.
        List<DataStoreInfo> dataStoreInfos = this.dbExtractorUtil.extractDataStores(premsg, SQLServerConstant.Q_SEL_TBLS, this.properties.getProperty("schemaName"), this.dbClient, dataStoreNames);

        return dataStoreInfos.iterator();
    }

    public Iterator<DataStoreMeta> extractDataStoreColumns() {
        return extractDataStoreColumnsByName(null);
    }

    /**
     * Foreign keys must be read before columns, because each column row looks up its table links
     * in the map the first query fills.
     */
    public Iterator<DataStoreMeta> extractDataStoreColumnsByName(final Set<String> dataStoreNames) {
        String premsg = "extractDataStoreColumnsByName - ";

        List<DataStoreMeta> dataStoreMetas = new ArrayList<>();
        Map<String, List<TableLink>> columnToTableLinksMap = new HashMap<>();

        int numRows = 0;

        // Try-with-resources closes the statement and query info even on failure; every exception
        // goes to throwException.
        try (PreparedStatement fkeyPstmt = this.dbClient.getConnection().prepareStatement(SQLServerConstant.Q_SEL_F_KEYS)) {
            fkeyPstmt.setString(1, this.properties.getProperty("schemaName"));
            try (DBClient.QueryInfo fkeyQueryInfo = this.dbClient.runPreparedStatementQuery(premsg, fkeyPstmt, SQLServerConstant.Q_SEL_F_KEYS)) {
                // Links are keyed by table name followed directly by column name and limited to
                // the requested tables.
                columnToTableLinksMap = this.dbExtractorUtil.populateTableLinks(fkeyQueryInfo.rs, dataStoreNames);
                logger.info("{}extractDataStoreColumns count={}", premsg, numRows);
            }
        } catch (Exception e) {
            this.dbExtractorUtil.throwException(premsg, e);
        }

        try (PreparedStatement colPstmt = this.dbClient.getConnection().prepareStatement(SQLServerConstant.Q_SEL_COLS)) {
            colPstmt.setString(1, this.properties.getProperty("schemaName"));
            try (DBClient.QueryInfo colQueryInfo = this.dbClient.runPreparedStatementQuery(premsg, colPstmt, SQLServerConstant.Q_SEL_COLS)) {
                // numRows is still zero here, so the returned count is just the rows merged from
                // the column query.
                numRows = populateDataStoreMeta(dataStoreMetas, colQueryInfo.rs, numRows, columnToTableLinksMap, dataStoreNames);
                logger.info("{}extractDataStoreColumns count={}", premsg, numRows);
            }
        } catch (Exception e) {
            this.dbExtractorUtil.throwException(premsg, e);
        }

        return dataStoreMetas.iterator();
    }

    /**
     * Merges column rows into dataStoreMetas and returns numRows plus the number of rows it
     * processed. Rows of tables outside dataStoreNames are skipped and not counted.
     */
    private int populateDataStoreMeta(List<DataStoreMeta> dataStoreMetas, ResultSet rs, int numRows,
                                                     final Map<String, List<TableLink>> columnToTableLinksMap, final Set<String> dataStoreNames) throws SQLException {
        // Holds at most one name, the table whose rows are currently being merged; columnMap holds
        // that table's columns by name.
        Set<String> currTableName = new HashSet<>();

        List<DataStoreColumnMeta> dataStoreColumnMeta = null;
        Map<String, DataStoreColumnMeta> columnMap = new HashMap<>();

        PATTERN_LUD = this.properties.getProperty("LUD_PATTERN", null);
        PATTERN_LUD = ExtractUtil.sqlToJavaPattern(PATTERN_LUD);
        PATTERN_IED = this.properties.getProperty("IED_PATTERN", null);
        PATTERN_IED = ExtractUtil.sqlToJavaPattern(PATTERN_IED);

        while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            String columnName = rs.getString("COLUMN_NAME");

            if (dataStoreNames != null && !dataStoreNames.contains(tableName)) {
                continue;
            }

            // Rows of one table need not arrive together (the query has no ORDER BY), so a table seen
            // before goes on in its own DataStoreMeta, its column map refilled from its columns.
            if (!currTableName.contains(tableName)) {
                currTableName.clear();
                columnMap.clear();

                DataStoreMeta dataStoreMeta = dataStoreMetas.stream().filter(m -> m.getName().equals(tableName)).findFirst().orElse(null);
                if (dataStoreMeta == null) {
                    dataStoreMeta = new DataStoreMeta();
                    dataStoreMeta.setName(tableName);
                    dataStoreMeta.setColumns(new ArrayList<>());
                    dataStoreMetas.add(dataStoreMeta);
                }
                dataStoreColumnMeta = dataStoreMeta.getColumns();
                dataStoreColumnMeta.forEach(c -> columnMap.put(c.getName(), c));
                currTableName.add(tableName);
            }

            // The key joins can yield several rows per column, e.g. a column in both a primary and
            // a foreign key, in any order; the first row builds its metadata, and the primary-key
            // row, whichever it is, marks it as a primary key (see the else branch).
            if (!columnMap.containsKey(columnName)) {
                DataStoreColumnMeta columnMeta = new DataStoreColumnMeta();
                columnMeta.setName(columnName);
                columnMeta.setLabel(rs.getString("LABEL"));

                String dataType = rs.getString("DATA_TYPE");
                String size = rs.getString("SIZE");
                String scale = rs.getString("SCALE");
                String precision = rs.getString("PRECISION");

                // For string types, a size of -1 becomes the default string size, and any size
                // above DEFAULT_VARCHAR_SIZE is capped to it, e.g. 8000 drops to that limit.
                if (SQLServerConstant.SQLSERVER_CHAR_DATATYPES.contains(dataType)) {
                    if (size.equals("-1")) {
                        size = String.valueOf(ExtractorUtil.getSize(ExtractorUtil.getStringDataType()));
                    } else if (Integer.parseInt(size) > ExtractorUtil.DEFAULT_VARCHAR_SIZE) {
                        size = Integer.toString(ExtractorUtil.DEFAULT_VARCHAR_SIZE);
                    }
                }

                // Geometry values are read as text through STAsText(), so they get the default
                // string size whatever size was reported.
                if (dataType.equals("geometry")) {
                    size = String.valueOf(ExtractorUtil.getSize(ExtractorUtil.getStringDataType()));
                    columnMeta.setColConversion(columnName + ".STAsText()");
                }

                ExtractUtil.setFawDataTypeAndSize(columnMeta, size, scale, precision, dataType, columnToDataTypeMap, ((SQLServerClient) this.dbClient).getJmcColumnTypeToOracleTypeMap());

                // String.valueOf turns a null KEY_TYPE into "null", so a column in no key is
                // marked non-primary instead of throwing.
                String keyType = String.valueOf(rs.getString("KEY_TYPE"));
                columnMeta.setIsPrimaryKey(keyType.equals("PRIMARY KEY"));

                if (columnMeta.isIsPrimaryKey()) {
                    columnMeta.setKeySequence(rs.getString("KEY_SEQUENCE"));
                }

                // Both pattern and name are lowercased before matching. If no configured pattern
                // matches, the default regex still applies: lastupdatedate matches it, while
                // last_update_dt does not, because the name must end in date.
                if (PATTERN_LUD != null && columnName.toLowerCase().matches(PATTERN_LUD.toLowerCase())) {
                    columnMeta.setIsLastUpdateDate(true);
                } else if (columnName.toLowerCase().matches(".*last.*update.*date")) {
                    columnMeta.setIsLastUpdateDate(true);
                }

                // Creation-date columns come only from the configured pattern; there is no default
                // regex.
                if (PATTERN_IED != null && columnName.toLowerCase().matches(PATTERN_IED.toLowerCase())) {
                    columnMeta.setIsCreationDate(true);
                }

                // The key has no separator: table ORDERS and column CUSTID give ORDERSCUSTID. A
                // column with no foreign key gets null.
                columnMeta.setTableLink(columnToTableLinksMap.get(tableName + columnName));

                columnMap.put(columnName, columnMeta);
                dataStoreColumnMeta.add(columnMeta);
            } else if (String.valueOf(rs.getString("KEY_TYPE")).equals("PRIMARY KEY")) {
                // A column read before, e.g. from its foreign-key row, is a primary key too when this
                // is its primary-key row, with this row's key sequence.
                DataStoreColumnMeta columnMeta = columnMap.get(columnName);
                columnMeta.setIsPrimaryKey(true);
                columnMeta.setKeySequence(rs.getString("KEY_SEQUENCE"));
            }
            // Every processed row counts, including repeat rows for the same column, so the total
            // can exceed the number of columns.
            numRows++;
        }
        return numRows;
    }
    
    /**
     * Appends the root cause's stack trace to the message when a root cause is found; the
     * sub-status is always InternalServerError.
     */
    private void updateSubStatus(Exception e, TaskExecutionSummary taskExecutionSummary) {
        String eMessage = e.getMessage();

        Throwable rootCause = ExceptionUtils.getRootCause(e);
        if (rootCause != null) {
            eMessage = eMessage + "," + ExceptionUtils.getStackTrace(rootCause);
        }
        String subStatus = "InternalServerError";

        taskExecutionSummary.setSubStatus(subStatus);
        taskExecutionSummary.setMessage(eMessage);
    }
}
