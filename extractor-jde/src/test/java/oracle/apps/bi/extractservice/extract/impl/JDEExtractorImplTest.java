/*
 * Checks the JDE extractor bean from a non-web Spring context against an in-memory H2 database in
 * Oracle mode, where the dictionary views it reads are created as ordinary tables holding a few
 * rows. Each test opens its own named in-memory database and fills it. The static helper then
 * hands the extractor a DBClient holding that connection, together with a SCHEMA_NAMES property.
 * Each test drains the returned iterator into strings and compares whole lists, so both content
 * and order are checked.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.apps.bi.extractservice.extract.Extractor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * JDE data stores on H2 in Oracle mode, ALL_TABLES given as a table.
 */
class JDEExtractorImplTest {

    /**
     * The schema list carries leading and trailing blanks and a space after the comma, and TESTDTA
     * is in the table but not in the list. The expected result keeps only the two listed owners,
     * PRODCTL before PRODDTA. Each entry takes the owner as offering id, OWNER.TABLE as name and
     * the bare table name as label.
     */
    @Test
    void dataStoresOfTheSchemaNames() throws Exception {
        // An H2 in-memory database lives only while a connection to it is open, so jde_tables and
        // its rows exist exactly as long as this try block; both resources are closed when it
        // ends.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(JDEApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:jde_tables;MODE=Oracle")) {
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE ALL_TABLES (OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128))");
                st.execute("INSERT INTO ALL_TABLES VALUES ('PRODDTA', 'F0101'), ('PRODCTL', 'F0005'), ('TESTDTA', 'F0011')");
            }
            // The blanks in this schema list are part of what the test checks, since the expected
            // output still finds both owners.
            JDEExtractorImpl extractor = extractor(ctx, conn, " PRODDTA, PRODCTL ");

            List<String> found = new ArrayList<>();
            extractor.extractDataStores().forEachRemaining(d -> found.add(d.getOfferingId() + ":" + d.getName() + ":" + d.getLabel()));
            assertEquals(List.of("PRODCTL:PRODCTL.F0005:F0005", "PRODDTA:PRODDTA.F0101:F0101"), found);
        }
    }

    /**
     * Both schemas hold a table named F0101 with different comments and different key columns. The
     * expected lists show that comments and key positions are matched by owner as well as by
     * table. The expected lists also show three conversions: NCHAR comes back as VARCHAR2,
     * TIMESTAMP(6) as TIMESTAMP, and columns are listed by name (ABALKY, ABAN8, ABUPMT). A column
     * outside the key gets a null key sequence, and one without a comment gets a null label.
     */
    @Test
    void columnsOfSameNamedTablesInTwoSchemasAndTimestampTypes() throws Exception {
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(JDEApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:jde_columns;MODE=Oracle")) {
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE ALL_TAB_COLUMNS (OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128),"
                        + " DATA_TYPE VARCHAR2(128), DATA_LENGTH NUMBER, DATA_PRECISION NUMBER, DATA_SCALE NUMBER)");
                st.execute("INSERT INTO ALL_TAB_COLUMNS VALUES ('PRODDTA', 'F0101', 'ABAN8', 'NUMBER', 22, NULL, NULL),"
                        + " ('TESTDTA', 'F0101', 'ABAN8', 'NUMBER', 22, NULL, NULL), ('PRODDTA', 'F0101', 'ABALKY', 'NCHAR', 40, NULL, NULL),"
                        + " ('TESTDTA', 'F0101', 'ABALKY', 'NCHAR', 40, NULL, NULL), ('PRODDTA', 'F0101', 'ABUPMT', 'TIMESTAMP(6)', 11, NULL, 6)");
                st.execute("CREATE TABLE ALL_COL_COMMENTS (OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128), COMMENTS VARCHAR2(4000))");
                st.execute("INSERT INTO ALL_COL_COMMENTS VALUES ('PRODDTA', 'F0101', 'ABAN8', 'Address Number'), ('TESTDTA', 'F0101', 'ABAN8', 'Test Address Number')");
                st.execute("CREATE TABLE ALL_CONSTRAINTS (OWNER VARCHAR2(128), CONSTRAINT_NAME VARCHAR2(128), CONSTRAINT_TYPE VARCHAR2(1), TABLE_NAME VARCHAR2(128))");
                // The TESTDTA constraint and key-column rows are inserted before the PRODDTA ones.
                // So PRODDTA's expected key of ABAN8, rather than ABALKY, can only come from
                // matching on owner.
                st.execute("INSERT INTO ALL_CONSTRAINTS VALUES ('TESTDTA', 'F0101_PK', 'P', 'F0101'), ('PRODDTA', 'F0101_PK', 'P', 'F0101')");
                st.execute("CREATE TABLE ALL_CONS_COLUMNS (OWNER VARCHAR2(128), CONSTRAINT_NAME VARCHAR2(128), TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128), POSITION NUMBER)");
                st.execute("INSERT INTO ALL_CONS_COLUMNS VALUES ('TESTDTA', 'F0101_PK', 'F0101', 'ABALKY', 1), ('PRODDTA', 'F0101_PK', 'F0101', 'ABAN8', 1)");
            }
            // Both schemas are listed, so both F0101 tables are expected, PRODDTA's first.
            JDEExtractorImpl extractor = extractor(ctx, conn, "PRODDTA,TESTDTA");

            List<String> found = new ArrayList<>();
            extractor.extractDataStoreColumns().forEachRemaining(m -> found.add(m.getName() + m.getColumns().stream()
                    .map(c -> c.getName() + ":" + c.getDataType() + ":" + c.getKeySequence() + ":" + c.getLabel()).toList()));
            assertEquals(List.of("PRODDTA.F0101[ABALKY:VARCHAR2:null:null, ABAN8:NUMBER:1:Address Number, ABUPMT:TIMESTAMP:null:null]",
                    "TESTDTA.F0101[ABALKY:VARCHAR2:1:null, ABAN8:NUMBER:null:Test Address Number]"), found);
        }
    }

    /** The application's JDE extractor for the given schema names, reading the given connection. */
    static JDEExtractorImpl extractor(ConfigurableApplicationContext ctx, Connection conn, String schemaNames) {
        // getBeansOfType returns every Extractor bean in the context; the one reporting source
        // type JDE is taken, and orElseThrow fails the test if none is registered.
        JDEExtractorImpl extractor = (JDEExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                .filter(e -> "JDE".equals(e.getSourceType())).findFirst().orElseThrow();
        // The same Properties object goes to the extractor and to the DBClient built from it.
        Properties props = new Properties();
        props.put("SCHEMA_NAMES", schemaNames);
        extractor.setProperties(props);
        DBClient client = new DBClient(props);
        // The client uses the caller's connection, which stays owned by the caller's
        // try-with-resources and is closed there.
        client.setConnection(conn);
        extractor.setDBClient(client);
        return extractor;
    }
}
