/*
 * Checks the PSFT extractor bean on an in-memory H2 database in Oracle mode. The database holds a
 * PSRECDEFN table that maps record names to physical tables, plus two such tables with a few rows.
 * The context, connection and extractor are created once and shared by all tests: the extractor
 * gets a DBClient holding that connection and a retry-limit property of zero. Tests build record
 * requests with record() and compare sorted NAME values. They also compare the offering, name and
 * label of the data stores listed for an offering.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.Offering;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * PSFT rules on H2 in Oracle mode: records map to their physical tables.
 */
class PSFTExtractorImplTest {
    /**
     * Static and shared: set up once in start and closed in stop, so all tests work on the same
     * rows.
     */
    static ConfigurableApplicationContext ctx;
    static Connection conn;
    static PSFTExtractorImpl extractor;

    @BeforeAll
    static void start() throws Exception {
        ctx = new SpringApplicationBuilder(PSFTApplication.class).web(WebApplicationType.NONE).run();
        conn = DriverManager.getConnection("jdbc:h2:mem:psft;MODE=Oracle");
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE PSRECDEFN (RECNAME VARCHAR2(15), SQLTABLENAME VARCHAR2(18), RECTYPE NUMBER, OBJECTOWNERID VARCHAR2(4), DESCRLONG VARCHAR2(100))");
            // JOB's SQLTABLENAME is a single blank and NAMES names its table directly. OTHER
            // belongs to owner XYZ and has no physical table.
            st.execute("INSERT INTO PSRECDEFN VALUES ('JOB', ' ', 0, 'HCR', 'Job data'), ('NAMES', 'PS_NAMES_TBL', 1, 'HCR', NULL), ('OTHER', ' ', 0, 'XYZ', 'Other')");
            st.execute("CREATE TABLE PS_JOB (EMPLID NUMBER, NAME VARCHAR2(10))");
            st.execute("INSERT INTO PS_JOB VALUES (10, 'a'), (20, 'b'), (30, 'c')");
            st.execute("CREATE TABLE PS_NAMES_TBL (EMPLID NUMBER, NAME VARCHAR2(10))");
            st.execute("INSERT INTO PS_NAMES_TBL VALUES (7, 'n')");
        }
        extractor = (PSFTExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                .filter(e -> "PSFT".equals(e.getSourceType())).findFirst().orElseThrow();
        Properties props = new Properties();
        // Passed to both the extractor and the client below.
        props.put("db.extract.query.retrylimit", "0");
        extractor.setProperties(props);
        DBClient client = new DBClient(props);
        client.setConnection(conn);
        extractor.setDBClient(client);
    }

    @AfterAll
    static void stop() throws Exception {
        // The connection is closed before the context; H2 drops the in-memory database once its
        // last connection closes.
        conn.close();
        ctx.close();
    }

    /**
     * The record's physical table is not given here, only its name and the two columns both tables
     * share, with EMPLID as key.
     */
    static ExtractDataStore record(String name) {
        DataStore ds = new DataStore();
        ds.setName(name);
        List<DataStoreColumn> cols = new ArrayList<>();
        for (String c : new String[] {"EMPLID", "NAME"}) {
            DataStoreColumn col = new DataStoreColumn();
            col.setName(c);
            col.setDataType(c.equals("NAME") ? "VARCHAR2" : "NUMBER");
            col.setIsPopulate(true);
            col.setIsPrimaryKey(c.equals("EMPLID"));
            cols.add(col);
        }
        ds.setColumns(cols);
        return new ExtractDataStore(ds);
    }

    static List<String> names(ExtractQueryResult result) throws Exception {
        List<String> values = new ArrayList<>();
        // try (result) closes the passed result at the end, since the parameter is effectively
        // final.
        try (result) {
            ResultSet rs = result.getResultSet();
            while (rs.next()) {
                values.add(rs.getString("NAME"));
            }
        }
        // Values are sorted because the query has no guaranteed row order.
        values.sort(null);
        return values;
    }

    @Test
    void recordReadsItsTableWholeAndByChunks() throws Exception {
        // A blank SQLTABLENAME is PS_<record>; a set one is used as given.
        assertEquals(List.of("a", "b", "c"), names(extractor.queryData(record("JOB"))));
        assertEquals(List.of("n"), names(extractor.queryData(record("NAMES"))));

        // The start asks for the bounds before any chunk.
        ExtractDataStore job = record("JOB");
        // EMPLID runs from 10 to 30 in PS_JOB.
        assertArrayEquals(new long[] {10, 30}, extractor.getMinMaxNumber(job, "EMPLID"));
        // Rows 10 and 20 both come back while 30 does not, so both bounds are included.
        assertEquals(List.of("a", "b"), names(extractor.queryChunkByPkSeq(job, "EMPLID", 10, 20)));
    }

    @Test
    void dataStoresByOffering() {
        Offering hcr = new Offering();
        hcr.setName("HCR");
        List<String> found = new ArrayList<>();
        // OTHER is left out because its owner is XYZ. NAMES has a null DESCRLONG, so its label
        // falls back to the record name. The list is expected in the order JOB, NAMES.
        extractor.extractDataStoresByOfferings(Set.of(hcr)).forEachRemaining(
                d -> found.add(d.getOfferingId() + ":" + d.getName() + ":" + d.getLabel()));
        assertEquals(List.of("HCR:JOB:Job data", "HCR:NAMES:NAMES"), found);
    }
}
