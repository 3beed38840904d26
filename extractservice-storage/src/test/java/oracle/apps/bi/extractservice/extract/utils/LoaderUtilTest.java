/*
 * Drives LoaderUtil.writeToFileAndUpload with a CsvContentWriter over a two-row H2 in-memory
 * result set. The upload goes through a URL-configured storage provider to a local object storage
 * server rooted in a temporary directory. The test checks the row and file counts, the gzipped CSV
 * including a header for a missing column, the uploaded name with the job's prefix, and the
 * manifest line.
 */
package oracle.apps.bi.extractservice.extract.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import oracle.apps.bi.extractservice.dto.RequestInfo;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.datahandler.CsvContentWriter;
import oracle.apps.bi.extractservice.extract.datahandler.DataFileNameHandler;
import oracle.apps.bi.extractservice.meta.JobContext;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.JobDataDefinition;
import oracle.apps.bi.extractservice.storage.ExternalStorageProvider;
import oracle.apps.bi.extractservice.storage.OciObjStoreParProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.objectstorage.ObjectStorageServer;

/** The alternative writer path, LoaderUtil with CsvContentWriter, through a JobContext as its ExtractJobContext. */
class LoaderUtilTest {

	@TempDir
	Path dir;

	@Test
	void writeToFileAndUploadThroughAJobContext() throws Exception {
		// Port 0 picks a free port; stored objects land under the temp directory, and the server
		// is stopped in finally.
		ObjectStorageServer storage = new ObjectStorageServer(0, dir.resolve("oss")).start();
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:loader")) {
			JobDataDefinition definition = new JobDataDefinition();
			definition.setJobType("DATA_EXTRACT");
			// This prefix is expected at the start of the uploaded object's name.
			definition.setJobConfig(Map.of("EXTERNAL_STORAGE_FILE_NAME_PREFIX", "pfx_"));
			OciObjStoreParProvider provider = new OciObjStoreParProvider();
			// Uploads end up under oss/ns/bk, which matches the namespace and bucket segments of
			// this URL.
			Map<String, String> target = Map.of("OCI_OBJSTORE_PAR_URL", "http://127.0.0.1:" + storage.getPort() + "/p/t/n/ns/b/bk/o/");
			Path out = Files.createDirectories(dir.resolve("out"));
			JobContext jobContext = new JobContext(7, "r1", "t1", "MYSQL", new Properties(), out.toString(), definition,
					List.<ExternalStorageProvider>of(provider), Map.<ExternalStorageProvider, Map<String, String>>of(provider, target),
					new RequestInfo.Builder("test").build());

			DataStore dataStore = new DataStore();
			dataStore.setName("items");
			// GONE is reported missing by the result below, so its header is still written and
			// every row has an empty value for it.
			dataStore.setColumns(List.of(column("ID", "ITEM_ID"), column("NAME", "NAME"), column("GONE", "GONE_HEADER")));
			ExtractDataStore extractDataStore = new ExtractDataStore(dataStore);
			TaskExecutionSummary summary = new TaskExecutionSummary();
			// A fixed run date, which must appear formatted at the end of the manifest line.
			summary.setRunDate(LocalDateTime.of(2024, 5, 1, 12, 0));
			// The second NAME value holds a double quote so that escaping can be checked.
			ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM (VALUES (1, 'a'), (2, 'b\"c')) AS t(ID, NAME)");
			ExtractQueryResult result = new ExtractQueryResult() {
				public ResultSet getResultSet() { return rs; }
				public boolean isMissingDataStore() { return false; }
				public boolean isMissingAllColumns() { return false; }
				public boolean hasMissingColumns() { return true; }
				public Set<String> getMissingColumns() { return Set.of("GONE"); }
				// close does nothing, so the result set stays open until the connection is closed.
				public void close() { }
			};
			CsvContentWriter writer = new CsvContentWriter(jobContext, extractDataStore, result,
					new DataFileNameHandler("DATA_items", Calendar.getInstance(), new SimpleDateFormat("yyyyMMdd_HHmmss")));

			LoaderUtil.writeToFileAndUpload("test - ", jobContext, result, writer, summary);
			// The context's executor is shut down before anything is checked.
			jobContext.shutdownExecService();

			assertEquals(2, summary.getRowsCount());
			assertEquals(1, summary.getFilesCount());
			Path uploaded;
			try (var files = Files.list(dir.resolve("oss/ns/bk"))) {
				uploaded = files.findFirst().orElseThrow();
			}
			String name = uploaded.getFileName().toString();
			assertTrue(name.startsWith("pfx_DATA_items-") && name.endsWith(".csv.gz"), name);
			try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(uploaded.toFile()))) {
				// Headers come from the column headers rather than the names; every value is
				// quoted, and an inner quote is doubled.
				assertEquals("ITEM_ID,NAME,GONE_HEADER\n\"1\",\"a\",\"\"\n\"2\",\"b\"\"c\",\"\"\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			String manifest = Files.readString(out.resolve(jobContext.getJobExecContext().getManifestFileName()));
			// The manifest line starts with the uploaded name and ends with the run date of the
			// summary.
			assertTrue(manifest.startsWith(name + ";") && manifest.trim().endsWith(";2024-05-01 12:00:00"), manifest);
		} finally {
			storage.stop();
		}
	}

	/**
	 * Builds a column marked to be populated, with its own name and CSV header.
	 */
	private static DataStoreColumn column(String name, String header) {
		DataStoreColumn column = new DataStoreColumn();
		column.setName(name);
		column.setColumnHeader(header);
		column.setIsPopulate(true);
		return column;
	}
}
