/*
 * Runs the SFTP extractor against an in-process SFTP server that serves part of a temporary
 * folder. Fixture files are written under that folder once, before any test runs. The config and
 * dataStore helpers build the job setup and the data store for each test. The tests check the data
 * extract, renaming, chunked reads with a size limit, alias folders, the helper's rename steps and
 * metadata generation on a very wide file.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.python.MetadataGen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.sftp.SftpServer;

/**
 * All tests share one server and one file tree, so a file renamed by one test stays renamed; each
 * test uses its own job id and folders.
 */
class SFTPExtractorImplTest {

	/**
	 * Static, so a single folder holds the remote tree and the local outputs for the whole class.
	 */
	@TempDir
	static Path dir;
	static Path remote;
	static SftpServer server;

	@BeforeAll
	static void startServer() throws IOException {
		remote = dir.resolve("remote");
		// ORDERS_1 has a quoted field that contains a comma and a value with a date but no time.
		// ORDERS_2 has lower-case headers and only two columns. The archive subfolder and the .txt
		// file must not be read.
		write("data/ORDERS/ORDERS_1.csv", "ID,NAME,AMOUNT,CREATED\n1,\"Ann, A\",10.5,2024-01-02 10:00:00\n2,Bob,3,2024-01-03\n");
		write("data/ORDERS/ORDERS_2.csv", "id,name\n3,Cy\n");
		write("data/ORDERS/archive/ORDERS_1.csv", "ID,NAME\n0,old\n");
		write("data/ORDERS/notes.txt", "not data\n");
		Files.createDirectories(remote.resolve("data/LINES"));
		StringBuilder big = new StringBuilder("N,NOTE\n");
		// Grows BIG_1 to over a megabyte while BIG_2 stays a few bytes, so a limit of 0 MB leaves
		// out only BIG_1.
		for (int i = 0; big.length() < 1_200_000; i++) {
			big.append(i).append(',').append("x".repeat(100)).append('\n');
		}
		write("data/BIG/BIG_1.csv", big.toString());
		write("data/BIG/BIG_2.csv", "N,NOTE\n1,small\n");
		// Used through a data store named SALES whose alias is ALIASED.
		write("data/ALIASED/ALIASED_1.csv", "N,NOTE\n5,aliased\n");
		// Port 0 lets the server take a free port, which config reads back through getPort.
		server = new SftpServer(0, remote, "extract", "secret").start();
	}

	@AfterAll
	static void stopServer() throws IOException {
		server.stop();
	}

	static void write(String path, String content) throws IOException {
		Path file = remote.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	/**
	 * The remote folder "/data/" is taken from the server's root; each job writes its output under
	 * out/<jobId>.
	 */
	static ExtractorConfig config(String jobType, long jobId, String password, String... extra) throws IOException {
		Map<String, String> config = new HashMap<>(Map.of("REMOTE_HOST", "127.0.0.1", "REMOTE_PORT",
				String.valueOf(server.getPort()), "USERNAME", "extract", "PASSWORD", password, "SOURCE_TYPE", "SFTP",
				"remoteHostExtractFilesDir", "/data/", "agentId", "local", "sftp.extract.query.retryLimit", "0",
				"EXTRACT_DIR", dir.resolve("out").toString()));
		Path output = Files.createDirectories(dir.resolve("out/" + jobId));
		config.put("EXTRACT_OUTPUT_DIR", output.toString());
		// The extra arguments must come as name and value pairs; an odd count runs past the end of
		// the array.
		for (int i = 0; i < extra.length; i += 2) {
			config.put(extra[i], extra[i + 1]);
		}
		ExtractorConfig extractorConfig = new ExtractorConfig();
		extractorConfig.setConfig(config);
		extractorConfig.setJobId(jobId);
		extractorConfig.setRequestId(String.valueOf(jobId));
		extractorConfig.setJobType(jobType);
		return extractorConfig;
	}

	static SFTPExtractorImpl extractor(ExtractorConfig config) {
		SFTPExtractorImpl extractor = new SFTPExtractorImpl();
		// The helper is placed into the private field by reflection, and then init applies the
		// config.
		ReflectionTestUtils.setField(extractor, "sftpHelper", new SFTPHelper());
		extractor.init(config);
		return extractor;
	}

	/**
	 * Arguments alternate column name and data type; every column is marked to be populated.
	 */
	static ExtractDataStore dataStore(String name, String... columnsAndTypes) {
		DataStore dataStore = new DataStore();
		dataStore.setName(name);
		List<DataStoreColumn> columns = new ArrayList<>();
		for (int i = 0; i < columnsAndTypes.length; i += 2) {
			DataStoreColumn column = new DataStoreColumn();
			column.setName(columnsAndTypes[i]);
			column.setDataType(columnsAndTypes[i + 1]);
			column.setIsPopulate(true);
			columns.add(column);
		}
		dataStore.setColumns(columns);
		return new ExtractDataStore(dataStore);
	}

	static List<String> rows(ResultSet rs) throws Exception {
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			List<String> row = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.add(rs.getString(i));
			}
			// Each row shows as the list's toString, for example "[1, small]"; String.join with
			// one element returns it unchanged.
			rows.add(String.join("|", row.toString()));
		}
		return rows;
	}

	@Test
	void dataExtractReadsTheFolderOwnFilesAndRenamesThem() throws Exception {
		SFTPExtractorImpl extractor = extractor(config("DATA_EXTRACT", 42, "secret"));
		try {
			// Only the two top-level ORDERS files count; the archive copy and notes.txt are left
			// out.
			List<String> files = extractor.queryFiles(dataStore("ORDERS"));
			assertEquals(2, files.size());
			StringBuilder text = new StringBuilder();
			for (String file : files) {
				assertTrue(file.endsWith(".csv.gz"), file);
				try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
					text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			assertTrue(text.toString().contains("\"Ann, A\"") && text.toString().contains("3,Cy"), text.toString());
			assertFalse(text.toString().contains("old"));
			// Renamed with job 42, so later jobs skip the file while this job's rerun below reads
			// it again.
			assertTrue(Files.exists(remote.resolve("data/ORDERS/FAW_PROCESSED_ORDERS_1_42.csv")));
			assertTrue(Files.exists(remote.resolve("data/ORDERS/archive/ORDERS_1.csv")));
			assertTrue(Files.exists(remote.resolve("data/ORDERS/notes.txt")));

			// An empty folder gives no files, not those of the data store before it.
			assertEquals(List.of(), extractor.queryFiles(dataStore("LINES")));

			// A rerun of job 42 takes its renamed files again; the data store's columns that no
			// file has are reported missing, and a file without a column reads null there.
			try (ExtractQueryResult result = extractor.queryData(dataStore("ORDERS", "ID", "NUMBER", "NAME",
					"VARCHAR2", "AMOUNT", "NUMBER", "CREATED", "TIMESTAMP", "GONE", "VARCHAR2"))) {
				assertEquals(java.util.Set.of("GONE"), result.getMissingColumns());
				assertFalse(result.isMissingAllColumns());
				ResultSet rs = result.getResultSet();
				assertEquals(4, rs.getMetaData().getColumnCount());
				assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(4));
				List<String> seen = new ArrayList<>();
				while (rs.next()) {
					// Looks the column up by label, ignoring case, as does "name" below.
					Timestamp created = rs.getTimestamp("CREATED");
					double amount = rs.getDouble(3);
					// For the row from ORDERS_2, AMOUNT is absent: getDouble returns 0, wasNull is
					// true, and the field shows as empty.
					String shown = rs.wasNull() ? "" : String.valueOf(amount);
					seen.add(rs.getInt(1) + "|" + rs.getString("name") + "|" + shown + "|" + created);
				}
				// Sorted so that the check does not depend on the order in which the files are
				// read.
				seen.sort(null);
				// The date-only value reads as midnight; the third row has null for both columns
				// that its file lacks.
				assertEquals(List.of("1|Ann, A|10.5|2024-01-02 10:00:00.0", "2|Bob|3.0|2024-01-03 00:00:00.0",
						"3|Cy||null"), seen);
			}
		} finally {
			extractor.close();
		}
	}

	@Test
	void chunkedPathLeavesOutOversizedFilesAndReadsTheAliasFolder() throws Exception {
		// A limit of 0 MB lets only files that round to zero megabytes through.
		SFTPExtractorImpl extractor = extractor(config("DATA_EXTRACT", 43, "secret", "EXRTSVC_MAX_FILE_SIZE_LIMIT_IN_MB", "0"));
		try {
			ExtractDataStore big = dataStore("BIG");
			assertTrue(extractor.supportsFileChunkDownload());
			// Listing leaves out BIG_1 and records it on the data store.
			assertEquals(List.of("/data/BIG/BIG_2.csv"), extractor.listAllDataFiles(big));
			assertEquals(List.of("BIG_1.csv"), big.getFilesExceedingSizeLimit());
			try (ExtractQueryResult result = extractor.chunkQueryData(big, "/data/BIG/BIG_2.csv")) {
				assertEquals(List.of("[1, small]"), rows(result.getResultSet()));
			}
			assertTrue(Files.exists(remote.resolve("data/BIG/FAW_PROCESSED_BIG_2_43.csv")));
			// A file left out for its size is not renamed, so a later job can still take it.
			assertTrue(Files.exists(remote.resolve("data/BIG/BIG_1.csv")));

			// A data store whose alias differs from its name is read from the alias folder.
			ExtractDataStore sales = dataStore("SALES");
			sales.getDataStore().setAlias("ALIASED");
			assertEquals(List.of("/data/ALIASED/ALIASED_1.csv"), extractor.listAllDataFiles(sales));
			try (ExtractQueryResult result = extractor.chunkQueryData(sales, "/data/ALIASED/ALIASED_1.csv")) {
				assertEquals(List.of("[5, aliased]"), rows(result.getResultSet()));
			}
			assertTrue(Files.exists(remote.resolve("data/ALIASED/FAW_PROCESSED_ALIASED_1_43.csv")));
		} finally {
			extractor.close();
		}
	}

	@Test
	void helperRenamesToThePreDownloadNameAndRenamesANameWithoutAFolder() throws Exception {
		write("data/PRE/PRE_1.csv", "N\n1\n");
		write("TOP_1.csv", "N\n2\n");
		SFTPExtractorImpl extractor = extractor(config("DATA_EXTRACT", 44, "secret"));
		try {
			// The helper is read back from the private field so that its SFTP details can be set
			// directly.
			SFTPHelper helper = (SFTPHelper) ReflectionTestUtils.getField(extractor, "sftpHelper");
			SFTPDetails details = helper.getSftpDetails();
			// A pre-download name other than the file's: the file is renamed to it and read under it.
			details.setFileToExtract("/data/PRE/PRE_1.csv");
			// The file is renamed on the server to this name before it is read, and the local copy
			// must still match its content.
			details.setFileNameBeforeDownload("/data/PRE/PRE_1_LOCKED.csv");
			details.setLocalFile(dir.resolve("out/44/PRE_1.csv").toString());
			helper.extractDataUsingSFTP();
			assertTrue(Files.exists(remote.resolve("data/PRE/PRE_1_LOCKED.csv")));
			assertEquals("N\n1\n", Files.readString(dir.resolve("out/44/PRE_1.csv")));

			// A name without a folder, in the login folder, is read and renamed.
			details.setFileToExtract("TOP_1.csv");
			details.setFileNameBeforeDownload(null);
			details.setFileNameAfterDownload("TOP_1_DONE.csv");
			details.setLocalFile(dir.resolve("out/44/TOP_1.csv").toString());
			helper.extractDataUsingSFTP();
			assertTrue(Files.exists(remote.resolve("TOP_1_DONE.csv")));
		} finally {
			extractor.close();
		}
	}

	@Test
	void metadataGenReadsAnOutputLargerThanThePipeBuffer() throws IOException {
		// A header of 2000 columns makes the script's output large; the test checks that all 2000
		// columns come back.
		Path wide = dir.resolve("WIDE.csv");
		StringBuilder header = new StringBuilder("C0");
		for (int i = 1; i < 2000; i++) {
			header.append(",C").append(i);
		}
		// "1," repeated 1999 times plus a final "1" gives one numeric value per column, so the
		// last column is typed NUMBER.
		Files.writeString(wide, header + "\n" + "1,".repeat(1999) + "1\n");
		Properties props = new Properties();
		// Turns on metadata generation by the script and bounds its run with the timeout property.
		props.putAll(Map.of("SOURCE_TYPE", "SFTP", "sftp.metadata.pythongen.enabled", "true",
				"EXRTSVC_METAGEN_PROCESS_TIMEOUT_IN_MINUTES", "1"));
		DataStoreMeta meta = MetadataGen.getMetadataFromFile(props, wide.toString(), "WIDE");
		assertEquals(2000, meta.getColumnsSize());
		assertEquals("NUMBER", meta.getColumns().get(1999).getDataType());
	}
}
