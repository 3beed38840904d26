package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.impl.client.MySqlClient;
import oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.TableLink;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** MySqlExtractorImpl as the application creates it, against MariaDB on 127.0.0.1:3306 (database test). */
class MySqlExtractorImplTest {

	/**
	 * Same host, port, database and sslMode as the defaults in config(); used only by sql() for
	 * setup and teardown.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/test?sslMode=DISABLED";
	/**
	 * Shared by all tests; created in setUp after the tables exist and closed in tearDown.
	 */
	private static ConfigurableApplicationContext ctx;

	@BeforeAll
	static void setUp() throws Exception {
		// Child tables are dropped before the tables they reference and created after them, since
		// a foreign key blocks the other order. In every customer row changed_on is not before
		// created_on; the date tests below rely on these exact values.
		sql("DROP TABLE IF EXISTS test_orders", "DROP TABLE IF EXISTS test_customers", "DROP TABLE IF EXISTS test_lines",
				"DROP TABLE IF EXISTS test_heads", "CREATE TABLE test_heads (id INT PRIMARY KEY)",
				"CREATE TABLE test_lines (line_no INT, head_id INT, PRIMARY KEY (line_no, head_id),"
						+ " CONSTRAINT test_lines_fk FOREIGN KEY (head_id) REFERENCES test_heads (id))",
				"CREATE TABLE test_customers (id INT PRIMARY KEY, name VARCHAR(40), created_on DATETIME, changed_on DATETIME)",
				"CREATE TABLE test_orders (order_id INT, line_no INT, customer_id INT, amount DECIMAL(10,2), created_on DATETIME,"
						+ " changed_on DATETIME, PRIMARY KEY (order_id, line_no),"
						+ " CONSTRAINT test_orders_fk FOREIGN KEY (customer_id) REFERENCES test_customers (id))",
				"INSERT INTO test_customers VALUES (1, 'ann', '2024-01-05 10:00:00', '2024-01-05 10:00:00'),"
						+ " (2, 'bob', '2024-01-20 08:00:00', '2024-03-10 09:00:00'), (3, 'cid', '2024-01-25 10:00:00', '2024-02-11 00:00:00'),"
						+ " (4, 'dee', '2024-03-02 12:00:00', '2024-03-03 12:00:00'), (5, 'eve', '2024-03-15 18:30:00', '2024-03-16 00:00:00')");
		ctx = new SpringApplicationBuilder(MySqlApplication.class).web(WebApplicationType.NONE).run();
	}

	@AfterAll
	static void tearDown() throws Exception {
		// ctx is still null if setUp failed before the context started; the tables are dropped
		// either way.
		if (ctx != null) {
			ctx.close();
		}
		sql("DROP TABLE IF EXISTS test_orders", "DROP TABLE IF EXISTS test_customers", "DROP TABLE IF EXISTS test_lines",
				"DROP TABLE IF EXISTS test_heads");
	}

	private static void sql(String... statements) throws Exception {
		// Logs in as root with an empty password and runs the statements in the given order on one
		// Statement; the first failure throws and skips the rest.
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/**
	 * keyValues are key/value pairs that override or add entries. An odd count throws
	 * ArrayIndexOutOfBoundsException at keyValues[i + 1].
	 */
	private static ExtractorConfig config(String... keyValues) {
		// Map.of is immutable, so it is copied into a HashMap before the overrides are put. The
		// two patterns make changed_on a last-update column and created_on a creation-date column
		// in the metadata test.
		Map<String, String> m = new HashMap<>(Map.of("HOSTNAME", "127.0.0.1", "PORT_NUMBER", "3306", "DATABASE", "test",
				"USERNAME", "root", "PASSWORD", "", "JDBC_PROP", "sslMode=DISABLED", "LUD_PATTERN", "%changed_on",
				"IED_PATTERN", "%created_on"));
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		ExtractorConfig c = new ExtractorConfig();
		c.setConfig(m);
		c.setJobId(5L);
		c.setRequestId("test-request");
		c.setJobType("DATA_EXTRACT");
		c.setTenantId("test-tenant");
		return c;
	}

	/** A new extractor bean (prototype scope), picked by its source type. */
	private static MySqlExtractorImpl extractor() {
		return (MySqlExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
				.filter(e -> "MYSQL".equals(e.getSourceType())).findFirst().orElseThrow();
	}

	/**
	 * init(config) must run before the query methods; testExtract and verifyConnection below take
	 * the config themselves.
	 */
	private static MySqlExtractorImpl init(ExtractorConfig config) {
		MySqlExtractorImpl e = extractor();
		e.init(config);
		return e;
	}

	/** Column spec "name:TYPE:flags", flags P (key), L (last update), C (creation date); no type means none given. */
	private static ExtractDataStore store(String name, String lastExtractDate, String initialExtractDate, String filters,
			String... cols) {
		DataStore ds = new DataStore();
		ds.setName(name);
		ds.setLastExtractDate(lastExtractDate);
		ds.setInitialExtractDate(initialExtractDate);
		ds.setFilters(filters);
		List<DataStoreColumn> columns = new ArrayList<>();
		for (String spec : cols) {
			// Appending "::" and splitting with limit -1 always yields at least three parts. For
			// example, "id:NUMBER:P" becomes [id, NUMBER, P, "", ""], and "nickname" becomes
			// [nickname, "", ""], giving a null type and no flags.
			String[] p = (spec + "::").split(":", -1);
			DataStoreColumn c = new DataStoreColumn();
			c.setName(p[0]);
			c.setDataType(p[1].isEmpty() ? null : p[1]);
			// Every column is marked to be populated; a spec has no way to turn this off.
			c.setIsPopulate(true);
			c.setIsPrimaryKey(p[2].contains("P"));
			c.setIsLastUpdateDate(p[2].contains("L"));
			c.setIsCreationDate(p[2].contains("C"));
			columns.add(c);
		}
		ds.setColumns(columns);
		return new ExtractDataStore(ds);
	}

	private static ExtractDataStore customers(String lastExtractDate, String initialExtractDate, String filters) {
		// id is the key, created_on the creation date and changed_on the last-update date, so the
		// date arguments act on those columns.
		return store("test_customers", lastExtractDate, initialExtractDate, filters, "id:NUMBER:P", "name:VARCHAR2",
				"created_on:TIMESTAMP:C", "changed_on:TIMESTAMP:L");
	}

	/** The ids read from the first column, sorted, duplicates kept. */
	private static List<Integer> ids(ExtractQueryResult result) throws Exception {
		List<Integer> ids = new ArrayList<>();
		// The result is closed even if reading fails, so callers may pass a result straight from
		// queryData.
		try (ExtractQueryResult r = result) {
			ResultSet rs = r.getResultSet();
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		}
		// sort(null) sorts by natural order; duplicates stay, so a row returned by two chunks
		// would show up twice.
		ids.sort(null);
		return ids;
	}

	@Test
	void dataExtractIncrementalInitialAndOwnQuery() throws Exception {
		// Closing the extractor at the end of the try releases it after every query in this test.
		try (MySqlExtractorImpl e = init(config())) {
			// a data store with its own query has no missing columns: as the first query, and
			// after a data store with a missing column (further below)
			ExtractDataStore own = customers(null, null, null);
			own.setQuery("SELECT id, name FROM test_customers WHERE id < 3");
			// A query that has not been read is still closed here, before the other queries run.
			try (ExtractQueryResult r = e.queryData(own)) {
				assertFalse(r.hasMissingColumns());
			}

			// lastExtractDate on the last-update column, with a user filter on the data store
			assertEquals(List.of(2, 4, 5), ids(e.queryData(customers("2024-03-01T00:00:00.000", null, null))));
			// Rows with changed_on after 2024-03-01 are ids 2 (03-10), 4 (03-03) and 5 (03-16);
			// the filter then drops dee, id 4. On the creation date, only ids 4 (03-02) and 5
			// (03-15) were created after 2024-02-01.
			assertEquals(List.of(2, 5),
					ids(e.queryData(customers("2024-03-01T00:00:00.000", null, "__DATASTORE__.name <> 'dee'"))));
			// initial extract date on the creation-date column
			assertEquals(List.of(4, 5), ids(e.queryData(customers(null, "2024-02-01T00:00:00.000", null))));

			// nickname is not a column of test_customers and has no type or flags. The query still
			// runs, reports that one column as missing, and returns all five rows.
			ExtractQueryResult missing = e.queryData(store("test_customers", null, null, null, "id:NUMBER", "nickname"));
			assertEquals(Set.of("nickname"), missing.getMissingColumns());
			assertEquals(List.of(1, 2, 3, 4, 5), ids(missing));
			ExtractQueryResult ownResult = e.queryData(own);
			assertFalse(ownResult.hasMissingColumns());
			// The own query's WHERE id < 3 leaves ids 1 and 2, although the store also lists the
			// creation and last-update columns.
			assertEquals(List.of(1, 2), ids(ownResult));
		}
	}

	@Test
	void chunkedExtractByKeyAndByDate() throws Exception {
		try (MySqlExtractorImpl e = init(config())) {
			ExtractDataStore ds = customers(null, null, null);

			// The store has a single numeric key, id.
			assertTrue(e.shouldPkChunkExtract("MYSQL", "PkSeqIncr", ds));
			long[] minMax = e.getMinMaxNumber(ds, "id");
			assertArrayEquals(new long[] { 1, 5 }, minMax);
			List<Integer> byKey = new ArrayList<>();
			// The chunks are [1,2], [3,4] and [5,6]. Getting all five ids, each exactly once,
			// shows that both bounds of a chunk are included.
			for (long from = minMax[0]; from <= minMax[1]; from += 2) {
				byKey.addAll(ids(e.queryChunkByPkSeq(ds, "id", from, from + 1)));
			}
			byKey.sort(null);
			assertEquals(List.of(1, 2, 3, 4, 5), byKey);

			assertTrue(e.shouldDateChunkExtract("MYSQL", "DateSeqIncr", ds));
			// The bounds are created_on's minimum and maximum; the largest changed_on (2024-03-16
			// 00:00) is later, so the range is taken from the creation-date column.
			Timestamp[] range = e.getMinMaxDate(ds);
			assertEquals(Timestamp.valueOf("2024-01-05 10:00:00"), range[0]);
			assertEquals(Timestamp.valueOf("2024-03-15 18:30:00"), range[1]);
			// 20-day chunks from the minimum: row 3 sits exactly on the first chunk's upper bound
			DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			List<Integer> byDate = new ArrayList<>();
			// Chunks start at 01-05, 01-25, 02-14 and 03-05, each 20 days long, and the loop stops
			// once the start passes 03-15 18:30. Id 3 appears exactly once, so a shared bound
			// falls in only one of the two chunks.
			for (LocalDateTime from = range[0].toLocalDateTime(); !from.isAfter(range[1].toLocalDateTime()); from = from.plusDays(20)) {
				byDate.addAll(ids(e.queryChunkByDateRange(ds, from.format(fmt), from.plusDays(20).format(fmt))));
			}
			byDate.sort(null);
			assertEquals(List.of(1, 2, 3, 4, 5), byDate);
		}
	}

	@Test
	void metadataByName() throws Exception {
		Set<String> names = Set.of("test_customers", "test_orders");
		try (MySqlExtractorImpl e = init(config())) {
			List<String> stores = new ArrayList<>();
			// Only the named tables come back, test_heads and test_lines are left out; their order
			// is not fixed, hence the TreeSet.
			e.extractDataStoresByName(names).forEachRemaining(i -> stores.add(i.getName()));
			assertEquals(names, new TreeSet<>(stores));

			List<DataStoreMeta> metas = new ArrayList<>();
			e.extractDataStoreColumnsByName(names).forEachRemaining(metas::add);
			assertEquals(List.of("test_customers", "test_orders"), metas.stream().map(DataStoreMeta::getName).sorted().toList());

			DataStoreMeta orders = metas.stream().filter(m -> m.getName().equals("test_orders")).findFirst().orElseThrow();
			Map<String, DataStoreColumnMeta> cols = orders.getColumns().stream()
					.collect(Collectors.toMap(DataStoreColumnMeta::getName, Function.identity()));
			assertEquals(Set.of("order_id", "line_no", "customer_id", "amount", "created_on", "changed_on"), cols.keySet());
			assertTrue(cols.get("order_id").isIsPrimaryKey());
			// Key sequences follow the column order in PRIMARY KEY (order_id, line_no), returned
			// as strings.
			assertEquals("1", cols.get("order_id").getKeySequence());
			assertTrue(cols.get("line_no").isIsPrimaryKey());
			assertEquals("2", cols.get("line_no").getKeySequence());
			assertFalse(cols.get("customer_id").isIsPrimaryKey());
			// These flags come from matching column names against LUD_PATTERN and IED_PATTERN in
			// config().
			assertTrue(cols.get("changed_on").isIsLastUpdateDate());
			assertTrue(cols.get("created_on").isIsCreationDate());
			assertFalse(cols.get("created_on").isIsLastUpdateDate() || cols.get("changed_on").isIsCreationDate()
					|| cols.get("amount").isIsPrimaryKey());

			List<TableLink> links = cols.get("customer_id").getTableLink();
			assertEquals(1, links.size());
			// The link names the constraint, the referenced table and column, and the type "keys".
			assertEquals(List.of("test_orders_fk", "test_customers", "id", "keys"), List.of(links.get(0).getFk_name(),
					links.get(0).getFktable_name(), links.get(0).getFkcolumn_name(), links.get(0).getType()));
			// A column without a foreign key has a null link list, not an empty one.
			assertNull(cols.get("amount").getTableLink());
		}
	}

	@Test
	void columnInPrimaryAndForeignKeyWithTheForeignKeyRowFirst() throws Exception {
		// The metadata query has no ORDER BY: its rows as a server may give them, foreign-key rows first.
		String query = MySqlConstant.Q_SEL_COLS;
		// The trailing semicolon is removed so the query can sit inside a subquery, and the outer
		// ORDER BY KEY_TYPE fixes the row order.
		query = "SELECT * FROM (" + query.replace(";", "") + ") Q ORDER BY KEY_TYPE";
		List<DataStoreMeta> metas = new ArrayList<>();
		try (MySqlExtractorImpl e = init(config()); PreparedStatement ps = e.dbClient.getConnection().prepareStatement(query)) {
			// The query's one parameter is the database name.
			ps.setString(1, "test");
			try (ResultSet rs = ps.executeQuery()) {
				// populateDataStoreMeta is private, so it is called through reflection, with
				// test_lines as the only table in the name set.
				ReflectionTestUtils.invokeMethod(e, "populateDataStoreMeta", metas, rs, 0, Map.of(), Set.of("test_lines"));
			}
		}
		Map<String, DataStoreColumnMeta> cols = metas.get(0).getColumns().stream()
				.collect(Collectors.toMap(DataStoreColumnMeta::getName, Function.identity()));
		// head_id is both the second key column and the column of test_lines_fk. It must keep its
		// key flag and sequence 2 even when its foreign-key row is read first.
		assertTrue(cols.get("head_id").isIsPrimaryKey());
		assertEquals("2", cols.get("head_id").getKeySequence());
		assertEquals("1", cols.get("line_no").getKeySequence());
	}

	@Test
	void jdbcPropertiesOfOtherTypesReachTheDriver() throws Exception {
		// JDBC_PROP separates entries with "|". The getters below show that the int and boolean
		// values reach the data source as typed values.
		try (MySqlExtractorImpl e = init(config("JDBC_PROP", "sslMode=DISABLED|connectTimeout=5000|useCursorFetch=true"))) {
			assertEquals(5000, ((MySqlClient) e.dbClient).getDataSource().getConnectTimeout());
			assertTrue(((MySqlClient) e.dbClient).getDataSource().getUseCursorFetch());
			// isValid waits up to 5 seconds.
			assertTrue(e.dbClient.getConnection().isValid(5));
		}
	}

	@Test
	void testExtractVersionAndUnreachableHost() throws Exception {
		TaskExecutionSummary summary = new TaskExecutionSummary();
		// Not initialised: testExtract receives the config and data store itself and records its
		// outcome on the summary.
		try (MySqlExtractorImpl e = extractor()) {
			e.testExtract(config(), customers(null, null, null), summary);
			assertEquals("SUCCEEDED", summary.getStatus());

			// major.minor of the version the server announces to the driver (MariaDB announces 5.5.5-10.x)
			Map<String, String> version = e.getVersion();
			String announced = e.dbClient.getConnection().getMetaData().getDatabaseProductVersion();
			// release must be exactly major.minor and must prefix the version string the driver
			// reports.
			assertTrue(version.get("release").matches("\\d+\\.\\d+") && announced.startsWith(version.get("release") + "."),
					version + " vs " + announced);
			assertEquals(version.get("release"), version.get("version"));
		}

		int closedPort;
		// Port 0 asks the system for a free loopback port; the socket is closed at once, so
		// nothing in this test listens there afterwards.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		TaskExecutionSummary unreachable = new TaskExecutionSummary();
		try (MySqlExtractorImpl e = extractor()) {
			// The refused connection surfaces as DataExtractException, and the summary's
			// sub-status is set to NotReachable before the throw reaches the test.
			assertThrows(DataExtractException.class,
					() -> e.verifyConnection(config("PORT_NUMBER", String.valueOf(closedPort)), unreachable));
		}
		assertEquals("NotReachable", unreachable.getSubStatus());
	}
}
