/*
 * Runs example job files through ExtractJobOrchestrator.runJob, the same path a full run takes,
 * against the local MariaDB and an ObjectStorageServer. setUp loads the sample SQL and starts the
 * storage server, whose files live under the shared temporary directory. run() rewrites each
 * example so that its pre-authenticated URL points at that server, with a bucket named after the
 * request id. It also captures what the job prints. The tests then find the uploaded objects by
 * name prefix, gunzip them and check headers, row counts and manifests.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.objectstorage.ObjectStorageServer;

/** The README's MySQL examples run through the start against MariaDB and the object storage stand-in. */
class MySqlJobTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Static, so one directory serves all tests: the storage server's files, the rewritten job
	 * files and EXTRACT_DIR all live in it.
	 */
	@TempDir
	static Path dir;
	private static ObjectStorageServer storage;
	private static ConfigurableApplicationContext ctx;

	@BeforeAll
	static void setUp() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?sslMode=DISABLED", "root", "");
				Statement st = c.createStatement()) {
			// Removes each "--" comment with its line end, splits the script on ";" and skips
			// blank pieces such as the text after the last statement.
			for (String sql : Files.readString(Path.of("../examples/mysql-sample.sql")).replaceAll("--.*\n", "").split(";")) {
				if (!sql.isBlank()) {
					st.execute(sql);
				}
			}
		}
		// Port 0 lets the server pick a free port, read back through getPort when the job URL is
		// built; its objects are stored under dir/oss.
		storage = new ObjectStorageServer(0, dir.resolve("oss")).start();
		ctx = new SpringApplicationBuilder(MySqlApplication.class).web(WebApplicationType.NONE).run();
	}

	@AfterAll
	static void tearDown() {
		ctx.close();
		storage.stop();
	}

	/** Runs an example with the stand-in's port and the given changes; returns the exit code and what it printed. */
	private Object[] run(String example, String requestId, java.util.function.Consumer<ObjectNode> change) throws IOException {
		// The requestId set here also names the bucket in the URL, so each test's objects end up
		// in dir/oss/ns/<requestId>, which bucket() lists.
		ObjectNode job = (ObjectNode) MAPPER.readTree(new File("../examples/" + example));
		ObjectNode definition = (ObjectNode) job.get("jobDataDefinition");
		definition.put("requestId", requestId);
		((ObjectNode) definition.get("targetConfig")).put("OCI_OBJSTORE_PAR_URL",
				"http://127.0.0.1:" + storage.getPort() + "/p/tok/n/ns/b/" + requestId + "/o/");
		((ObjectNode) definition.get("jobConfig") == null ? definition.putObject("jobConfig") : (ObjectNode) definition.get("jobConfig"))
				.put("EXTRACT_DIR", dir.toString());
		// The change runs after the standard edits, so a test can override any of them.
		change.accept(definition);
		File file = dir.resolve(requestId + ".json").toFile();
		MAPPER.writeValue(file, job);
		// System.out is swapped for a buffer so the job's printed status can be returned; the
		// finally block restores it even if runJob throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			int code = ctx.getBean(ExtractJobOrchestrator.class).runJob(file.getPath());
			// Index 0 is the exit code as an Integer, and index 1 is the captured output.
			return new Object[] { code, printed.toString(StandardCharsets.UTF_8) };
		} finally {
			System.setOut(out);
		}
	}

	private static Map<String, Path> bucket(String name) throws IOException {
		try (Stream<Path> files = Files.list(dir.resolve("oss/ns/" + name))) {
			// Each key is the file name up to its first hyphen, e.g. "DATA_1_ex_customers-…"
			// becomes "DATA_1_ex_customers"; two objects with the same prefix make toMap throw
			// IllegalStateException.
			return files.collect(Collectors.toMap(p -> p.getFileName().toString().replaceAll("-.*", ""), p -> p));
		}
	}

	private static List<String> gunzip(Path file) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file.toFile()))) {
			// split drops trailing empty strings, so a final newline does not add an element.
			return List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
		}
	}

	@Test
	void dataExtractPutsOneCsvATableAndAManifest() throws Exception {
		// ex_orders also asks for a column the table lacks, under a header other than its name.
		Object[] result = run("mysql-data-extract.json", "data1", d -> ((ObjectNode) d.get("dataStores").get(1)).withArray("columns")
				.insertObject(2).put("name", "NOPE").put("columnHeader", "NOPE_HEADER").put("isPopulate", true));
		assertEquals(0, result[0], (String) result[1]);
		Map<String, Path> objects = bucket("data1");
		List<String> customers = gunzip(objects.get("DATA_1_ex_customers"));
		assertEquals("ID,NAME,CREATION_DATE,LAST_UPDATE_DATE", customers.get(0).toUpperCase());
		// The header plus two data rows.
		assertEquals(3, customers.size());
		assertEquals("\"1\",\"Ann\",\"2024-01-01 10:00:00.000000\",\"2024-02-01 10:00:00.000000\"", customers.get(1));
		List<String> orders = gunzip(objects.get("DATA_1_ex_orders"));
		assertEquals("ID,CUSTOMER_ID,NOPE_HEADER,AMOUNT,LAST_UPDATE_DATE", orders.get(0).toUpperCase());
		// The absent column is written as an empty quoted value in its place.
		assertEquals("\"10\",\"1\",\"\",\"12.50\",\"2024-02-02 09:00:00.000000\"", orders.get(1));
		assertEquals(4, orders.size());
		String manifest = Files.readString(objects.get("MANIFEST_DATA_1"));
		assertTrue(manifest.startsWith("PLV_KEY="), manifest);
		// Each table object's full file name must appear in the manifest followed by a semicolon.
		for (String table : List.of("DATA_1_ex_customers", "DATA_1_ex_orders")) {
			assertTrue(manifest.contains(objects.get(table).getFileName() + ";"), manifest);
		}
	}

	@Test
	void chunksApplyToAFullExtractWithAChunkSize() throws Exception {
		// ex_customers is incremental (Bob alone changed after the last extract) and asks for key chunks;
		// ex_orders asks for key chunks without their size.
		Object[] result = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run("mysql-data-extract.json", "chunk1", d -> {
			((ObjectNode) d.get("dataStores").get(0)).put("chunkType", "PkSeqIncr").put("chunkRows", 1)
					.put("lastExtractDate", "2024-02-15T00:00:00.000");
			((ObjectNode) d.get("dataStores").get(1)).put("chunkType", "PkSeqIncr");
		}));
		assertEquals(0, result[0], (String) result[1]);
		Map<String, Path> objects = bucket("chunk1");
		List<String> customers = gunzip(objects.get("DATA_1_ex_customers"));
		// The header plus Bob's row: the last-extract date leaves one row, and chunks of one row
		// add no duplicates.
		assertEquals(2, customers.size(), customers.toString());
		assertTrue(customers.get(1).contains("\"Bob\""), customers.toString());
		// Without chunkRows, the orders file has the same four lines as in the unchunked run.
		assertEquals(4, gunzip(objects.get("DATA_1_ex_orders")).size());
	}

	@Test
	void metaExtractPutsTheDataStoreAndColumnFiles() throws Exception {
		Object[] result = run("mysql-meta-extract.json", "meta1", d -> { });
		assertEquals(0, result[0], (String) result[1]);
		Map<String, Path> objects = bucket("meta1");
		// The data-store, column and table-link files each carry the request id, meta1, in their
		// names.
		List<String> dataStores = gunzip(objects.get("META_meta1_datastores_all"));
		assertEquals(3, dataStores.size(), dataStores.toString());
		assertTrue(dataStores.stream().anyMatch(l -> l.contains("\"ex_customers\"")), dataStores.toString());
		List<String> columns = gunzip(objects.get("META_meta1_datastorecols_all"));
		assertEquals(9, columns.size(), columns.toString());
		assertTrue(gunzip(objects.get("META_meta1_tablelinks_all")).stream().anyMatch(l -> l.contains("ex_orders") && l.contains("ex_customers")));
	}

	@Test
	void testConnectionWithAWrongPasswordFails() throws Exception {
		// Only the password in secureContent is changed; the rest of the example stays as written.
		Object[] result = run("mysql-test-connection.json", "conn1", d -> ((ObjectNode) d.get("secureContent")).put("PASSWORD", "wrong"));
		// A failed connection test ends with exit code 1, and the printed line gives the status
		// and sub-status.
		assertEquals(1, result[0]);
		assertTrue(((String) result[1]).contains("status=ERROR subStatus=InvalidCredentials"), (String) result[1]);
	}
}
