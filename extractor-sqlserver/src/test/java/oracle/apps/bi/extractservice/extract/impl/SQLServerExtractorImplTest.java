/*
 * Checks the SQL Server extractor in three ways. First, the JDBC URL and connection properties
 * that SQLServerClient builds, including whether a user name containing URL delimiters survives
 * the driver's parsing. Second, the extractor bean's date bounds, number bounds, chunk query and
 * full query, run against H2 in MSSQLServer mode through a connection handed to the client. Third,
 * a TEST_CONNECTION job sent to a port with no listener, whose printed report is captured. All
 * tests share one Spring context started without a web server, from which they take both the
 * extractor and the orchestrator.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.extract.impl.client.SQLServerClient;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SQLSERVER rules: the connection it asks for, and its queries on H2 in MSSQLServer mode.
 */
@ExtendWith(OutputCaptureExtension.class)
class SQLServerExtractorImplTest {
    static ConfigurableApplicationContext ctx;

    @BeforeAll
    static void start() {
        ctx = new SpringApplicationBuilder(SQLServerApplication.class).web(WebApplicationType.NONE).run();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    /**
     * Builds Properties from alternating keys and values; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    @Test
    void jdbcUrlAndConnectionProperties() throws Exception {
        Properties props = props("serverName", "db.example", "databaseName", "sales", "username", "u1", "password", "p1");
        SQLServerClient client = new SQLServerClient(props);
        // With no portNumber the URL uses port 1433, and the user and password are wrapped in
        // braces.
        assertEquals("jdbc:sqlserver://db.example:1433;database=sales;username={u1};password={p1};",
                ReflectionTestUtils.invokeMethod(client, "buildJDBCUrl", props));
        // By default encryption is on and the server certificate is not trusted without
        // validation.
        assertEquals(Map.of("encrypt", "true", "trustServerCertificate", "false"), client.getConnectionProperties());

        // JDBC_PROP holds pipe-separated key=value pairs: encrypt=false overrides the default, and
        // loginTimeout=5 is added beside the untouched trustServerCertificate.
        props.put("JDBC_PROP", "encrypt=false|loginTimeout=5");
        assertEquals(Map.of("encrypt", "false", "trustServerCertificate", "false", "loginTimeout", "5"),
                new SQLServerClient(props).getConnectionProperties());

        // A user name or password with ; = { } reaches the driver whole (it shows the user, not the password).
        props.put("username", "sales;dom=a}b");
        props.put("password", "{Pa;ss=w0rd");
        // buildJDBCUrl takes the properties as an argument, so the first client rebuilds the URL
        // from the changed values.
        String url = ReflectionTestUtils.invokeMethod(client, "buildJDBCUrl", props);
        DriverPropertyInfo[] info = new SQLServerDriver().getPropertyInfo(url, new Properties());
        // The driver's own parse of the URL returns the user name unchanged, delimiters included.
        assertEquals("sales;dom=a}b", Arrays.stream(info).filter(p -> p.name.equals("user")).findFirst().orElseThrow().value);
    }

    @Test
    void dataExtractReadsTheTableInSchemaName() throws Exception {
        // A private in-memory H2 database that lives only while this connection is open.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:mssql;MODE=MSSQLServer")) {
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE SCHEMA SALES");
                st.execute("CREATE TABLE SALES.ORDERS (ID INT, CHANGED DATETIME)");
                st.execute("INSERT INTO SALES.ORDERS VALUES (1, '2024-01-01 00:00:00'), (2, '2024-09-01 00:00:00')");
                // An empty ORDERS table in the default schema: reading it instead of SALES.ORDERS
                // would return no rows, so the results below prove that schemaName is applied.
                st.execute("CREATE TABLE ORDERS (ID INT, CHANGED DATETIME)");
            }
            Properties props = props("schemaName", "SALES", "db.extract.query.retrylimit", "0");
            // The bean is found by its source type among all Extractor beans, so the test uses the
            // same instance the application would.
            SQLServerExtractorImpl extractor = (SQLServerExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                    .filter(e -> "SQLSERVER".equals(e.getSourceType())).findFirst().orElseThrow();
            extractor.setProperties(props);
            SQLServerClient client = new SQLServerClient(props);
            // The client is given the open H2 connection to run its queries on.
            client.setConnection(conn);
            extractor.setDBClient(client);

            DataStore ds = new DataStore();
            ds.setName("ORDERS");
            List<DataStoreColumn> cols = new ArrayList<>();
            for (String name : new String[] {"ID", "CHANGED"}) {
                DataStoreColumn col = new DataStoreColumn();
                col.setName(name);
                col.setDataType(name.equals("ID") ? "int" : "datetime");
                col.setIsPopulate(true);
                // CHANGED is flagged as both the last-update date and the creation date; the
                // incremental query below filters on it.
                col.setIsLastUpdateDate(name.equals("CHANGED"));
                col.setIsCreationDate(name.equals("CHANGED"));
                cols.add(col);
            }
            ds.setColumns(cols);
            // A chunked extract asks for its bounds before it reads each chunk.
            assertEquals(Timestamp.valueOf("2024-09-01 00:00:00"), extractor.getMinMaxDate(new ExtractDataStore(ds))[1]);
            ds.setAlias(null);
            // The ID bounds are 1 and 2, the two inserted rows.
            assertArrayEquals(new long[] {1, 2}, extractor.getMinMaxNumber(new ExtractDataStore(ds), "ID"));
            // Asking for IDs 1 through 2 returns both rows, so both ends of the chunk are
            // inclusive for these bounds.
            assertEquals(List.of("1", "2"), ids(extractor.queryChunkByPkSeq(new ExtractDataStore(ds), "ID", 1, 2)));
            // The full query also returns only the SALES rows.
            assertEquals(List.of("1", "2"), ids(extractor.queryData(new ExtractDataStore(ds))));

            // convert(datetime, ..., 120) has no H2 form: the incremental query is checked as built.
            ds.setLastExtractDate("2024-08-01T00:00:00.000");
            client.setDataStore(new ExtractDataStore(ds));
            // The table is qualified by the schema and aliased t, and the column name is quoted.
            assertTrue(client.createQuery().endsWith(" FROM SALES.ORDERS t WHERE (t.\"CHANGED\" >= convert(datetime, '2024-08-01 00:00:00', 120))"));
        }
    }

    /**
     * Collects the ID column as strings; try-with-resources on the existing variable closes the
     * result even when reading fails.
     */
    static List<String> ids(ExtractQueryResult result) throws Exception {
        List<String> ids = new ArrayList<>();
        try (result) {
            ResultSet rs = result.getResultSet();
            while (rs.next()) {
                ids.add(rs.getString("ID"));
            }
        }
        return ids;
    }

    @Test
    void testConnectionToClosedPortFails(@TempDir Path dir, CapturedOutput output) throws Exception {
        int port;
        // Binds a free port and closes it at once, so the job targets a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path job = dir.resolve("job.json");
        // Backslashes become forward slashes so that a Windows path does not turn into JSON escape
        // sequences. The same closed port serves as both the database port and the upload URL's
        // port.
        Files.writeString(job, """
                {"tenantId": "t1", "jobDataDefinition": {"jobId": 1, "requestId": "sqlserver-test-connection", "jobType": "TEST_CONNECTION",
                  "jobConfig": {"EXTRACT_DIR": "%s"},
                  "sourceConfig": {"SOURCE_TYPE": "SQLSERVER", "serverName": "127.0.0.1", "portNumber": "%d", "databaseName": "sales", "schemaName": "dbo"},
                  "secureContent": {"username": "sa", "password": "secret"},
                  "targetConfig": {"OCI_OBJSTORE_PAR_URL": "http://127.0.0.1:%d/p/t/n/ns/b/bucket/o/"}}}
                """.formatted(dir.toString().replace("\\", "/"), port, port));
        // A failed connection test makes runJob return 1.
        assertEquals(1, ctx.getBean(ExtractJobOrchestrator.class).runJob(job.toString()));
        // The data store line carries the driver's connection error as its message, with zero rows
        // and zero files.
        assertTrue(output.getOut().contains("DATASTORE TEST_CONNECTION status=ERROR subStatus=InternalServerError rows=0 files=0"
                + " message=The TCP/IP connection to the host 127.0.0.1, port " + port + " has failed."), output.getOut());
        assertTrue(output.getOut().contains("JOB TEST_CONNECTION status=ERROR"));
    }
}
