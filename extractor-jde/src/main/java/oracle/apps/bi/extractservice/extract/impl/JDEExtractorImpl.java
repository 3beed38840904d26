/*
 * Reads Oracle data-dictionary views to list tables and their columns, either for the configured
 * schemas or for given table names, and returns them as DataStoreInfo and DataStoreMeta items.
 * Each public method builds its SQL by putting a quoted, comma-separated list of escaped values in
 * place of a placeholder in one of the query constants. It prepares that SQL on the connection
 * from the inherited dbClient, runs it through dbClient.runPreparedStatementQuery, and passes the
 * ResultSet to fillDataStore or fillDataStoreMeta. Results are gathered fully into a list before
 * an iterator over it is returned, and any failure goes through throwException.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each request of this bean.
 */
@Component
@Scope(value = "prototype")
public class JDEExtractorImpl extends DBExtractorImpl {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The :schemaNames placeholder is replaced as text, not bound as a parameter. NAME is
     * owner.table, and APP_CODE is the owner.
     */
    private static final String Q_SEL_TBL_NAME = "SELECT owner AS APP_CODE, owner || '.' || table_name AS NAME, table_name AS DESCRIPTION " +
            "FROM ALL_TABLES WHERE owner in (:schemaNames) ORDER BY table_name";
    /**
     * Filters on the bare table name with no owner condition, so a table name found in several
     * visible schemas returns one row per schema.
     */
    private static final String Q_SEL_BY_TBL_NAME = "SELECT owner AS APP_CODE, owner || '.' || table_name AS NAME, table_name AS DESCRIPTION " +
            "FROM ALL_TABLES WHERE table_name IN (:dataStoreNames) ORDER BY table_name";

    /**
     * LOB and RAW columns are excluded. The joins match owner and table name, and rows come ordered
     * by owner and table, so same-named tables in other schemas neither join in nor interleave.
     */
    private static final String Q_SEL_COLS = "SELECT tc.owner || '.' || tc.table_name AS DATASTORE_NAME,  " +
            "tc.column_name AS COL_NAME, " +
            "acom.comments AS LABEL, " +
            "tc.data_type AS COLUMN_TYPE, " +
            "tc.data_length AS WIDTH, " +
            "nvl(tc.data_precision, 0) AS PRECISION, " +
            "nvl(tc.data_scale, 0) AS SCALE, " +
            "cc.position KEY_SEQUENCE, " +
            "cc.column_name pk " +
            "FROM ALL_TAB_COLUMNS tc " +
            "left outer join all_col_comments acom " +
            " on tc.owner = acom.owner and tc.table_name = acom.table_name and tc.column_name = acom.column_name  " +
            " left outer join all_constraints aconst " +
            " on tc.owner = aconst.owner and tc.table_name = aconst.table_name and aconst.constraint_type='P' " +
            " left outer join all_cons_columns cc " +
            " on aconst.owner = cc.owner and aconst.table_name = cc.table_name and aconst.constraint_name = cc.constraint_name and cc.column_name = tc.column_name " +
            " WHERE tc.owner in (:schemaNames) and tc.data_type not in ('CLOB','BLOB','RAW','NCLOB') " +
            " order by tc.owner, tc.table_name, tc.column_name";

    /**
     * Same as Q_SEL_COLS except that it filters by bare table name, not by owner, so the columns
     * of same-named tables in every visible schema are returned, each grouped under its own
     * owner.table name.
     */
    private static final String Q_SEL_COLS_BY_TBL_NAME = "SELECT tc.owner || '.' || tc.table_name AS DATASTORE_NAME,  " +
            "tc.column_name AS COL_NAME, " +
            "acom.comments AS LABEL, " +
            "tc.data_type AS COLUMN_TYPE, " +
            "tc.data_length AS WIDTH, " +
            "nvl(tc.data_precision, 0) AS PRECISION, " +
            "nvl(tc.data_scale, 0) AS SCALE, " +
            "cc.position KEY_SEQUENCE, " +
            "cc.column_name pk " +
            "FROM ALL_TAB_COLUMNS tc " +
            "left outer join all_col_comments acom " +
            " on tc.owner = acom.owner and tc.table_name = acom.table_name and tc.column_name = acom.column_name  " +
            " left outer join all_constraints aconst " +
            " on tc.owner = aconst.owner and tc.table_name = aconst.table_name and aconst.constraint_type='P' " +
            " left outer join all_cons_columns cc " +
            " on aconst.owner = cc.owner and aconst.table_name = cc.table_name and aconst.constraint_name = cc.constraint_name and cc.column_name = tc.column_name " +
            " WHERE tc.table_name in (:dataStoreNames) and tc.data_type not in ('CLOB','BLOB','RAW','NCLOB') " +
            " order by tc.owner, tc.table_name, tc.column_name";

    /**
     * Maps catalog data types to the reduced set of types reported for columns. fillDataStoreMeta
     * turns any type not listed here into VARCHAR2.
     */
    private static final Map<String, String> columnToDataTypeMap = new HashMap<>();
    static
    {
        columnToDataTypeMap.put("NCHAR","VARCHAR2");
        columnToDataTypeMap.put("NVARCHAR2","VARCHAR2");
        columnToDataTypeMap.put("CHAR","VARCHAR2");
        columnToDataTypeMap.put("NUMBER","NUMBER");
        columnToDataTypeMap.put("DATE","DATE");
        columnToDataTypeMap.put("TIMESTAMP","TIMESTAMP");
    }

    public JDEExtractorImpl() {
        super();
        logger.info("Initializing JDEExtractorImpl");
    }

    @Override
    public String getSourceType() {
        return "JDE";
    }

    /**
     * Lists the tables of every schema named in the comma-separated SCHEMA_NAMES property, one
     * DataStoreInfo per table, sorted by table name.
     */
    @Override
    public Iterator<DataStoreInfo> extractDataStores() {
        String premsg = "extractDataStores - ";
        List<DataStoreInfo> dataStoreInfos = new ArrayList<>();
        PreparedStatement pstmt = null;
        try {
            // Whitespace is removed before quoting, so "S1, S2" becomes "S1,S2" and then the
            // literal list 'S1','S2'.
            String strippedSchema = escapeLiteral(properties.getProperty("SCHEMA_NAMES").replaceAll("\\s",""));
            String schemaNames = "'" + strippedSchema.replace(",", "','") + "'";
            String query = Q_SEL_TBL_NAME.replace(":schemaNames", schemaNames);
            // The schema literals are already in the SQL text, so the statement is run with no
            // parameters bound.
            pstmt = dbClient.getConnection().prepareStatement(query);
            // Try-with-resources closes the QueryInfo (and with it the result handling) before the
            // statement is handed to ExtractUtil.free in finally.
            try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query))
            {
                fillDataStore(dataStoreInfos, queryInfo.rs);
                logger.info("{}dataStoreInfos count={}", premsg, dataStoreInfos.size());
            }
        } catch (Exception e) {
            // throwException always throws, so the return below runs only when the query
            // succeeded.
            throwException(premsg, e);
        } finally {
            ExtractUtil.free(pstmt);
        }
        return dataStoreInfos.iterator();
    }

    /**
     * Looks tables up by bare name across all visible owners, so one input name can yield several
     * entries, one per schema holding it.
     */
    public Iterator<DataStoreInfo> extractDataStoresByName(Set<String> dataStoreNames) {
        String premsg = "extractDataStoreColumnsByName - ";
        List<DataStoreInfo> dataStoreInfos = new ArrayList<>();
        PreparedStatement pstmt = null;
        try {
            // Each name is escaped and then wrapped, so {A, B} gives 'A','B'. An empty set gives
            // the single literal '', which matches no table.
            String names =  dataStoreNames.stream().map(JDEExtractorImpl::escapeLiteral).collect(Collectors.joining("','", "'", "'"));
            String query = Q_SEL_BY_TBL_NAME.replace(":dataStoreNames", names);
            pstmt = dbClient.getConnection().prepareStatement(query);
            try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query))
            {
                fillDataStore(dataStoreInfos, queryInfo.rs);
                logger.info("{}dataStoreInfos count={}", premsg, dataStoreInfos.size());
            }
        } catch (Exception e) {
            throwException(premsg, e);
        } finally {
            ExtractUtil.free(pstmt);
        }
        return dataStoreInfos.iterator();

    }

    /**
     * Returns one DataStoreMeta per owner.table of the configured schemas. Each carries its
     * non-LOB, non-RAW columns in column-name order.
     */
    @Override
    public Iterator<DataStoreMeta> extractDataStoreColumns() {
        String premsg = "extractDataStoreColumns - ";
        List<DataStoreMeta> dataStoreMetas = new ArrayList<>();
        int numRows = 0;
        PreparedStatement pstmt = null;
        try {
            // Same schema-list building as in extractDataStores. The list must match the
            // :schemaNames placeholder text exactly for the replace to take effect.
            String strippedSchema = escapeLiteral(properties.getProperty("SCHEMA_NAMES").replaceAll("\\s",""));
            String schemaNames = "'" + strippedSchema.replace(",", "','") + "'";
            String query = Q_SEL_COLS.replace(":schemaNames", schemaNames);
            pstmt = dbClient.getConnection().prepareStatement(query);
            try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query))
            {
                // Because numRows starts at 0, the returned count is exactly the number of result
                // rows read.
                numRows = fillDataStoreMeta(dataStoreMetas, queryInfo.rs, numRows);
                logger.info("{}extractDataStoreColumns count={}", premsg, numRows);
            }
        } catch (Exception e) {
            throwException(premsg, e);
        } finally {
            ExtractUtil.free(pstmt);
        }
        return dataStoreMetas.iterator();
    }

    /**
     * Column metadata for tables given by bare name. Tables sharing the name in different schemas
     * come back as separate DataStoreMeta entries.
     */
    public Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dataStoreNames) {
        String premsg = "extractDataStoreColumnsByName - ";
        List<DataStoreMeta> dataStoreMetas = new ArrayList<>();
        PreparedStatement pstmt = null;
        int numRows = 0;
        try {
            // Same quoting as extractDataStoresByName, for example {A} gives 'A'.
            String names =  dataStoreNames.stream().map(JDEExtractorImpl::escapeLiteral).collect(Collectors.joining("','", "'", "'"));
            String query = Q_SEL_COLS_BY_TBL_NAME.replace(":dataStoreNames", names);
            pstmt = dbClient.getConnection().prepareStatement(query);
            try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query))
            {
                numRows = fillDataStoreMeta(dataStoreMetas, queryInfo.rs, numRows);
                logger.info("{}extractDataStoreColumns count={}", premsg, numRows);
            }
        } catch (Exception e) {
            throwException(premsg, e);
        } finally {
            ExtractUtil.free(pstmt);
        }
        return dataStoreMetas.iterator();
    }

    // Doubles single quotes so a value can sit safely inside an SQL string literal
    private static String escapeLiteral(String value) {
        // A null value passes through unchanged. For example A'B becomes A''B.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Adds one DataStoreInfo per row in query order, using the owner as the offering id. Every
     * entry is marked as not an extension.
     */
    private void fillDataStore(List<DataStoreInfo> dataStoreInfos, ResultSet rs) throws SQLException {
        while (rs.next()) {
            DataStoreInfo dataStoreInfo = new DataStoreInfo();
            dataStoreInfo.setOfferingId(rs.getString("APP_CODE"));
            dataStoreInfo.setName(rs.getString("NAME"));
            dataStoreInfo.setLabel(rs.getString("DESCRIPTION"));
            dataStoreInfo.setIsExtension(false);
            dataStoreInfos.add(dataStoreInfo);
        }
    }


    /**
     * Groups rows into one DataStoreMeta per table, relying on the query ordering rows by owner and
     * table name so all columns of a table arrive together. Only the first row per column is kept;
     * numRows still counts every row, duplicates included, and is added to the caller's start value.
     */
    private int fillDataStoreMeta(List<DataStoreMeta> dataStoreMetas, ResultSet rs, int numRows) throws SQLException {
        // Holds at most one name, the table currently being filled. It is cleared before each new
        // table is added.
        Set<String> currTableName = new HashSet<>();
        // Stays null until the first row arrives, so an empty ResultSet leaves dataStoreMetas
        // unchanged.
        List<DataStoreColumnMeta> dataStoreColumnMeta = null;
        // Keyed by column name within the current table. It is cleared on each table change, so
        // equal column names in different tables do not clash.
        Map<String, DataStoreColumnMeta> columnMap = new HashMap<>();
        while (rs.next()) {
            String tableName = rs.getString("DATASTORE_NAME");
            String columnName = rs.getString("COL_NAME");

            // Start a new data store when the table changes; columns are de-duplicated per table
            if (!currTableName.contains(tableName)) {
                currTableName.clear();
                columnMap.clear();
                DataStoreMeta dataStoreMeta = new DataStoreMeta();
                dataStoreColumnMeta = new ArrayList<>();
                dataStoreMeta.setName(tableName);
                dataStoreMeta.setColumns(dataStoreColumnMeta);
                dataStoreMetas.add(dataStoreMeta);
                currTableName.add(tableName);
            }

            if (!columnMap.containsKey(columnName)) {
                String dataType = rs.getString("COLUMN_TYPE");
                String dataLength = rs.getString("WIDTH");
                String dataPrecision = rs.getString("PRECISION");
                String label = rs.getString("LABEL");
                String dataScale = rs.getString("SCALE");
                String keySequence = rs.getString("KEY_SEQUENCE");

                // Unmapped types (for example VARCHAR2 itself or FLOAT) fall back to VARCHAR2; a
                // null type also becomes VARCHAR2. The catalog gives a timestamp with its precision,
                // e.g. TIMESTAMP(6), which is looked up as TIMESTAMP.
                if (dataType != null && dataType.matches("TIMESTAMP\\(\\d+\\)")) {
                    dataType = "TIMESTAMP";
                }
                // A null dataType looks up no entry in the HashMap, so it also ends as VARCHAR2.
                dataType = columnToDataTypeMap.get(dataType) != null ? columnToDataTypeMap.get(dataType): "VARCHAR2";

                DataStoreColumnMeta columnMeta = new DataStoreColumnMeta();
                columnMeta.setName(columnName);
                columnMeta.setLabel(label);
                columnMeta.setDataType(dataType);
                // Size, precision and scale are kept as strings read from the result set.
                // PRECISION and SCALE are never null because the query wraps them in nvl(..., 0).
                columnMeta.setSize(dataLength);
                columnMeta.setPrecision(dataPrecision);
                columnMeta.setScale(dataScale);
                columnMeta.setKeySequence(keySequence);
                // KEY_SEQUENCE is null for columns outside the primary key because of the left
                // outer joins, so those columns keep the default primary-key flag. A position such
                // as 1 or 2 marks the column as a key.
                if (keySequence != null && !keySequence.equals("0")) {
                    columnMeta.setIsPrimaryKey(true);
                }
                columnMap.put(columnName, columnMeta);

                // Always non-null here, since the table-change branch ran on the first row.
                if (dataStoreColumnMeta != null) {
                    dataStoreColumnMeta.add(columnMeta);
                }
            }
            // Counted outside the duplicate check, so a column that the joins return twice adds 2
            // to the total.
            numRows++;
        }
        return numRows;
    }

    /**
     * Logs the error with its prefix, then rethrows: unchecked exceptions are thrown as they are,
     * and checked ones are wrapped in a RuntimeException. Callers never see a normal return.
     */
    private void throwException(String premsg, Exception e) throws RuntimeException {
        logger.error("{}Error occurred - ", premsg, e);
        if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
        } else {
            throw new RuntimeException(e);
        }
    }

}
