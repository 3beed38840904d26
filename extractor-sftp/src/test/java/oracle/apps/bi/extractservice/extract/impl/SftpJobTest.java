/*
 * Runs the example SFTP jobs end to end against a local SFTP server and a local object storage
 * server that also answers instance-principal sign-in. setUp starts both servers and a Spring
 * context that has no web server. run copies examples/sftp into remote/<requestId>, rewrites an
 * example job with the servers' ports, the request id and any per-test overrides, and runs it
 * through ExtractJobOrchestrator.runJob while capturing System.out. Tests then gunzip the objects
 * under oss/ns/<bucket> and check the printed report and the renamed remote files. Servers,
 * context and temp folder are shared, so each test keeps to its own request id.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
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

import stubs.instanceprincipal.InstancePrincipalServer;
import stubs.objectstorage.ObjectStorageServer;
import stubs.sftp.SftpServer;

/** The README's SFTP examples run through the start against the SFTP and object storage stand-ins. */
class SftpJobTest {

	/**
	 * One Jackson mapper serves every test, both to read the example jobs and to write the
	 * rewritten copies.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Static, so one temporary folder lives for the whole class: oss holds the object storage
	 * buckets, remote is the SFTP root, and local becomes each job's EXTRACT_DIR.
	 */
	@TempDir
	static Path dir;
	private static ObjectStorageServer storage;
	private static SftpServer sftp;
	private static ConfigurableApplicationContext ctx;

	@BeforeAll
	static void setUp() throws Exception {
		// Port 0 is passed, and the port actually bound is read back with getPort wherever a URL
		// is built.
		storage = new ObjectStorageServer(0, dir.resolve("oss")).start();
		// The virus-scan buckets are reached through instance principals, signed in on this port.
		new InstancePrincipalServer("us-ashburn-1", "ocid1.tenancy.oc1..t").mountOn(storage);
		// Set before the context is built and cleared in tearDown, so the setting lasts as long as
		// this class's application.
		System.setProperty("instance.principal.endpoint", "http://127.0.0.1:" + storage.getPort());
		// The SFTP root is the remote folder, so a job's remote path /<requestId>/in maps to
		// remote/<requestId>/in. The example jobs must carry these credentials, and the
		// wrong-password test changes only the password.
		sftp = new SftpServer(0, Files.createDirectories(dir.resolve("remote")), "extract", "secret").start();
		// No web server is started; tests only fetch the ExtractJobOrchestrator bean and call it
		// directly.
		ctx = new SpringApplicationBuilder(SFTPApplication.class).web(WebApplicationType.NONE).run();
	}

	@AfterAll
	static void tearDown() throws IOException {
		// Teardown runs in the reverse order of setUp.
		System.clearProperty("instance.principal.endpoint");
		ctx.close();
		sftp.stop();
		storage.stop();
	}

	/**
	 * Runs an example on its own copy of examples/sftp, with the stand-ins' ports and the given
	 * changes; returns the exit code and what it printed.
	 */
	private Object[] run(String example, String requestId, Consumer<ObjectNode> change) throws IOException {
		// Resolved against the process working directory, so the examples folder is found only
		// when the tests run from inside the module folder.
		Path source = Path.of("../examples/sftp");
		// Files.walk starts with source itself, whose relative path is empty, and visits each
		// folder before its contents, so remote/<requestId> and every subfolder exist before any
		// file is copied into them. Files.copy refuses an existing target, so a request id can be
		// copied only once per class run, while createDirectories accepts folders a test made
		// beforehand.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : files.collect(Collectors.toList())) {
				Path target = dir.resolve("remote/" + requestId).resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		// The example must hold jobDataDefinition with targetConfig, sourceConfig and jobConfig
		// objects; otherwise the casts and get calls below fail.
		ObjectNode job = (ObjectNode) MAPPER.readTree(new File("../examples/" + example));
		ObjectNode definition = (ObjectNode) job.get("jobDataDefinition");
		// The request id keys every per-test location: for data1 the upload URL names bucket
		// data1, which is kept under oss/ns/data1, and the SFTP folder is /data1/in, the copy made
		// above.
		definition.put("requestId", requestId);
		((ObjectNode) definition.get("targetConfig")).put("OCI_OBJSTORE_PAR_URL",
				"http://127.0.0.1:" + storage.getPort() + "/p/tok/n/ns/b/" + requestId + "/o/");
		((ObjectNode) definition.get("sourceConfig")).put("REMOTE_PORT", String.valueOf(sftp.getPort()))
				.put("remoteHostExtractFilesDir", "/" + requestId + "/in");
		((ObjectNode) definition.get("jobConfig")).put("EXTRACT_DIR", dir.resolve("local").toString());
		// Applied after the overrides, so a test can replace any of them. The virus-scan test also
		// uses it to rewrite a remote file after the copy and before the job runs.
		change.accept(definition);
		File file = dir.resolve(requestId + ".json").toFile();
		MAPPER.writeValue(file, job);
		// System.out is swapped for a UTF-8 stream into a buffer so the job's printed report can
		// be checked, and it is restored in finally even when runJob throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			int code = ctx.getBean(ExtractJobOrchestrator.class).runJob(file.getPath());
			// Element 0 is the boxed exit code and element 1 the captured text; callers cast each
			// one.
			return new Object[] { code, printed.toString(StandardCharsets.UTF_8) };
		} finally {
			System.setOut(out);
		}
	}

	/** The bucket's objects by name. */
	private static Map<String, Path> bucket(String name) throws IOException {
		// Lists only the bucket folder's direct entries and fails if the folder was never created.
		// The TreeMap keeps names sorted, so gunzip reads objects in name order.
		try (Stream<Path> files = Files.list(dir.resolve("oss/ns/" + name))) {
			return files.collect(Collectors.toMap(p -> p.getFileName().toString(), p -> p, (a, b) -> a, TreeMap::new));
		}
	}

	/**
	 * Decompresses every object whose name starts with the prefix, ignoring case, and joins their
	 * lines in name order. split drops a trailing empty line, and each object keeps its own header
	 * line, so two ORDERS objects give two header lines.
	 */
	private static List<String> gunzip(Map<String, Path> objects, String prefix) throws IOException {
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, Path> object : objects.entrySet()) {
			if (object.getKey().toUpperCase().startsWith(prefix.toUpperCase())) {
				try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(object.getValue().toFile()))) {
					lines.addAll(List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
				}
			}
		}
		return lines;
	}

	@Test
	void dataExtractLoadsTheFilesOfTwoDataStoresAndRenamesThemAsProcessed() throws Exception {
		// The unchanged example job, under request id data1.
		Object[] result = run("sftp-data-extract.json", "data1", d -> { });
		// The printed output is the failure message, so a nonzero exit shows the job's own report.
		assertEquals(0, result[0], (String) result[1]);
		Map<String, Path> objects = bucket("data1");
		List<String> orders = gunzip(objects, "DATA_13_ORDERS-");
		// Natural order puts the quoted rows first, since a double quote sorts before the letter
		// I, followed by one header per ORDERS object: three rows and two headers.
		orders.sort(null);
		assertEquals(List.of("\"1\",\"Acme, Inc.\",\"120.50\",\"2024-03-01 09:15:00\"", "\"2\",\"Globex\",\"75\",\"2024-03-02 14:00:00\"",
				"\"3\",\"Initech\",\"9.99\",\"2024-03-03 08:00:00\"", "ID,CUSTOMER,AMOUNT,UPDATED_AT", "ID,CUSTOMER,AMOUNT,UPDATED_AT"), orders);
		// ITEMS comes from one object, so its lines are compared in file order without sorting;
		// data values are written quoted while the header is not.
		assertEquals(List.of("ORDER_ID,LINE,SKU,QTY,SHIPPED_ON", "\"1\",\"1\",\"A-100\",\"2\",\"2024-03-04\"",
				"\"1\",\"2\",\"B-200\",\"1\",\"2024-03-04\"", "\"3\",\"1\",\"00042\",\"5\",\"\""), gunzip(objects, "DATA_13_ITEMS-"));
		// Falls back to an empty manifest, which brings the count below to zero so the assertion
		// fails instead of throwing.
		String manifest = objects.entrySet().stream().filter(e -> e.getKey().startsWith("MANIFEST_DATA_13")).findFirst()
				.map(e -> readString(e.getValue())).orElse("");
		// Each data object must appear in the manifest followed by a semicolon: two ORDERS objects
		// plus one ITEMS object make three.
		assertEquals(3, objects.keySet().stream().filter(name -> name.startsWith("DATA_13_") && manifest.contains(name + ";")).count(), manifest);
		Path remote = dir.resolve("remote/data1/in");
		// Loaded source files are renamed on the SFTP side with the FAW_PROCESSED_ prefix and the
		// same 13 that appears in the object names, while the column file keeps its name.
		for (String processed : List.of("ORDERS/FAW_PROCESSED_ORDERS_1_13.csv", "ORDERS/FAW_PROCESSED_ORDERS_2_13.csv",
				"ITEMS/FAW_PROCESSED_ITEMS_1_13.csv", "ORDERS/MD_COLUMNS_ORDERS.csv")) {
			assertTrue(Files.exists(remote.resolve(processed)), processed);
		}
	}

	/**
	 * Wraps the checked IOException so the reader can be called inside the stream lambda above.
	 */
	private static String readString(Path path) {
		try {
			return Files.readString(path);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void metaExtractFromTheDataStoresFileAColumnFileAndADataFileTypedByTheScript() throws Exception {
		// A subfolder is neither a data store nor read.
		Path archive = Files.createDirectories(dir.resolve("remote/meta1/in/ORDERS/archive"));
		// A file inside the subfolder that would add a data store or columns if it were read.
		Files.writeString(archive.resolve("ORDERS_0.csv"), "ID\n0\n");
		Object[] result = run("sftp-meta-extract.json", "meta1", d -> { });
		assertEquals(0, result[0], (String) result[1]);
		Map<String, Path> objects = bucket("meta1");
		// The request id meta1 also appears in the metadata object names.
		List<String> dataStores = gunzip(objects, "META_meta1_datastores");
		assertTrue(dataStores.contains("\"null\",\"ORDERS\",\"Orders\",\"\",\"\",\"\",\"\"") && dataStores.contains(
				"\"null\",\"ITEMS\",\"Order items\",\"\",\"\",\"\",\"\""), dataStores.toString());
		// Three lines in all, so the archive subfolder added nothing beyond the two expected
		// stores.
		assertEquals(3, dataStores.size(), dataStores.toString());
		// Trailing empty quoted fields are stripped, so a row such as
		// "ITEMS","SHIPPED_ON","SHIPPED_ON","DATE","","" compares as its first four fields.
		List<String> columns = gunzip(objects, "META_meta1_datastorecols").stream().map(line -> line.replaceAll("(,\"\")+$", ""))
				.collect(Collectors.toList());
		// ORDERS from its column file, ITEMS from its data file typed by the script.
		for (String column : List.of("\"ORDERS\",\"ID\",\"Order id\",\"NUMBER\",\"\",\"38\",\"0\",\"\",\"\",\"\",\"\",\"1\"",
				"\"ORDERS\",\"CUSTOMER\",\"Customer\",\"VARCHAR2\",\"100\"", "\"ORDERS\",\"UPDATED_AT\",\"Updated at\",\"TIMESTAMP\",\"\",\"\",\"\",\"\",\"\",\"1\"",
				"\"ITEMS\",\"ORDER_ID\",\"ORDER_ID\",\"NUMBER\",\"\",\"38\",\"0\"", "\"ITEMS\",\"SKU\",\"SKU\",\"VARCHAR2\",\"4000\"",
				"\"ITEMS\",\"SHIPPED_ON\",\"SHIPPED_ON\",\"DATE\"")) {
			// ORDERS gets its labels and types from its column file. ITEMS columns are labelled
			// with their own names and typed from the data, so ORDER_ID, which holds only
			// integers, comes out as NUMBER 38,0 and SKU as VARCHAR2 4000.
			assertTrue(columns.contains(column), column + " in " + columns);
		}
		// The count pins the full list, so no extra column line can slip in.
		assertEquals(10, columns.size(), columns.toString());
	}

	@Test
	void testConnectionWithAWrongPasswordIsInvalidCredentials() throws Exception {
		// Only secureContent.PASSWORD changes from the example test-connection job.
		Object[] result = run("sftp-test-connection.json", "conn1",
				d -> ((ObjectNode) d.get("secureContent")).put("PASSWORD", "wrong"));
		// A failed connection test exits with 1 and prints the credential failure as its
		// sub-status.
		assertEquals(1, result[0]);
		assertTrue(((String) result[1]).contains("subStatus=InvalidCredentials"), (String) result[1]);
	}

	@Test
	void withVirusScanningACleanFileIsLoadedAndAnInfectedOneFailsItsDataStore() throws Exception {
		// The EICAR test signature, put together here so that this file does not carry it.
		String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!$H+H*";
		// The change removes agentId, turns scanning on and names the stage and clean buckets,
		// then overwrites the copied ITEMS_1.csv with a header and one row that carries the
		// signature.
		Object[] result = run("sftp-data-extract.json", "scan1", d -> {
			((ObjectNode) d.get("sourceConfig")).remove("agentId");
			((ObjectNode) d.get("jobConfig")).put("sftp.extract.virus_scan.enable", "true")
					.put("oss.virus.scan.stage.bucketName", "stage").put("oss.virus.scan.clean.bucketName", "clean");
			try {
				Files.writeString(dir.resolve("remote/scan1/in/ITEMS/ITEMS_1.csv"), "ORDER_ID,LINE,SKU,QTY,SHIPPED_ON\n9,1," + eicar + ",1,\n");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		String printed = (String) result[1];
		// The exit code is 1 because one data store failed, even though the other succeeded.
		assertEquals(1, result[0], printed);
		// Falls back to the whole output, so a missing ITEMS line still fails with everything
		// printed.
		String items = printed.lines().filter(line -> line.startsWith("DATASTORE ITEMS ")).findFirst().orElse(printed);
		assertTrue(items.contains("status=ERROR") && items.contains("ExtVirusScanException")
				&& items.contains("Scan status of file ITEMS_1.csv is INFECTED"), items);
		assertTrue(printed.lines().anyMatch(line -> line.startsWith("DATASTORE ORDERS ") && line.contains("status=SUCCEEDED")), printed);
		Map<String, Path> objects = bucket("scan1");
		// ORDERS loads as in the plain data extract: three rows plus two header lines.
		assertEquals(5, gunzip(objects, "DATA_13_ORDERS-").size());
		assertTrue(gunzip(objects, "DATA_13_ITEMS-").isEmpty(), objects.toString());
		// Both were staged; only the clean ones reached the clean bucket.
		try (Stream<Path> staged = Files.list(dir.resolve("oss/ns/stage/EXTRACT_SERVICE"));
				Stream<Path> clean = Files.list(dir.resolve("oss/ns/clean/EXTRACT_SERVICE"))) {
			assertEquals(List.of("scan1-ITEMS_1.csv", "scan1-ORDERS_1.csv", "scan1-ORDERS_2.csv"),
					staged.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
			assertEquals(List.of("scan1-ORDERS_1.csv", "scan1-ORDERS_2.csv"),
					clean.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
		}
	}
}
