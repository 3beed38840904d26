/*
 * Exercises the ORACLE_DB extractor against private in-memory H2 databases in Oracle mode. One
 * Spring context supplies the extractor bean; it is started before any test and closed after all
 * of them. setUp then creates a fresh SALES_ORDERS database and wires that bean to it through a
 * DBClient, so the context must exist before setUp runs. Tests either check the SQL the DBClient
 * builds for a data store set on it, or run queryData and compare the sorted first column of the
 * rows. Dictionary and metadata views are created as plain H2 tables or views, and the last test
 * drives a whole TEST_CONNECTION job against a port nothing listens on.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * ORACLE_DB rules on H2 in Oracle mode, handed to the extractor through DBClient.setConnection.
 */
@ExtendWith(OutputCaptureExtension.class)
public class DBExtractorImplTest {
    /**
     * Shared by every test in the class; each test reconfigures the extractor bean taken from it,
     * giving it new properties and a new client through extractor(...).
     */
    static ConfigurableApplicationContext ctx;
    /**
     * Each test's own H2 connection; its in-memory database lives only while this connection is
     * open, and tearDown closes it.
     */
    Connection conn;
    /**
     * Set in setUp; logicalDataStoreChunkClosesItsStatements replaces it with one built on a
     * recording client.
     */
    DBExtractorImpl extractor;

    @BeforeAll
    static void startContext() {
        // No web server is started; run returns once the context and its Extractor beans are
        // ready.
        ctx = new SpringApplicationBuilder(DBApplication.class).web(WebApplicationType.NONE).run();
    }

    @AfterAll
    static void stopContext() {
        ctx.close();
    }

    /** The extractor bean the program picks by source type, on an H2 connection. */
    static DBExtractorImpl extractor(ConfigurableApplicationContext ctx, String sourceType, Connection conn, DBClient client) {
        // Takes the first Extractor bean whose source type equals the argument, and fails at once
        // with NoSuchElementException if none does; the cast assumes that bean is a
        // DBExtractorImpl.
        DBExtractorImpl ext = (DBExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                .filter(e -> sourceType.equals(e.getSourceType())).findFirst().orElseThrow();
        // A new Properties object is built on every call and handed to the extractor and, when no
        // client is passed, to the new DBClient as well.
        Properties props = new Properties();
        props.put("db.extract.query.retrylimit", "0");
        // dictionaryColumnsKeysAndLinksMatchTheOwner expects only rows with OWNER 'APP', the
        // upper-case form of this user name, to shape its result.
        props.put("USERNAME", "app");
        ext.setProperties(props);
        // A caller-supplied client, such as a subclass that records queries, is kept; otherwise a
        // plain DBClient reads the same properties.
        if (client == null) {
            client = new DBClient(props);
        }
        // Every query the client runs goes to the given H2 connection.
        client.setConnection(conn);
        // The alias map comes from the extractor, built with a null argument, and is set before
        // the client is handed over; the GBU pivot test sets the same map by hand.
        client.setFlashbackColumnAliasMap(ext.populateFlashbackVersionsColumnAliasMap(null));
        // The client is wired last, so the extractor receives it with its connection and alias map
        // already in place.
        ext.setDBClient(client);
        return ext;
    }

    /**
     * The random UUID gives each call its own in-memory database, so tables from one test never
     * reach another. The DDL runs in order on one statement, which is closed afterwards, while the
     * returned connection stays open for the caller to close.
     */
    static Connection h2(String mode, String... ddl) throws Exception {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=" + mode);
        try (Statement st = c.createStatement()) {
            for (String sql : ddl) {
                st.execute(sql);
            }
        }
        return c;
    }

    /**
     * Every helper column is marked for population; the type may be null, as it is for the
     * flashback pseudo-columns.
     */
    static DataStoreColumn col(String name, String type) {
        DataStoreColumn c = new DataStoreColumn();
        c.setName(name);
        c.setDataType(type);
        c.setIsPopulate(true);
        return c;
    }

    /**
     * try-with-resources closes the result even when reading fails. The values are sorted as
     * strings so the assertions do not depend on row order; with IDs 1 to 3, string order equals
     * numeric order.
     */
    static List<String> firstColumn(ExtractQueryResult result) throws Exception {
        List<String> values = new ArrayList<>();
        try (result) {
            ResultSet rs = result.getResultSet();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        values.sort(null);
        return values;
    }

    @BeforeEach
    void setUp() throws Exception {
        // Three orders: ID 1 created and updated 2024-01-01; ID 2 created 2024-03-01 but updated
        // 2024-08-02; ID 3 created and updated 2024-09-01. ORA_ROWSCN is an ordinary column
        // holding each row's update day as yyyymmdd, the same form scn() returns. The
        // TIMESTAMP_TO_SCN alias lets SQL call the public static scn method of this class.
        conn = h2("Oracle",
                "CREATE TABLE SALES_ORDERS (ID NUMBER PRIMARY KEY, AMOUNT NUMBER, CREATED DATE, LAST_UPDATE_DATE DATE, ORA_ROWSCN NUMBER)",
                "INSERT INTO SALES_ORDERS VALUES (1, 1, DATE '2024-01-01', DATE '2024-01-01', 20240101),"
                        + " (2, 5, DATE '2024-03-01', DATE '2024-08-02', 20240802), (3, 9, DATE '2024-09-01', DATE '2024-09-01', 20240901)",
                "CREATE ALIAS TIMESTAMP_TO_SCN FOR \"" + getClass().getName() + ".scn\"");
        // The ORACLE_DB bean is rewired to this test's connection with no custom client.
        extractor = extractor(ctx, "ORACLE_DB", conn, null);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closing the only connection drops the in-memory database.
        conn.close();
    }

    /** Stands in for Oracle's timestamp_to_scn on H2: the SCN of a day is its yyyymmdd. */
    public static long scn(Timestamp ts) {
        LocalDateTime t = ts.toLocalDateTime();
        // Example: 2024-08-01 gives 2024*10000 + 8*100 + 1 = 20240801, the ora_rowscn bound that
        // rowScnIncrementalWithUserFilterRuns expects; yyyymmdd values sort in date order.
        return t.getYear() * 10000L + t.getMonthValue() * 100L + t.getDayOfMonth();
    }

    /** ID, AMOUNT, CREATED as creation date, LAST_UPDATE_DATE as last-update date when asked. */
    DataStore orders(String name, boolean withLud) {
        DataStoreColumn created = col("CREATED", "DATE");
        created.setIsCreationDate(true);
        DataStoreColumn lud = col("LAST_UPDATE_DATE", "DATE");
        // With withLud false the data store has no last-update column, which is how the ROWSCN and
        // flashback tests use it.
        lud.setIsLastUpdateDate(withLud);
        DataStoreColumn id = col("ID", "NUMBER");
        // ID is the only primary key, the column the chunk tests split on.
        id.setIsPrimaryKey(true);
        DataStore ds = new DataStore();
        ds.setName(name);
        // The list is mutable so that flashbackQueriesAndDeletedRowDataStores can append its two
        // versions columns.
        ds.setColumns(new ArrayList<>(Arrays.asList(id, col("AMOUNT", "NUMBER"), created, lud)));
        return ds;
    }

    List<String> extract(DataStore ds) throws Exception {
        // Each call wraps the data store in a new ExtractDataStore, and the rows come back as
        // sorted IDs.
        return firstColumn(extractor.queryData(new ExtractDataStore(ds)));
    }

    @Test
    void fullIncrementalInitialDateUserFilterAndOwnQuery() throws Exception {
        // With no dates, filters or query, every row is returned.
        assertEquals(List.of("1", "2", "3"), extract(orders("SALES_ORDERS", true)));

        DataStore incr = orders("SALES_ORDERS", true);
        // The incremental run expects rows updated on or after 2024-08-01: ID 2 (2024-08-02) and
        // ID 3 (2024-09-01), but not ID 1.
        incr.setLastExtractDate("2024-08-01T00:00:00.000");
        assertEquals(List.of("2", "3"), extract(incr));

        DataStore initial = orders("SALES_ORDERS", true);
        // The initial date is expected to apply to CREATED: ID 2 was updated 2024-08-02 but
        // created 2024-03-01, so it is left out and only ID 3 remains.
        initial.setInitialExtractDate("2024-06-01T00:00:00.000");
        assertEquals(List.of("3"), extract(initial));

        DataStore filtered = orders("SALES_ORDERS", true);
        filtered.setLastExtractDate("2024-08-01T00:00:00.000");
        // __DATASTORE__ names the data store's table in the filter; of the incremental IDs 2 and
        // 3, ID 3 has AMOUNT 9 and fails AMOUNT < 9, leaving ID 2.
        filtered.setFilters("__DATASTORE__.AMOUNT < 9");
        assertEquals(List.of("2"), extract(filtered));

        DataStore own = orders("SALES_ORDERS", true);
        // The data store's own query replaces the generated one, so only its WHERE clause decides
        // the rows, giving ID 3.
        own.setQuery("SELECT ID FROM SALES_ORDERS WHERE AMOUNT = 9");
        assertEquals(List.of("3"), extract(own));
    }

    @Test
    void rowScnIncrementalWithUserFilterRuns() throws Exception {
        DataStore ds = orders("SALES_ORDERS", false);
        ds.setIsRowScnIncremental(true);
        ds.setLastExtractDate("2024-08-01T00:00:00.000");
        ds.setFilters("__DATASTORE__.AMOUNT < 9");
        ExtractDataStore eds = new ExtractDataStore(ds);
        extractor.dbClient.setDataStore(eds);
        // The data store must be set on the client before the query is built. The expected bound
        // 20240801 is scn() of the last extract date, __DATASTORE__ becomes the alias t, and the
        // filter follows in parentheses after an AND.
        String sql = extractor.dbClient.createRowScnIncrQuery();
        assertTrue(sql.endsWith(" FROM SALES_ORDERS t WHERE ora_rowscn>= 20240801 AND (t.AMOUNT < 9)"), sql);
        // Running the query returns ID 2 only: ID 1 has ORA_ROWSCN 20240101, below the bound, and
        // ID 3 has AMOUNT 9.
        assertEquals(List.of("2"), firstColumn(extractor.queryData(eds)));
    }

    @Test
    void flashbackQueriesAndDeletedRowDataStores() throws Exception {
        DataStore fb = orders("SALES_ORDERS", false);
        // The two versions pseudo-columns are appended, with no data type, after the four table
        // columns.
        fb.getColumns().add(col("VERSIONS_STARTSCN", null));
        fb.getColumns().add(col("VERSIONS_OPERATION", null));
        fb.setIsFlashbackIncremental(true);
        fb.setLastExtractDate("2024-08-01T00:00:00.000");
        fb.setFilters("__DATASTORE__.AMOUNT > 1");
        extractor.dbClient.setDataStore(new ExtractDataStore(fb));
        // This SQL is only built and compared, never run, and the comparison is exact, so its
        // double spaces matter. Unlike the ROWSCN query, the date stays inside
        // timestamp_to_scn(TO_TIMESTAMP(...)), and the filter follows as AND (t.AMOUNT > 1).
        assertEquals("SELECT /* Scheduled OAX query for DB */ t.\"ID\",t.\"AMOUNT\",t.\"CREATED\",t.\"LAST_UPDATE_DATE\",t.\"VERSIONS_STARTSCN\",t.\"VERSIONS_OPERATION\""
                + " FROM SALES_ORDERS VERSIONS BETWEEN SCN MINVALUE AND MAXVALUE  t WHERE VERSIONS_STARTSCN IS NOT NULL AND VERSIONS_STARTSCN  >= "
                + "timestamp_to_scn(TO_TIMESTAMP('2024-08-01 00:00:00', 'yyyy-mm-dd hh24:mi:ss')) AND (t.AMOUNT > 1)",
                extractor.dbClient.createFlashBackIncrQuery());

        // With the name DELETE_SALES_ORDERS and no filter, the expected SQL still reads the
        // SALES_ORDERS table and ends by keeping only rows with VERSIONS_OPERATION = 'D', trailing
        // space included.
        fb.setName("DELETE_SALES_ORDERS");
        fb.setFilters(null);
        extractor.dbClient.setDataStore(new ExtractDataStore(fb));
        assertTrue(extractor.dbClient.createFlashBackIncrQuery().endsWith(" FROM SALES_ORDERS VERSIONS BETWEEN SCN MINVALUE AND MAXVALUE  t WHERE "
                + "VERSIONS_STARTSCN IS NOT NULL AND VERSIONS_STARTSCN  >= timestamp_to_scn(TO_TIMESTAMP('2024-08-01 00:00:00', "
                + "'yyyy-mm-dd hh24:mi:ss')) AND VERSIONS_OPERATION = 'D' "));

        // The first run of a deleted-row data store reads the base table's shape and no row.
        fb.setLastExtractDate(null);
        ExtractDataStore full = new ExtractDataStore(fb);
        try (ExtractQueryResult result = extractor.queryData(full)) {
            assertFalse(result.getResultSet().next());
            // Four columns come back, as many as the data store's columns found in SALES_ORDERS,
            // and the two versions columns are reported as missing.
            assertEquals(4, result.getResultSet().getMetaData().getColumnCount());
            assertEquals(Set.of("VERSIONS_STARTSCN", "VERSIONS_OPERATION"), result.getMissingColumns());
        }
    }

    @Test
    void chunkByKeyAndByDate() throws Exception {
        ExtractDataStore eds = new ExtractDataStore(orders("SALES_ORDERS", true));
        // Both strategy checks hold for a data store that has a primary key and a last-update
        // date.
        assertTrue(extractor.shouldPkChunkExtract("ORACLE_DB", "PkSeqIncr", eds));
        assertTrue(extractor.shouldDateChunkExtract("ORACLE_DB", "DateSeqIncr", eds));
        // The bounds are the lowest and highest ID, 1 and 3.
        long[] bounds = extractor.getMinMaxNumber(eds, "ID");
        assertEquals(1, bounds[0]);
        assertEquals(3, bounds[1]);
        // The chunk includes both ends, so 1 to 2 gives IDs 1 and 2.
        assertEquals(List.of("1", "2"), firstColumn(extractor.queryChunkByPkSeq(eds, "ID", 1, 2)));

        Timestamp[] dates = extractor.getMinMaxDate(eds);
        // The dates span 2024-01-01 to 2024-09-01, the earliest and latest days in the table's
        // date columns.
        assertEquals(Timestamp.valueOf("2024-01-01 00:00:00"), dates[0]);
        assertEquals(Timestamp.valueOf("2024-09-01 00:00:00"), dates[1]);
        // The lower bound is expected to be inclusive and the upper one exclusive: 2024-02-01 up
        // to 2024-09-01 gives ID 2 and leaves out ID 3, which is dated exactly 2024-09-01. A null
        // upper bound leaves the range open, so starting from 2024-09-01 gives ID 3.
        assertEquals(List.of("2"), firstColumn(extractor.queryChunkByDateRange(eds, "2024-02-01 00:00:00", "2024-09-01 00:00:00")));
        assertEquals(List.of("3"), firstColumn(extractor.queryChunkByDateRange(eds, "2024-09-01 00:00:00", null)));

        // With SCHEMA_PREFIX the bounds read the owner's table, as the chunks do.
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA APP");
            // APP_ORDERS exists only in schema APP, so the following calls succeed only if the
            // extractor qualifies the table name with the prefix.
            st.execute("CREATE TABLE APP.APP_ORDERS AS SELECT * FROM SALES_ORDERS");
        }
        // The property goes straight into the extractor's properties after the extractor was set
        // up.
        extractor.properties.put("SCHEMA_PREFIX", "APP");
        ExtractDataStore owned = new ExtractDataStore(orders("APP_ORDERS", true));
        assertEquals(3, extractor.getMinMaxNumber(owned, "ID")[1]);
        assertEquals(Timestamp.valueOf("2024-09-01 00:00:00"), extractor.getMinMaxDate(owned)[1]);
        // A chunk from 3 to 3 holds the single ID 3.
        assertEquals(List.of("3"), firstColumn(extractor.queryChunkByPkSeq(owned, "ID", 3, 3)));
    }

    @Test
    void dataStoresAndColumnsFromFawMetadataTables() throws Exception {
        try (Statement st = conn.createStatement()) {
            // USER_TABLES is built over the tables in the PUBLIC schema, which include
            // SALES_ORDERS and FAW_METADATA_TABLES.
            st.execute("CREATE VIEW USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
            st.execute("CREATE TABLE FAW_METADATA_TABLES (TABLE_NAME VARCHAR2(128), TABLE_LABEL VARCHAR2(128), COLUMN_NAME VARCHAR2(128),"
                    + " COLUMN_LABEL VARCHAR2(128), DATA_TYPE VARCHAR2(30), WIDTH NUMBER, PRECISION NUMBER, SCALE NUMBER,"
                    + " IS_LAST_UPDATE_DATE VARCHAR2(1), IS_PRIMARY_KEY VARCHAR2(1), KEY_SEQUENCE NUMBER)");
            // Flags are the strings '0' and '1', and ID alone is a key, with sequence 1. The names
            // AMT$X and TIMESTAMP(6) check how column names and types are rewritten.
            st.execute("INSERT INTO FAW_METADATA_TABLES VALUES ('SALES_ORDERS', 'Orders', 'ID', 'Id', 'NUMBER', 22, 10, 0, '0', '1', 1),"
                    + " ('SALES_ORDERS', 'Orders', 'CHANGED', 'Changed', 'TIMESTAMP(6)', 11, 6, 0, '1', '0', NULL),"
                    + " ('SALES_ORDERS', 'Orders', 'AMT$X', 'Amount', 'NUMBER', 22, 12, 2, '0', '0', NULL)");
        }
        Iterator<DataStoreInfo> infos = extractor.extractDataStores();
        DataStoreInfo info = infos.next();
        assertEquals("SALES_ORDERS", info.getName());
        assertEquals("Orders", info.getLabel());
        // Exactly one data store is expected: SALES_ORDERS, the only table named in
        // FAW_METADATA_TABLES.
        assertFalse(infos.hasNext());

        Iterator<DataStoreMeta> metas = extractor.extractDataStoreColumns();
        DataStoreMeta meta = metas.next();
        assertFalse(metas.hasNext());
        assertEquals("SALES_ORDERS", meta.getName());
        // The column is looked up as AMT_X, with $ turned into _, and the name as stored comes
        // back as its alias.
        DataStoreColumnMeta amount = meta.getDataStoreColumnMetaByName("AMT_X");
        assertEquals("AMT$X", amount.getAlias());
        DataStoreColumnMeta changed = meta.getDataStoreColumnMetaByName("CHANGED");
        // The precision suffix of TIMESTAMP(6) is expected to be dropped, and the '1' flag to be
        // read as true.
        assertEquals("TIMESTAMP", changed.getDataType());
        assertTrue(changed.isIsLastUpdateDate());
        DataStoreColumnMeta id = meta.getDataStoreColumnMetaByName("ID");
        assertTrue(id.isIsPrimaryKey());
        // The key sequence comes back as the string "1".
        assertEquals("1", id.getKeySequence());
    }

    @Test
    void dictionaryColumnsKeysAndLinksMatchTheOwner() throws Exception {
        // Dictionary views as tables: another owner has constraints of the same names on other columns.
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE VIEW USER_TABLES AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
            st.execute("CREATE TABLE ALL_TAB_COLUMNS (OWNER VARCHAR2(30), TABLE_NAME VARCHAR2(30), COLUMN_NAME VARCHAR2(30), DATA_TYPE VARCHAR2(30),"
                    + " DATA_LENGTH NUMBER, DATA_PRECISION NUMBER, DATA_SCALE NUMBER)");
            st.execute("CREATE TABLE ALL_COL_COMMENTS (OWNER VARCHAR2(30), TABLE_NAME VARCHAR2(30), COLUMN_NAME VARCHAR2(30), COMMENTS VARCHAR2(30))");
            st.execute("CREATE TABLE ALL_CONSTRAINTS (OWNER VARCHAR2(30), CONSTRAINT_NAME VARCHAR2(30), CONSTRAINT_TYPE VARCHAR2(1),"
                    + " TABLE_NAME VARCHAR2(30), R_CONSTRAINT_NAME VARCHAR2(30))");
            st.execute("CREATE TABLE ALL_CONS_COLUMNS (OWNER VARCHAR2(30), CONSTRAINT_NAME VARCHAR2(30), TABLE_NAME VARCHAR2(30), COLUMN_NAME VARCHAR2(30), POSITION NUMBER)");
            st.execute("CREATE TABLE ALL_SYNONYMS (OWNER VARCHAR2(30), SYNONYM_NAME VARCHAR2(30), TABLE_OWNER VARCHAR2(30), TABLE_NAME VARCHAR2(30))");
            st.execute("INSERT INTO ALL_TAB_COLUMNS VALUES ('APP', 'ORDERS', 'ID', 'NUMBER', 22, 10, 0), ('APP', 'ORDERS', 'CUST_ID', 'NUMBER', 22, 10, 0)");
            // In APP, ORDERS_PK covers ID, and ORDERS_FK links CUST_ID to CUSTOMERS_PK, which
            // covers CUSTOMERS.ID. The OTHER rows reuse both constraint names on the swapped
            // columns, so matching by constraint name without the owner would make CUST_ID a key
            // and give ID a link.
            st.execute("INSERT INTO ALL_CONSTRAINTS VALUES ('APP', 'ORDERS_PK', 'P', 'ORDERS', NULL), ('APP', 'ORDERS_FK', 'R', 'ORDERS', 'CUSTOMERS_PK')");
            st.execute("INSERT INTO ALL_CONS_COLUMNS VALUES ('APP', 'ORDERS_PK', 'ORDERS', 'ID', 1), ('APP', 'ORDERS_FK', 'ORDERS', 'CUST_ID', 1),"
                    + " ('APP', 'CUSTOMERS_PK', 'CUSTOMERS', 'ID', 1), ('OTHER', 'ORDERS_PK', 'ORDERS', 'CUST_ID', 1), ('OTHER', 'ORDERS_FK', 'ORDERS', 'ID', 1)");
            // The synonym ORDERS_SYN points at APP.ORDERS and is expected as a second data store
            // with the same columns.
            st.execute("INSERT INTO ALL_SYNONYMS VALUES ('APP', 'ORDERS_SYN', 'APP', 'ORDERS')");
        }
        List<String> names = new ArrayList<>();
        // Every data store, whether table or synonym, must show the same keys and links.
        for (Iterator<DataStoreMeta> metas = extractor.extractDataStoreColumns(); metas.hasNext(); ) {
            DataStoreMeta meta = metas.next();
            names.add(meta.getName());
            DataStoreColumnMeta id = meta.getDataStoreColumnMetaByName("ID");
            DataStoreColumnMeta custId = meta.getDataStoreColumnMetaByName("CUST_ID");
            assertTrue(id.isIsPrimaryKey());
            assertEquals("1", id.getKeySequence());
            assertFalse(custId.isIsPrimaryKey(), meta.getName() + ".CUST_ID is no key of APP");
            assertNull(id.getTableLink(), meta.getName() + ".ID has no link in APP");
            assertEquals(1, custId.getTableLink().size());
            assertEquals("CUSTOMERS.ID", custId.getTableLink().get(0).getFktable_name() + "." + custId.getTableLink().get(0).getFkcolumn_name());
        }
        // The order is checked as the extractor returns it, without sorting.
        assertEquals(List.of("ORDERS", "ORDERS_SYN"), names);
    }

    @Test
    void logicalDataStoreChunkClosesItsStatements() throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE FDI_LOGICAL_QUERIES (LOGICAL_DATASTORE_NAME VARCHAR2(30), SOURCE_TABLE_NAME VARCHAR2(30), QUERY VARCHAR2(200), INCREMENTAL VARCHAR2(1))");
            // The stored query for ORD_LOGICAL over SALES_ORDERS carries placeholders for the
            // select and for the key range; the chunk from 2 to 3 is expected to return IDs 2 and
            // 3 through it.
            st.execute("INSERT INTO FDI_LOGICAL_QUERIES VALUES ('ORD_LOGICAL', 'SALES_ORDERS', '<initial-select-query-placeholder> WHERE t.ID BETWEEN <__fromnum__> AND <__tonum__>', '2')");
        }
        List<DBClient.QueryInfo> fetched = new ArrayList<>();
        Properties props = new Properties();
        props.put("db.extract.query.retrylimit", "0");
        // This subclass records each QueryInfo that passes through runPreparedStatementQuery, so
        // the test can check its statement later.
        DBClient client = new DBClient(props) {
            @Override
            public QueryInfo runPreparedStatementQuery(String premsg, PreparedStatement pstmt, String query) {
                QueryInfo queryInfo = super.runPreparedStatementQuery(premsg, pstmt, query);
                fetched.add(queryInfo);
                return queryInfo;
            }
        };
        // The extractor is rebuilt around the recording client.
        extractor = extractor(ctx, "ORACLE_DB", conn, client);
        ExtractDataStore eds = new ExtractDataStore(orders("ORD_LOGICAL", true));
        // No ORD_LOGICAL table exists, so the rows can only come through the stored logical query.
        eds.setLogicalDataStore(true);
        ExtractQueryResult chunk = extractor.queryChunkByPkSeq(eds, "ID", 2, 3);
        // The statement is taken before firstColumn closes the result, so its state can still be
        // checked afterwards.
        Statement chunkStatement = chunk.getResultSet().getStatement();
        assertEquals(List.of("2", "3"), firstColumn(chunk));
        // Exactly one prepared-statement query, the template fetch, passes through the recording
        // method; by this point both its statement and the chunk's must be closed.
        assertEquals(1, fetched.size());
        assertTrue(fetched.get(0).stmt.isClosed(), "the template fetch left its statement open");
        assertTrue(chunkStatement.isClosed(), "the closed chunk left its statement open");
    }

    @Test
    void testConnectionToClosedPortFails(@TempDir Path dir, CapturedOutput output) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes at once, so nothing listens
        // there when the job connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path job = dir.resolve("job.json");
        // The job points both the database URL and the object store URL at the closed port.
        // Backslashes in the temp path become slashes so the JSON string holds no escape
        // sequences.
        Files.writeString(job, """
                {"tenantId": "t1", "jobDataDefinition": {"jobId": 1, "requestId": "oracle-test-connection", "jobType": "TEST_CONNECTION",
                  "jobConfig": {"EXTRACT_DIR": "%s"},
                  "sourceConfig": {"SOURCE_TYPE": "ORACLE_DB", "URL": "jdbc:oracle:thin:@//127.0.0.1:%d/FREEPDB1", "SCHEMA_PREFIX": "APP"},
                  "secureContent": {"USERNAME": "app", "PASSWORD": "secret"},
                  "targetConfig": {"OCI_OBJSTORE_PAR_URL": "http://127.0.0.1:%d/p/t/n/ns/b/bucket/o/"}}}
                """.formatted(dir.toString().replace("\\", "/"), port, port));
        // runJob is expected to return 1 for the failed job and to print ERROR status lines for
        // the data store, with subStatus NotReachable, and for the job.
        assertEquals(1, ctx.getBean(ExtractJobOrchestrator.class).runJob(job.toString()));
        assertTrue(output.getOut().contains("DATASTORE TEST_CONNECTION status=ERROR subStatus=NotReachable"), output.getOut());
        assertTrue(output.getOut().contains("JOB TEST_CONNECTION status=ERROR"));
    }
}
