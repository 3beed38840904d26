/*
 * Checks the data stores and columns the EBS extractor lists for one offering, read from
 * application dictionary tables in a named in-memory H2 database in Oracle mode. The test starts
 * its own Spring context, takes the EBS extractor bean and wires it to the connection through a
 * DBClient. It then compares the listings as strings built in the order the iterators return them.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.model.Offering;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * EBS metadata on H2 in Oracle mode, from the application dictionary tables it reads.
 */
class EBSExtractorImplTest {

    @Test
    void dataStoresAndColumnsByOffering() throws Exception {
        // The context and the connection close together at the end, and closing the connection
        // drops the ebs database.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(DBApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:ebs;MODE=Oracle")) {
            try (Statement st = conn.createStatement()) {
                // GL owns two GL_LEDGERS rows, table 10 dated 2024 and table 11 dated 2023, plus
                // the view GL_LEDGERS_V; AP owns AP_INVOICES, which the GL offering must not
                // return. Column types are one-letter codes, and FLEXFIELD_USAGE_CODE 'D' marks
                // ATTRIBUTE1.
                for (String sql : new String[] {
                        "CREATE TABLE FND_APPLICATION (APPLICATION_ID NUMBER, APPLICATION_SHORT_NAME VARCHAR2(50))",
                        "INSERT INTO FND_APPLICATION VALUES (1, 'GL'), (2, 'AP')",
                        "CREATE TABLE FND_TABLES (APPLICATION_ID NUMBER, TABLE_ID NUMBER, TABLE_NAME VARCHAR2(30), DESCRIPTION VARCHAR2(240), LAST_UPDATE_DATE DATE)",
                        "INSERT INTO FND_TABLES VALUES (1, 10, 'GL_LEDGERS', 'Ledgers', DATE '2024-01-01'), (1, 11, 'GL_LEDGERS', 'Old', DATE '2023-01-01'),"
                                + " (2, 20, 'AP_INVOICES', 'Invoices', DATE '2024-01-01')",
                        "CREATE TABLE FND_VIEWS (APPLICATION_ID NUMBER, VIEW_NAME VARCHAR2(30), DESCRIPTION VARCHAR2(240), LAST_UPDATE_DATE DATE)",
                        "INSERT INTO FND_VIEWS VALUES (1, 'GL_LEDGERS_V', 'Ledger view', DATE '2024-01-01')",
                        "CREATE TABLE ALL_OBJECTS (OBJECT_NAME VARCHAR2(128), OBJECT_TYPE VARCHAR2(23))",
                        "INSERT INTO ALL_OBJECTS VALUES ('GL_LEDGERS', 'TABLE'), ('AP_INVOICES', 'TABLE'), ('GL_LEDGERS_V', 'VIEW')",
                        "CREATE TABLE FND_COLUMNS (TABLE_ID NUMBER, COLUMN_ID NUMBER, COLUMN_NAME VARCHAR2(30), DESCRIPTION VARCHAR2(240),"
                                + " COLUMN_TYPE VARCHAR2(1), WIDTH NUMBER, PRECISION NUMBER, SCALE NUMBER, FLEXFIELD_USAGE_CODE VARCHAR2(1))",
                        "INSERT INTO FND_COLUMNS VALUES (10, 1, 'LEDGER_ID', 'Id', 'N', 22, NULL, NULL, 'N'), (10, 2, 'NAME', 'Name', 'V', 30, NULL, NULL, 'N'),"
                                + " (10, 3, 'ATTRIBUTE1', 'Flex', 'V', 150, NULL, NULL, 'D'), (10, 4, 'LAST_UPDATE_DATE', 'Updated', 'D', 7, NULL, NULL, 'N'),"
                                + " (11, 1, 'OLD_COL', 'Old', 'V', 1, NULL, NULL, 'N')",
                        "CREATE TABLE FND_PRIMARY_KEYS (PRIMARY_KEY_ID NUMBER, TABLE_ID NUMBER, AUDIT_KEY_FLAG VARCHAR2(1))",
                        "INSERT INTO FND_PRIMARY_KEYS VALUES (5, 10, 'Y'), (9, 10, 'Y'), (12, 10, 'N')",
                        "CREATE TABLE FND_PRIMARY_KEY_COLUMNS (PRIMARY_KEY_ID NUMBER, TABLE_ID NUMBER, COLUMN_ID NUMBER, PRIMARY_KEY_SEQUENCE NUMBER)",
                        // Key 9, the highest audit key, gives the sequences; key 5 and the non-audit key 12 do not.
                        "INSERT INTO FND_PRIMARY_KEY_COLUMNS VALUES (5, 10, 1, 1), (9, 10, 2, 1), (9, 10, 1, 2), (12, 10, 4, 1)",
                        "CREATE TABLE USER_TAB_COLUMNS (TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128), DATA_TYPE VARCHAR2(128),"
                                + " DATA_LENGTH NUMBER, DATA_PRECISION NUMBER, DATA_SCALE NUMBER)",
                        "INSERT INTO USER_TAB_COLUMNS VALUES ('GL_LEDGERS_V', 'LEDGER_ID', 'NUMBER', 22, 15, 0)"}) {
                    st.execute(sql);
                }
            }
            // Takes the first Extractor bean whose source type is EBS, failing if none is
            // registered.
            EBSExtractorImpl extractor = (EBSExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                    .filter(e -> "EBS".equals(e.getSourceType())).findFirst().orElseThrow();
            Properties props = new Properties();
            props.put("db.extract.query.retrylimit", "0");
            // The extractor and the client share one Properties object.
            extractor.setProperties(props);
            DBClient client = new DBClient(props);
            client.setConnection(conn);
            extractor.setDBClient(client);
            Offering gl = new Offering();
            // The offering is named after the APPLICATION_SHORT_NAME GL, and that name comes back
            // as each data store's offering id.
            gl.setName("GL");

            List<String> dataStores = new ArrayList<>();
            extractor.extractDataStoresByOfferings(Set.of(gl)).forEachRemaining(
                    d -> dataStores.add(d.getOfferingId() + ":" + d.getName() + ":" + d.getLabel()));
            // GL_LEDGERS appears once, with the label of table 10, the row with the later date,
            // and AP_INVOICES is absent.
            assertEquals(List.of("GL:GL_LEDGERS:Ledgers", "GL:GL_LEDGERS_V:Ledger view"), dataStores);

            List<String> columns = new ArrayList<>();
            extractor.extractDataStoreColumnsByOfferings(Set.of(gl)).forEachRemaining(m -> m.getColumns().forEach(
                    c -> columns.add(m.getName() + "." + c.getName() + " " + c.getDataType() + " key=" + c.getKeySequence()
                            + (c.isIsExtension() ? " ext" : "") + (c.isIsLastUpdateDate() ? " lud" : ""))));
            // Only table 10's columns are expected, so OLD_COL from table 11 is absent. Codes N, V
            // and D read as NUMBER, VARCHAR2 and TIMESTAMP; the flexfield ATTRIBUTE1 is marked ext
            // and LAST_UPDATE_DATE lud. NAME has key 1 and LEDGER_ID key 2, both from audit key 9.
            // The view column comes from USER_TAB_COLUMNS with no key, and columns are ordered by
            // name, not by COLUMN_ID.
            assertEquals(List.of("GL_LEDGERS.ATTRIBUTE1 VARCHAR2 key=null ext", "GL_LEDGERS.LAST_UPDATE_DATE TIMESTAMP key=null lud",
                    "GL_LEDGERS.LEDGER_ID NUMBER key=2", "GL_LEDGERS.NAME VARCHAR2 key=1", "GL_LEDGERS_V.LEDGER_ID NUMBER key=null"), columns);
        }
    }
}
