package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.extract.impl.util.GBUExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * GBU_DB pivot tables on H2 in Oracle mode: characteristic columns with their ColumnOptions, then
 * the pivot SQL built from them.
 */
class GBUDBExtractorImplTest {
    static final String PIVOT = "FAW_PIVOT_CI_ACCT_CHAR";

    @Test
    void pivotColumnsWithOptionsAndPivotSql() throws Exception {
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(DBApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:gbu_i6;MODE=Oracle");
                Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE CI_ACCT_CHAR (ACCT_ID CHAR(10), CHAR_TYPE_CD VARCHAR2(8), EFFDT DATE, CHAR_VAL VARCHAR2(16), ADHOC_CHAR_VAL VARCHAR2(254))");
            st.execute("INSERT INTO CI_ACCT_CHAR VALUES ('A1', 'CM-COLOR', DATE '2024-01-01', 'RED', NULL),"
                    + " ('A1', 'CM NOTE', DATE '2024-01-01', ' ', 'hello'), ('A2', 'OTHER', DATE '2024-01-01', 'X', 'x')");
            st.execute("CREATE TABLE CI_CHAR_VAL_L (CHAR_TYPE_CD VARCHAR2(8), CHAR_VAL VARCHAR2(16), LANGUAGE_CD VARCHAR2(3), DESCR VARCHAR2(60))");
            st.execute("INSERT INTO CI_CHAR_VAL_L VALUES ('CM-COLOR', 'RED', 'ENG', 'Red colour'), ('CM-COLOR', 'RED', 'FRA', 'Rouge')");

            // Rows in the shape of the table-columns and pivot-columns metadata queries.
            Map<String, DataStoreMeta> metas = new TreeMap<>();
            DataStoreInfo pivotInfo = new DataStoreInfo();
            try (Statement st2 = conn.createStatement();
                    ResultSet cols = st.executeQuery("SELECT * FROM (VALUES ('CI_ACCT_CHAR', 'ACCT_ID', 'Account', 10, 0, 'CHAR', 'Y', 'N', 'N', 1),"
                            + " ('CI_ACCT_CHAR', 'CHAR_TYPE_CD', 'Type', 8, 0, 'CHAR', 'Y', 'N', 'N', 2), ('CI_ACCT_CHAR', 'EFFDT', 'Date', NULL, NULL, 'DATE', 'Y', 'N', 'N', 3),"
                            + " ('CI_ACCT_CHAR', 'CHAR_VAL', 'Value', 16, 0, 'CHAR', 'N', 'N', 'N', NULL))"
                            + " AS T(TBL_NAME, FLD_NAME, LABEL, PRECISION, SCALE, DATA_TYPE_FLG, IS_PK, CREATION_DATE_SW, LAST_UPDATED_SW, KEY_SEQUENCE)");
                    ResultSet pivotCols = st2.executeQuery("SELECT * FROM (VALUES ('" + PIVOT + "', 'CMCOLOR', 'CM-COLOR', 'CHAR_VAL', 64, 0, 'VARCHAR', 'Color'),"
                            + " ('" + PIVOT + "', 'CMNOTE', 'CM NOTE', 'ADHOC_CHAR_VAL', 254, 0, 'VARCHAR', 'Note'))"
                            + " AS T(TBL_NAME, FLD_NAME, RAW_FLD_NAME, VALUE_FLD, PRECISION, SCALE, DATA_TYPE_FLG, LABEL)")) {
                GBUExtractorUtil.fillGBUDataStoreCols(metas, cols, pivotCols, Map.of(PIVOT, "CI_ACCT_CHAR"), Map.of(PIVOT, pivotInfo), new Properties());
            }
            DataStoreMeta pivot = metas.get(PIVOT);
            assertEquals(Map.of("HISTORY_COLUMN", "EFFDT"), pivot.getDataStoreOptions().getDsOptions());
            assertEquals(Map.of("HISTORY_COLUMN", "EFFDT"), pivotInfo.getDataStoreOptions().getDsOptions());
            Map<String, String> described = new TreeMap<>();
            for (DataStoreColumnMeta c : pivot.getColumns()) {
                described.put(c.getName(), c.getAlias() + " " + (c.getColumnOption() == null ? "pk=" + c.isIsPrimaryKey()
                        : c.getColumnOption().get(0).getOptionName() + "=" + c.getColumnOption().get(0).getOptionValue()));
            }
            assertEquals(Map.of("ACCT_ID", "null pk=true", "CMCOLOR", "CM-COLOR SYSTEM_GENERATED=CHAR_VAL",
                    "CMNOTE", "CM NOTE SYSTEM_GENERATED=ADHOC_CHAR_VAL"), described);

            // A data store made from that metadata, as a job request carries it.
            DataStore ds = new DataStore();
            ds.setName(PIVOT);
            ds.setIsPivotTable(true);
            ds.setDataStoreOptions(pivot.getDataStoreOptions());
            List<DataStoreColumn> columns = new ArrayList<>();
            for (DataStoreColumnMeta meta : pivot.getColumns()) {
                DataStoreColumn col = new DataStoreColumn();
                col.setName(meta.getName());
                col.setAlias(meta.getAlias());
                col.setDataType(meta.getDataType());
                col.setConversion(meta.getColConversion());
                col.setIsPrimaryKey(meta.isIsPrimaryKey());
                col.setColumnOption(meta.getColumnOption());
                col.setIsPopulate(true);
                columns.add(col);
            }
            ds.setColumns(columns);

            GBUDBExtractorImpl extractor = (GBUDBExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                    .filter(e -> "GBU_DB".equals(e.getSourceType())).findFirst().orElseThrow();
            Properties props = new Properties();
            props.put("db.extract.query.retrylimit", "0");
            extractor.setProperties(props);
            DBClient client = new DBClient(props);
            client.setConnection(conn);
            client.setFlashbackColumnAliasMap(extractor.populateFlashbackVersionsColumnAliasMap(null));
            extractor.setDBClient(client);

            ExtractDataStore eds = new ExtractDataStore(ds);
            List<String> rows = new ArrayList<>();
            try (ExtractQueryResult result = extractor.queryData(eds)) {
                ResultSet rs = result.getResultSet();
                while (rs.next()) {
                    rows.add(rs.getString(1) + "|" + rs.getDate(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
                }
            }
            rows.sort(null);
            assertEquals(List.of("A1|2024-01-01|CMCOLOR|Red colour", "A1|2024-01-01|CMNOTE|hello"), rows);
            assertEquals(List.of("ACCT_ID", "EFFDT", "COLUMN_NAME", "COLUMN_VALUE"), eds.getColumnOrder());
        }
    }
}
