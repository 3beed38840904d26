/*
 * Pins FileExtractorUtil's naming and size rules with literal inputs: how a downloaded file is
 * renamed for each job type, which renamed names a later run takes again, which extensions pass
 * the type check, and how the size guard rail reads its properties and records oversized files on
 * the data store.
 */
package oracle.apps.bi.extractservice.extract.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.model.DataStore;

import org.junit.jupiter.api.Test;

class FileExtractorUtilTest {

	@Test
	void renamedFilesAreTakenAgainOnlyByTheirOwnJobAndStillFoundByTheNextDataExtract() {
		// A data extract puts FAW_PROCESSED_ before the base name and the run id before the
		// extension, so ORDERS_1.csv with 42 becomes FAW_PROCESSED_ORDERS_1_42.csv.
		String processed = FileExtractorUtil.getRenameAfterDownload("/in/ORDERS", "ORDERS_1.csv", "42", "DATA_EXTRACT", "csv");
		assertEquals("/in/ORDERS/FAW_PROCESSED_ORDERS_1_42.csv", processed);
		String name = processed.substring(processed.lastIndexOf('/') + 1);
		// A processed file is taken again only by the run whose id it carries; a file that was
		// never renamed never counts as a reprocess.
		assertTrue(FileExtractorUtil.isReProcessFile(name, "42", "FAW_PROCESSED_ORDERS"));
		assertFalse(FileExtractorUtil.isReProcessFile(name, "43", "FAW_PROCESSED_ORDERS"));
		assertFalse(FileExtractorUtil.isReProcessFile("ORDERS_1.csv", "42", "FAW_PROCESSED_ORDERS"));

		// A metadata extract marks the file; the mark of an earlier one is replaced.
		String marked = FileExtractorUtil.getRenameAfterDownload("/in/ORDERS", "ORDERS_1.csv", "7", "META_EXTRACT", "csv");
		assertEquals("/in/ORDERS/ORDERS_1_MD_7.csv", marked);
		// An existing _MD_7 mark is replaced by _MD_8 rather than added to, and a .csv.gz file
		// keeps both extensions after the mark.
		assertEquals("/in/ORDERS/ORDERS_1_MD_8.csv.gz",
				FileExtractorUtil.getRenameAfterDownload("/in/ORDERS", "ORDERS_1_MD_7.csv.gz", "8", "META_EXTRACT", "csv"));
		String markedName = marked.substring(marked.lastIndexOf('/') + 1);
		assertTrue(FileExtractorUtil.isDataFileReProcessInMetaExtract(markedName, "7"));
		assertFalse(FileExtractorUtil.isDataFileReProcessInMetaExtract(markedName, "8"));
		// The marked name still starts with the data store name and passes the csv type check, so
		// a later data extract still picks it up.
		assertTrue(markedName.startsWith("ORDERS") && markedName.contains(".")
				&& FileExtractorUtil.checkFileType("csv", markedName));

		// A connection test renames nothing, and a data extract has no rename before download;
		// both calls return null.
		assertNull(FileExtractorUtil.getRenameAfterDownload("/in/ORDERS", "ORDERS_1.csv", "7", "TEST_CONNECTION", "csv"));
		assertNull(FileExtractorUtil.getRenameBeforeDownload("/in/ORDERS", "ORDERS_1.csv", "7", "DATA_EXTRACT", "csv"));
	}

	@Test
	void fileTypeAndSizeGuardRail() {
		// The extension check ignores case and also accepts the gzipped form, but it rejects any
		// other suffix after csv.
		assertTrue(FileExtractorUtil.checkFileType("csv", "ORDERS_1.CSV"));
		assertTrue(FileExtractorUtil.checkFileType("csv", "ORDERS_1.csv.gz"));
		assertFalse(FileExtractorUtil.checkFileType("csv", "ORDERS_1.txt"));
		assertFalse(FileExtractorUtil.checkFileType("csv", "ORDERS_1.csv.bak"));

		Properties props = new Properties();
		// With no properties set, the guard rail is on and the limit is 1024 MB.
		assertFalse(FileExtractorUtil.isGuardRailDisabled(props));
		assertEquals(1024, FileExtractorUtil.jmcMaxFileSizeLimitInMb(props));
		props.setProperty(FileExtractorUtil.GUARD_RAIL_DISABLED, "true");
		props.setProperty(FileExtractorUtil.MAX_FILE_SIZE_LIMIT_IN_MB, "5");
		assertTrue(FileExtractorUtil.isGuardRailDisabled(props));
		assertEquals(5, FileExtractorUtil.jmcMaxFileSizeLimitInMb(props));

		DataStore dataStore = new DataStore();
		dataStore.setName("ORDERS");
		ExtractDataStore ds = new ExtractDataStore(dataStore);
		// A size equal to the limit passes. A size of 6 against a limit of 5 passes only when the
		// guard rail is disabled; otherwise the file fails and is recorded on the data store, as
		// the last assertion shows.
		assertTrue(FileExtractorUtil.isValidFileSize(false, 5, 5, "ORDERS_1.csv", ds));
		assertTrue(FileExtractorUtil.isValidFileSize(true, 5, 6, "ORDERS_2.csv", ds));
		assertFalse(FileExtractorUtil.isValidFileSize(false, 5, 6, "ORDERS_3.csv", ds));
		assertEquals(List.of("ORDERS_3.csv"), ds.getFilesExceedingSizeLimit());
	}
}
