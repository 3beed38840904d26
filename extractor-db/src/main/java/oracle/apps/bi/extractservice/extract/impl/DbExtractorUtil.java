/*
 * Reads database metadata into extract model objects and answers per-datastore
 * incremental-extraction questions from extract properties. extractDataStores binds the database
 * name into the caller's query, runs it through DBClient and maps each row into a DataStoreInfo,
 * while populateTableLinks maps a foreign-key result set into TableLink lists keyed by table plus
 * column. Failures in extractDataStores are logged and rethrown unchecked by throwException. The
 * incremental checks parse comma-separated datastore lists from Properties into case-insensitive
 * sets and treat a datastore as incremental unless it appears in the relevant list.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.TableLink;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Metadata Utility methods for fetching data stores and keys.
 */
@Component
@Scope("prototype")
public class DbExtractorUtil {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Table names
    public static final String TBL_NAME = "NAME";
    public static final String TBL_LABEL = "LABEL";

    // Foreign Key names
    public static final String FKEY_NAME = "FK_NAME";
    /**
     * Column labels populateTableLinks reads from each foreign-key row; a result set lacking any
     * of them makes getString throw SQLException.
     */
    public static final String FKEY_TBL_NAME = "TABLE_NAME";
    public static final String FKEY_COL_NAME = "COLUMN_NAME";
    public static final String FKEY_TBL_REF = "FKTABLE_NAME";
    public static final String FKEY_COL_REF = "FKCOLUMN_NAME";

    /**
     * This method Extracts the Datastore from DB Tables.
     *
     * @param premsg         log message prefix
     * @param sqlQuery       query listing the data stores
     * @param database       Name of the Database
     * @param dbClient       DBClient connection
     * @param dataStoreNames DataStoreNames
     * @return list of dataStores
     */
    public List<DataStoreInfo> extractDataStores(final String premsg, final String sqlQuery, final String database, final DBClient dbClient, final Set<String> dataStoreNames) {
        // Declared outside the try so the finally block can release the statement after both
        // success and failure.
        PreparedStatement pstmt = null;
        List<DataStoreInfo> dataStoreInfos = new ArrayList<>();

        try {
            pstmt = dbClient.getConnection().prepareStatement(sqlQuery);
            // The query's first bind parameter receives the database name; a query without that
            // placeholder makes setString throw, which is routed to throwException.
            pstmt.setString(1, database);

            // Try-with-resources closes the QueryInfo before the finally block frees the statement
            // it came from.
            try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, sqlQuery)) {
                populateDataStoreInfo(dataStoreInfos, queryInfo.rs, dataStoreNames);
                logger.info("{}dataStoreInfos count={}", premsg, dataStoreInfos.size());
            }
        } catch (Exception e) {
            // Any exception is logged and rethrown unchecked, so the return below is reached only
            // on success.
            throwException(premsg, e);
        } finally {
            ExtractUtil.free(pstmt);
        }
        return dataStoreInfos;
    }

    /**
     * Appends one DataStoreInfo per kept row, each marked as not an extension; a null name set
     * keeps every row.
     */
    private void populateDataStoreInfo(List<DataStoreInfo> dataStoreInfos, ResultSet rs, final Set<String> dataStoreNames) throws SQLException {
        while (rs.next()) {
            String tableName = rs.getString(TBL_NAME);
            // Membership uses the caller's set, so case sensitivity depends on how that set was
            // built: a HashSet holding "ORDERS" drops a row named "orders".
            if (dataStoreNames != null && !dataStoreNames.contains(tableName)) {
                continue;
            }
            final DataStoreInfo dataStoreInfo = new DataStoreInfo();
            dataStoreInfo.setName(tableName);
            dataStoreInfo.setLabel(rs.getString(TBL_LABEL));
            dataStoreInfo.setIsExtension(false);
            dataStoreInfos.add(dataStoreInfo);
        }
    }

    /**
     * this method populates DataStore TableLinks.
     *
     * @param rs             ResultSet
     * @param dataStoreNames dataStoreNames
     * @return map of column to table links
     * @throws SQLException any relevant exception
     */
    public Map<String, List<TableLink>> populateTableLinks(ResultSet rs, final Set<String> dataStoreNames) throws SQLException {
        // Keyed by table name joined directly to column name, with one list per key.
        final Map<String, List<TableLink>> columnToTableLinkMap = new HashMap<>();
        while (rs.next()) {
            String tableName = rs.getString(FKEY_TBL_NAME);
            String columnName = rs.getString(FKEY_COL_NAME);
            // The filter tests only the owning table, so links whose referenced table is outside
            // the set are still kept.
            if (dataStoreNames != null && !dataStoreNames.contains(tableName)) {
                continue;
            }
            String fkeyName = rs.getString(FKEY_NAME);
            String fkeyTableRef = rs.getString(FKEY_TBL_REF);
            String fkeyColumnRef = rs.getString(FKEY_COL_REF);
            // No separator is used: table "ORDERS" and column "CUST_ID" give the key
            // "ORDERSCUST_ID", so lookups must concatenate the same way.
            String keyName = tableName + columnName;
            // The first row for a key creates its list; later rows for the same table and column
            // append, so a column in several foreign keys gets several links.
            if (!columnToTableLinkMap.containsKey(keyName)) {
                List<TableLink> tableLinks = new ArrayList<>();
                columnToTableLinkMap.put(keyName, tableLinks);
            }
            TableLink tableLink = new TableLink();
            tableLink.setFk_name(fkeyName);
            tableLink.setFktable_name(fkeyTableRef);
            tableLink.setFkcolumn_name(fkeyColumnRef);
            tableLink.setType("keys");
            columnToTableLinkMap.get(keyName).add(tableLink);
        }
        return columnToTableLinkMap;
    }

    /**
     * Passing the exception as the last logger argument makes SLF4J print its stack trace; runtime
     * exceptions are rethrown unchanged and checked ones wrapped, so this method never returns
     * normally.
     */
    void throwException(String premsg, Exception e) throws RuntimeException {
        logger.error("{}Error occurred - ", premsg, e);
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else {
            throw new RuntimeException(e);
        }
    }

    /**
     * The presence of the INCREMENTAL_STRATEGY key, whatever its value, switches the source list
     * from ROWSCN_INCR_DATASTORES_EXCEPTION_LIST to INCR_DATASTORES_LIST; null properties or a
     * blank value give an empty set.
     */
    private Set<String> getOraRowScnIncrementalDataStoresExceptionList(final Properties properties) {
        if (properties == null) {
            return Collections.emptySet();
        }
        String listOfOraRowScnIncrDataStoresStr;
        if (properties.containsKey("INCREMENTAL_STRATEGY")) {
            listOfOraRowScnIncrDataStoresStr = properties.getProperty("INCR_DATASTORES_LIST");
        } else {
            listOfOraRowScnIncrDataStoresStr = properties.getProperty("ROWSCN_INCR_DATASTORES_EXCEPTION_LIST");
        }
        if (StringUtils.isBlank(listOfOraRowScnIncrDataStoresStr)) {
            return Collections.emptySet();
        }
        // The -1 limit keeps trailing empty entries and stripAll trims each one, so "A, b ,"
        // yields "A", "b" and ""; the case-insensitive TreeSet then lets "B" match "b".
        final String[] dataStoreNames = listOfOraRowScnIncrDataStoresStr.split(",", -1);
        final Set<String> oraRowScnIncrementalDataStores = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        oraRowScnIncrementalDataStores.addAll(Arrays.asList(StringUtils.stripAll(dataStoreNames)));
        return oraRowScnIncrementalDataStores;
    }

    /**
     * Same parsing as the exception list, but always from INCR_DATASTORES_LIST.
     */
    private Set<String> getStreamIncrementalDataStoresList(final Properties properties) {
        if (properties == null) {
            return Collections.emptySet();
        }
        String listOfStreamIncrDataStoresStr = properties.getProperty("INCR_DATASTORES_LIST");
        if (StringUtils.isBlank(listOfStreamIncrDataStoresStr)) {
            return Collections.emptySet();
        }
        final String[] dataStoreNames = listOfStreamIncrDataStoresStr.split(",", -1);
        final Set<String> streamIncrementalDataStores = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        streamIncrementalDataStores.addAll(Arrays.asList(StringUtils.stripAll(dataStoreNames)));
        return streamIncrementalDataStores;
    }

    /**
     * True only when the property equals "true" ignoring case; a missing property gives false, and
     * unlike the list helpers a null Properties throws.
     */
    public boolean isOraRowScnEnabled(final Properties properties) {
        return StringUtils.equalsIgnoreCase(properties.getProperty("ENABLE_ORA_ROWSCN_INCREMENTAL"), "true");
    }

    /**
     * this method checks whether the datastore is ora-rowscn incremental or not.
     *
     * @param dataStoreName name of the datastore
     * @param properties    extract properties
     * @return true if datastore is incrementally extracting else false
     */
    public boolean isOraRowScnIncrementalDataStore(final String dataStoreName, final Properties properties) {
        // Membership is inverted: a listed datastore returns false, and with null properties or an
        // empty list every datastore returns true.
        return !getOraRowScnIncrementalDataStoresExceptionList(properties).contains(dataStoreName);
    }

    /**
     * this method checks whether the datastore is using stream incremental or not.
     *
     * @param dataStoreName name of the datastore
     * @param properties    extract properties
     * @return true if datastore is incrementally extracting else false
     */
    public boolean isStreamIncrementalDataStore(final String dataStoreName, final Properties properties) {
        // Names listed in INCR_DATASTORES_LIST return false and all others true; with no list
        // every datastore returns true.
        return !getStreamIncrementalDataStoresList(properties).contains(dataStoreName);
    }

    /**
     * Registers both stream operation columns as strings in the datastore's type map, replacing
     * any types already stored under those names.
     */
    public void addStreamOperationRelatedColumnsDataType(final ExtractDataStore extractDataStore) {
        extractDataStore.getColumnToDataTypeMap().put(ExtractUtil.STREAM_OPERATION_TYPE_COLUMN, ExtractorUtil.getStringDataType());
        extractDataStore.getColumnToDataTypeMap().put(ExtractUtil.STREAM_OPERATION_TS_COLUMN, ExtractorUtil.getStringDataType());
    }

    /**
     * A null alias leaves the column's alias unset rather than writing null into it.
     */
    private DataStoreColumn createOperationColumn(final String name, final String alias, final String dataType) {
        final DataStoreColumn column = new DataStoreColumn();
        column.setName(name);
        if (alias != null) {
            column.setAlias(alias);
        }
        column.setDataType(dataType);
        return column;
    }
}
