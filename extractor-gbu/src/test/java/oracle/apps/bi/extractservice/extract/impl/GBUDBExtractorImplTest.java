/*
 * Tests the GBU_DB extractor on named in-memory H2 databases in Oracle mode, each test with its
 * own Spring context. The pivot test passes rows shaped like the metadata queries to
 * GBUExtractorUtil.fillGBUDataStoreCols. It turns the resulting metadata into a DataStore as a job
 * request would carry it, then runs queryData, which returns one row per characteristic value. The
 * other two tests seed the GBU metadata tables through metadataExtractor, which must run before
 * any listing call. They check the data stores, keys and links, and that a failing links query
 * fails the column extract.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

import oracle.apps.bi.extractservice.exception.ExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.extract.impl.util.GBUExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.TableLink;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * GBU_DB pivot tables on H2 in Oracle mode: characteristic columns with their ColumnOptions, then
 * the pivot SQL built from them.
 */
class GBUDBExtractorImplTest {
    /**
     * The pivot data store's name; the map passed to fillGBUDataStoreCols ties it to the base
     * table CI_ACCT_CHAR.
     */
    static final String PIVOT = "FAW_PIVOT_CI_ACCT_CHAR";

    @Test
    void pivotColumnsWithOptionsAndPivotSql() throws Exception {
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(DBApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:gbu_pivot;MODE=Oracle");
                Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE CI_ACCT_CHAR (ACCT_ID CHAR(10), CHAR_TYPE_CD VARCHAR2(8), EFFDT DATE, CHAR_VAL VARCHAR2(16), ADHOC_CHAR_VAL VARCHAR2(254))");
            // A1 has two characteristics: CM-COLOR with value RED, and CM NOTE with a blank
            // CHAR_VAL and the free text hello in ADHOC_CHAR_VAL. A2's type OTHER is not a pivot
            // column, so its row is expected to stay out of the result.
            st.execute("INSERT INTO CI_ACCT_CHAR VALUES ('A1', 'CM-COLOR', DATE '2024-01-01', 'RED', NULL),"
                    + " ('A1', 'CM NOTE', DATE '2024-01-01', ' ', 'hello'), ('A2', 'OTHER', DATE '2024-01-01', 'X', 'x')");
            st.execute("CREATE TABLE CI_CHAR_VAL_L (CHAR_TYPE_CD VARCHAR2(8), CHAR_VAL VARCHAR2(16), LANGUAGE_CD VARCHAR2(3), DESCR VARCHAR2(60))");
            // RED has English and French descriptions, and the result expects the ENG one, Red
            // colour.
            st.execute("INSERT INTO CI_CHAR_VAL_L VALUES ('CM-COLOR', 'RED', 'ENG', 'Red colour'), ('CM-COLOR', 'RED', 'FRA', 'Rouge')");

            // Rows in the shape of the table-columns and pivot-columns metadata queries.
            Map<String, DataStoreMeta> metas = new TreeMap<>();
            // fillGBUDataStoreCols fills this too, and it is expected to receive the same data
            // store options.
            DataStoreInfo pivotInfo = new DataStoreInfo();
            // A JDBC Statement keeps only one open ResultSet, so the two result sets come from st
            // and st2.
            try (Statement st2 = conn.createStatement();
                    ResultSet cols = st.executeQuery("SELECT * FROM (VALUES ('CI_ACCT_CHAR', 'ACCT_ID', 'Account', 10, 0, 'CHAR', 'Y', 'N', 'N', 1),"
                            + " ('CI_ACCT_CHAR', 'CHAR_TYPE_CD', 'Type', 8, 0, 'CHAR', 'Y', 'N', 'N', 2), ('CI_ACCT_CHAR', 'EFFDT', 'Date', NULL, NULL, 'DATE', 'Y', 'N', 'N', 3),"
                            + " ('CI_ACCT_CHAR', 'CHAR_VAL', 'Value', 16, 0, 'CHAR', 'N', 'N', 'N', NULL))"
                            + " AS T(TBL_NAME, FLD_NAME, LABEL, PRECISION, SCALE, DATA_TYPE_FLG, IS_PK, CREATION_DATE_SW, LAST_UPDATED_SW, KEY_SEQUENCE)");
                    ResultSet pivotCols = st2.executeQuery("SELECT * FROM (VALUES ('" + PIVOT + "', 'CMCOLOR', 'CM-COLOR', 'CHAR_VAL', 64, 0, 'VARCHAR', 'Color'),"
                            + " ('" + PIVOT + "', 'CMNOTE', 'CM NOTE', 'ADHOC_CHAR_VAL', 254, 0, 'VARCHAR', 'Note'))"
                            + " AS T(TBL_NAME, FLD_NAME, RAW_FLD_NAME, VALUE_FLD, PRECISION, SCALE, DATA_TYPE_FLG, LABEL)")) {
                // The base table's columns ACCT_ID, CHAR_TYPE_CD and EFFDT are keys with sequences
                // 1 to 3. The pivot rows give each characteristic's column name, raw type code,
                // value column and label.
                GBUExtractorUtil.fillGBUDataStoreCols(metas, cols, pivotCols, Map.of(PIVOT, "CI_ACCT_CHAR"), Map.of(PIVOT, pivotInfo), new Properties());
            }
            DataStoreMeta pivot = metas.get(PIVOT);
            // EFFDT, the base table's DATE column, is expected as the HISTORY_COLUMN option on
            // both the metadata and the info.
            assertEquals(Map.of("HISTORY_COLUMN", "EFFDT"), pivot.getDataStoreOptions().getDsOptions());
            assertEquals(Map.of("HISTORY_COLUMN", "EFFDT"), pivotInfo.getDataStoreOptions().getDsOptions());
            Map<String, String> described = new TreeMap<>();
            for (DataStoreColumnMeta c : pivot.getColumns()) {
                // Each column is described as its alias plus either its primary-key flag or its
                // first column option.
                described.put(c.getName(), c.getAlias() + " " + (c.getColumnOption() == null ? "pk=" + c.isIsPrimaryKey()
                        : c.getColumnOption().get(0).getOptionName() + "=" + c.getColumnOption().get(0).getOptionValue()));
            }
            // Only ACCT_ID and the two characteristic columns are expected: ACCT_ID as a key with
            // no alias, and each characteristic aliased by its raw type code, with a
            // SYSTEM_GENERATED option naming its value column. CHAR_TYPE_CD, EFFDT and CHAR_VAL
            // are not columns of the pivot data store.
            assertEquals(Map.of("ACCT_ID", "null pk=true", "CMCOLOR", "CM-COLOR SYSTEM_GENERATED=CHAR_VAL",
                    "CMNOTE", "CM NOTE SYSTEM_GENERATED=ADHOC_CHAR_VAL"), described);

            // A data store made from that metadata, as a job request carries it.
            DataStore ds = new DataStore();
            ds.setName(PIVOT);
            ds.setIsPivotTable(true);
            ds.setDataStoreOptions(pivot.getDataStoreOptions());
            List<DataStoreColumn> columns = new ArrayList<>();
            // Each metadata column is copied field by field, including alias, conversion and
            // column options, and is marked for population.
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

            GBUDBExtractorImpl extractor = extractor(ctx, conn);
            // The flashback alias map is set by hand, as the extractor helper in
            // DBExtractorImplTest does for its client.
            extractor.dbClient.setFlashbackColumnAliasMap(extractor.populateFlashbackVersionsColumnAliasMap(null));

            ExtractDataStore eds = new ExtractDataStore(ds);
            List<String> rows = new ArrayList<>();
            try (ExtractQueryResult result = extractor.queryData(eds)) {
                ResultSet rs = result.getResultSet();
                while (rs.next()) {
                    // Each row is read as account, date, characteristic column name and value.
                    rows.add(rs.getString(1) + "|" + rs.getDate(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
                }
            }
            rows.sort(null);
            // CMCOLOR's value RED comes back as its description Red colour, and CMNOTE's as the ad
            // hoc text hello; A2's OTHER row is absent.
            assertEquals(List.of("A1|2024-01-01|CMCOLOR|Red colour", "A1|2024-01-01|CMNOTE|hello"), rows);
            // The column order is ACCT_ID, then EFFDT, then the name and value columns, even
            // though EFFDT is not one of the data store's columns.
            assertEquals(List.of("ACCT_ID", "EFFDT", "COLUMN_NAME", "COLUMN_VALUE"), eds.getColumnOrder());
        }
    }

    /** The GBU metadata tables, in the shape the listing, column and link queries read. */
    static GBUDBExtractorImpl metadataExtractor(ConfigurableApplicationContext ctx, Connection conn) throws Exception {
        // The maintenance object ACCOUNT owns three tables: CI_ACCT_K ends in _K, while CI_BANK
        // ends in K without an underscore.
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE CI_MD_MO (MAINT_OBJ_CD VARCHAR2(30), OWNER_FLG VARCHAR2(4))");
            st.execute("INSERT INTO CI_MD_MO VALUES ('ACCOUNT', 'C1')");
            st.execute("CREATE TABLE CI_MD_MO_TBL (MAINT_OBJ_CD VARCHAR2(30), TBL_NAME VARCHAR2(30))");
            st.execute("INSERT INTO CI_MD_MO_TBL VALUES ('ACCOUNT', 'CI_ACCT'), ('ACCOUNT', 'CI_ACCT_K'), ('ACCOUNT', 'CI_BANK')");
            st.execute("CREATE TABLE CI_MD_TBL (TBL_NAME VARCHAR2(30), TBL_TYPE_FLG VARCHAR2(4), OWNER_FLG VARCHAR2(4), CHAR_ENTITY_FLG VARCHAR2(4))");
            st.execute("INSERT INTO CI_MD_TBL VALUES ('CI_ACCT', 'TBL', 'C1', NULL), ('CI_ACCT_K', 'TBL', 'C1', NULL), ('CI_BANK', 'TBL', 'C1', NULL)");
            st.execute("CREATE TABLE CI_MD_TBL_L (TBL_NAME VARCHAR2(30), LANGUAGE_CD VARCHAR2(3), DESCR VARCHAR2(60))");
            st.execute("INSERT INTO CI_MD_TBL_L VALUES ('CI_ACCT', 'ENG', 'Account'), ('CI_ACCT_K', 'ENG', 'Account key'), ('CI_BANK', 'ENG', 'Bank')");
            st.execute("CREATE TABLE CI_MD_TBL_FLD (TBL_NAME VARCHAR2(30), FLD_NAME VARCHAR2(30), NULLABLE_SW VARCHAR2(1))");
            st.execute("INSERT INTO CI_MD_TBL_FLD VALUES ('CI_ACCT', 'ACCT_ID', 'N'), ('CI_ACCT', 'BANK_CD', 'Y'), ('CI_ACCT_K', 'ACCT_ID', 'N'), ('CI_BANK', 'BANK_CD', 'N')");
            st.execute("CREATE TABLE CI_MD_TBL_FLD_L (TBL_NAME VARCHAR2(30), FLD_NAME VARCHAR2(30), LANGUAGE_CD VARCHAR2(3), LABEL_LONG VARCHAR2(60))");
            // A field label row with a null label is copied for every table field; the field
            // labels themselves sit in CI_MD_FLD_L.
            st.execute("INSERT INTO CI_MD_TBL_FLD_L SELECT TBL_NAME, FLD_NAME, 'ENG', NULL FROM CI_MD_TBL_FLD");
            st.execute("CREATE TABLE CI_MD_FLD (FLD_NAME VARCHAR2(30), DATA_TYPE_FLG VARCHAR2(4), BASE_FLD_NAME VARCHAR2(30), FLD_PRECISION NUMBER, FLD_SCALE NUMBER)");
            st.execute("INSERT INTO CI_MD_FLD VALUES ('ACCT_ID', 'CHAR', NULL, 10, 0), ('BANK_CD', 'CHAR', NULL, 8, 0)");
            st.execute("CREATE TABLE CI_MD_FLD_L (FLD_NAME VARCHAR2(30), LANGUAGE_CD VARCHAR2(3), LABEL_LONG VARCHAR2(60))");
            st.execute("INSERT INTO CI_MD_FLD_L VALUES ('ACCT_ID', 'ENG', 'Account ID'), ('BANK_CD', 'ENG', 'Bank Code')");
            st.execute("CREATE TABLE CI_MD_CONST (CONST_ID VARCHAR2(30), TBL_NAME VARCHAR2(30), CONST_TYPE_FLG VARCHAR2(4), REF_CONST_ID VARCHAR2(30))");
            // A_PK keys CI_ACCT.ACCT_ID and B_PK keys CI_BANK.BANK_CD. A_B_FK on CI_ACCT.BANK_CD
            // refers to B_PK, which gives CI_ACCT.BANK_CD its link to CI_BANK.
            st.execute("INSERT INTO CI_MD_CONST VALUES ('A_PK', 'CI_ACCT', 'PK', NULL), ('B_PK', 'CI_BANK', 'PK', NULL), ('A_B_FK', 'CI_ACCT', 'FK', 'B_PK')");
            st.execute("CREATE TABLE CI_MD_CONST_FLD (CONST_ID VARCHAR2(30), FLD_NAME VARCHAR2(30), SEQ_NUM NUMBER)");
            st.execute("INSERT INTO CI_MD_CONST_FLD VALUES ('A_PK', 'ACCT_ID', 1), ('B_PK', 'BANK_CD', 1), ('A_B_FK', 'BANK_CD', 1)");
            // The characteristic tables are created empty, so queries that read them find no rows.
            st.execute("CREATE TABLE CI_CHAR_ENTITY (CHAR_ENTITY_FLG VARCHAR2(4), CHAR_TYPE_CD VARCHAR2(8))");
            st.execute("CREATE TABLE CI_CHAR_TYPE (CHAR_TYPE_CD VARCHAR2(8), CHAR_TYPE_FLG VARCHAR2(4))");
            st.execute("CREATE TABLE CI_CHAR_TYPE_L (CHAR_TYPE_CD VARCHAR2(8), LANGUAGE_CD VARCHAR2(3), DESCR VARCHAR2(60))");
        }
        return extractor(ctx, conn);
    }

    /** The application's GBU_DB extractor, reading the given connection. */
    static GBUDBExtractorImpl extractor(ConfigurableApplicationContext ctx, Connection conn) {
        // Takes the first Extractor bean whose source type is GBU_DB, failing if none is
        // registered; each call resets its properties and client.
        GBUDBExtractorImpl extractor = (GBUDBExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                .filter(e -> "GBU_DB".equals(e.getSourceType())).findFirst().orElseThrow();
        Properties props = new Properties();
        props.put("db.extract.query.retrylimit", "0");
        extractor.setProperties(props);
        // No flashback alias map is set here; the pivot test adds it after this call.
        DBClient client = new DBClient(props);
        client.setConnection(conn);
        extractor.setDBClient(client);
        return extractor;
    }

    @Test
    void tablesEndingInKWithoutUnderscoreAreListedWithTheirColumns() throws Exception {
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(DBApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:gbu_k;MODE=Oracle")) {
            GBUDBExtractorImpl extractor = metadataExtractor(ctx, conn);
            List<String> stores = new ArrayList<>();
            // The names are sorted before comparing, so listing order does not matter.
            extractor.extractDataStores().forEachRemaining(d -> stores.add(d.getName()));
            stores.sort(null);
            // CI_ACCT_K is expected to be left out, while CI_BANK, which ends in K without an
            // underscore, is kept.
            assertEquals(List.of("CI_ACCT", "CI_BANK"), stores);
            Map<String, String> columns = new TreeMap<>();
            // Each column maps to its primary-key flag followed by the tables it links to, if any.
            extractor.extractDataStoreColumns().forEachRemaining(m -> m.getColumns().forEach(c -> columns.put(m.getName() + "." + c.getName(),
                    c.isIsPrimaryKey() + (c.getTableLink() == null ? "" : c.getTableLink().stream().map(TableLink::getFktable_name).toList().toString()))));
            // Only CI_ACCT.BANK_CD links, to CI_BANK, and no CI_ACCT_K column appears.
            assertEquals(Map.of("CI_ACCT.ACCT_ID", "true", "CI_ACCT.BANK_CD", "false[CI_BANK]", "CI_BANK.BANK_CD", "true"), columns);
        }
    }

    @Test
    void aFailingColumnLinksQueryFailsTheColumnExtract() throws Exception {
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(DBApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:gbu_links;MODE=Oracle")) {
            GBUDBExtractorImpl extractor = metadataExtractor(ctx, conn);
            try (Statement st = conn.createStatement()) {
                // Only the links query reads REF_CONST_ID: it fails, the column queries run.
                st.execute("ALTER TABLE CI_MD_CONST DROP COLUMN REF_CONST_ID");
            }
            // The exception is expected from the extractDataStoreColumns call itself, before any
            // iteration.
            assertThrows(ExtractException.class, extractor::extractDataStoreColumns);
        }
    }
}
