package oracle.apps.bi.extractservice.extract.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.FileExtractor;
import oracle.apps.bi.extractservice.extract.datahandler.ExtGZipOutputStream;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.Offering;
import oracle.apps.bi.extractservice.python.MetadataGen;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the local files that a file extractor has fetched: data files are CSV with a header line,
 * plain or gzip. The META_DATASTORES file has the columns DATA_STORE_NAME and DATA_STORE_LABEL; a
 * column-metadata file has COLUMN_NAME and, where given, COLUMN_LABEL, DATA_TYPE, WIDTH,
 * PRECISION, SCALE, KEY_SEQUENCE, IS_PRIMARY_KEY, LAST_UPDATE_DATE and CREATION_DATE (flags 1, Y
 * or true), as the loader writes them.
 */
public abstract class FileExtractorImpl implements FileExtractor {

	private final Logger logger = LoggerFactory.getLogger(FileExtractorImpl.class);

	public static final String META_DATASTORES = "META_DATASTORES";
	private static final String METADATA_COL_FILE_PREFIX = "MD_COLUMNS_";

	protected Properties properties;

	/**
	 * Local metadata files, keyed by META_DATASTORES, by a column-metadata prefix, or by a data
	 * store's name where one of its data files stands in for its column metadata.
	 */
	protected Map<String, String> metaFiles;

	/**
	 * Starts empty, so reading before any files are set gives no files rather than a null list.
	 */
	private List<String> dataFiles = new ArrayList<>();

	/**
	 * The list is kept as given; readDataFiles copies it before reading.
	 */
	public void setDataFiles(List<String> dataFiles) {
		this.dataFiles = dataFiles;
	}

	public void setMetaFiles(Map<String, String> metaFiles) {
		this.metaFiles = metaFiles;
	}

	/**
	 * Does not start with the data store's name, so a column file is never taken for data.
	 */
	public String getMetadataColFileNamePrefix(String dataStore) {
		return METADATA_COL_FILE_PREFIX + dataStore;
	}

	@Override
	public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
		return readDataFiles(extractDataStore);
	}

	@Override
	public ExtractQueryResult chunkQueryData(ExtractDataStore extractDataStore, String dataFilePath) {
		return readDataFiles(extractDataStore);
	}

	/**
	 * The data store's columns (all columns of the files where it names none); those that no file
	 * has are reported missing.
	 */
	private ExtractQueryResult readDataFiles(ExtractDataStore extractDataStore) {
		// A copy, so a later setDataFiles does not change the files this result reads.
		List<String> files = new ArrayList<>(dataFiles);
		try {
			List<String> headers = CsvFilesResultSet.readHeaders(files);
			// Without a column order the headers themselves are the names, so no column can be
			// missing.
			List<String> names = extractDataStore.hasColumnOrder() ? extractDataStore.getColumnOrder() : headers;
			Set<String> missing = new LinkedHashSet<>();
			List<String> columns = new ArrayList<>();
			for (String name : names) {
				// Names match headers ignoring case but are kept in the data store's spelling.
				// With no data files every name is kept and none is reported missing.
				if (files.isEmpty() || headers.stream().anyMatch(name::equalsIgnoreCase)) {
					columns.add(name);
				} else {
					missing.add(name);
				}
			}
			// One type per kept column, in the same order, looked up by the data store's spelling.
			int[] types = columns.stream()
					.mapToInt(column -> CsvFilesResultSet.typeOf(extractDataStore.getColumnToDataTypeMap().get(column)))
					.toArray();
			logger.info("{}: {} data files, missing columns {}", extractDataStore.getName(), files.size(), missing);
			// The count covers all names, kept and missing, so isMissingAllColumns compares the
			// missing set against every requested column.
			return new CsvQueryResult(new CsvFilesResultSet(files, columns, types), missing, names.size());
		} catch (IOException e) {
			throw new DataExtractException(e);
		}
	}

	/**
	 * The data files as gzip CSV files (.csv.gz), the form the loader uploads.
	 */
	@Override
	public List<String> queryFiles(ExtractDataStore extractDataStore) {
		List<String> files = new ArrayList<>();
		try {
			for (String file : dataFiles) {
				// Already in the uploaded form, so it is returned as given, neither moved nor made
				// absolute.
				if (file.endsWith(".csv.gz")) {
					files.add(file);
					continue;
				}
				Path source = Paths.get(file);
				// Strips one trailing ".csv", ".gz" or ".csv.gz" before appending ".csv.gz". For
				// example, "a.csv" and "a.gz" both give "a.csv.gz", while "a.txt" gives
				// "a.txt.csv.gz".
				Path target = Paths.get(file.replaceFirst("(\\.csv)?(\\.gz)?$", "") + ".csv.gz");
				if (file.endsWith(".gz")) {
					// A gzip file is only renamed, not recompressed, and REPLACE_EXISTING
					// overwrites a target left by an earlier call.
					Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
				} else {
					// A plain file is compressed into the target, and the source file stays in
					// place.
					try (InputStream in = Files.newInputStream(source);
							OutputStream out = new ExtGZipOutputStream(Files.newOutputStream(target),
									ExtractUtil.getExtractFileCompressLevel(properties))) {
						in.transferTo(out);
					}
				}
				files.add(target.toAbsolutePath().toString());
			}
		} catch (IOException e) {
			throw new DataExtractException(e);
		}
		return files;
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStoresByName(Set<String> dataStoreNames) {
		List<DataStoreInfo> dataStoreInfos = new ArrayList<>();
		// Rows follow the file's order, not the set's. A name listed twice in the file gives two
		// entries, and requested names absent from the file give none.
		try (CSVParser csv = CsvFilesResultSet.open(metaFiles.get(META_DATASTORES))) {
			for (CSVRecord row : csv) {
				String name = value(row, "DATA_STORE_NAME");
				if (dataStoreNames.contains(name)) {
					DataStoreInfo info = new DataStoreInfo();
					info.setName(name);
					// A missing or blank label falls back to the name.
					info.setLabel(StringUtils.defaultIfBlank(value(row, "DATA_STORE_LABEL"), name));
					dataStoreInfos.add(info);
				}
			}
		} catch (IOException e) {
			throw new DataExtractException(e);
		}
		return dataStoreInfos.iterator();
	}

	/**
	 * A data store's column-metadata file where there is one; else the columns of its data file,
	 * typed by the python script, or as text where the script gives nothing.
	 */
	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dataStoreNames) {
		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();
		try {
			for (String name : dataStoreNames) {
				String columnFile = metaFiles.get(getMetadataColFileNamePrefix(name));
				String dataFile = metaFiles.get(name);
				DataStoreMeta dataStoreMeta = null;
				// The column-metadata file wins over a data file kept under the data store's name.
				if (columnFile != null) {
					dataStoreMeta = readColumnFile(name, columnFile);
				} else if (dataFile != null) {
					dataStoreMeta = MetadataGen.getMetadataFromFile(properties, dataFile, name);
					if (dataStoreMeta == null) {
						dataStoreMeta = textColumns(name, dataFile);
					}
				}
				// A name with neither file is skipped, so fewer entries than names can come back.
				if (dataStoreMeta != null) {
					dataStoreMetas.add(dataStoreMeta);
				}
			}
		} catch (IOException e) {
			throw new DataExtractException(e);
		}
		return dataStoreMetas.iterator();
	}

	private DataStoreMeta readColumnFile(String name, String columnFile) throws IOException {
		List<DataStoreColumnMeta> columns = new ArrayList<>();
		try (CSVParser csv = CsvFilesResultSet.open(columnFile)) {
			for (CSVRecord row : csv) {
				DataStoreColumnMeta column = new DataStoreColumnMeta();
				column.setName(value(row, "COLUMN_NAME"));
				column.setLabel(value(row, "COLUMN_LABEL"));
				// Only the type has a default; the other fields stay null when absent or blank.
				column.setDataType(StringUtils.defaultIfBlank(value(row, "DATA_TYPE"), ExtractorUtil.getStringDataType()));
				column.setSize(value(row, "WIDTH"));
				column.setPrecision(value(row, "PRECISION"));
				column.setScale(value(row, "SCALE"));
				column.setKeySequence(value(row, "KEY_SEQUENCE"));
				column.setIsPrimaryKey(flag(row, "IS_PRIMARY_KEY"));
				column.setIsLastUpdateDate(flag(row, "LAST_UPDATE_DATE"));
				column.setIsCreationDate(flag(row, "CREATION_DATE"));
				columns.add(column);
			}
		}
		return dataStoreMeta(name, columns);
	}

	private DataStoreMeta textColumns(String name, String dataFile) throws IOException {
		List<DataStoreColumnMeta> columns = new ArrayList<>();
		for (String header : CsvFilesResultSet.readHeaders(List.of(dataFile))) {
			DataStoreColumnMeta column = new DataStoreColumnMeta();
			column.setName(header);
			column.setDataType(ExtractorUtil.getStringDataType());
			column.setSize(String.valueOf(ExtractorUtil.getSize(ExtractorUtil.getStringDataType())));
			columns.add(column);
		}
		return dataStoreMeta(name, columns);
	}

	private static DataStoreMeta dataStoreMeta(String name, List<DataStoreColumnMeta> columns) {
		DataStoreMeta dataStoreMeta = new DataStoreMeta();
		dataStoreMeta.setName(name);
		dataStoreMeta.setColumns(columns);
		return dataStoreMeta;
	}

	private static String value(CSVRecord row, String column) {
		// isSet is false for a column missing from the header, and trimToNull turns a blank cell
		// into null, so an absent column and an empty cell read the same.
		return row.isSet(column) ? StringUtils.trimToNull(row.get(column)) : null;
	}

	private static boolean flag(CSVRecord row, String column) {
		String value = value(row, column);
		// True for "1" exactly, or "Y" or "true" in any case. Anything else, null included, is
		// false.
		return "1".equals(value) || "Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	@Override
	public List<String> downloadNextFile(ExtractDataStore extractDataStore, String sourceDir) {
		// Not Supported
		return null;
	}

	@Override
	public Map<String, String> fetchPageAttributes(ExtractDataStore extractDataStore) {
		// Not Supported
		return null;
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStoresByOfferings(Set<Offering> offerings) {
		// Not Supported
		return null;
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByOfferings(Set<Offering> offerings) {
		// Not Supported
		return null;
	}

	/**
	 * Only logs; nothing in progress is stopped here.
	 */
	public void cancel() {
		logger.info("Extractor cancel invoked");
	}

	/**
	 * The rows of the data files; the missing columns are those of the data store that no file
	 * has.
	 */
	static class CsvQueryResult implements ExtractQueryResult {
		private final CsvFilesResultSet resultSet;
		private final Set<String> missingColumns;
		private final int columnCount;

		CsvQueryResult(CsvFilesResultSet resultSet, Set<String> missingColumns, int columnCount) {
			this.resultSet = resultSet;
			this.missingColumns = missingColumns;
			this.columnCount = columnCount;
		}

		@Override
		public ResultSet getResultSet() {
			return resultSet;
		}

		@Override
		public boolean isMissingDataStore() {
			// Always false, because this result does not check whether the data store exists.
			return false;
		}

		@Override
		public boolean isMissingAllColumns() {
			// The count guard stops a data store with no names (0 missing of 0) from counting as
			// missing all columns.
			return columnCount > 0 && missingColumns.size() == columnCount;
		}

		@Override
		public boolean hasMissingColumns() {
			return !missingColumns.isEmpty();
		}

		@Override
		public Set<String> getMissingColumns() {
			return missingColumns;
		}

		@Override
		public void close() {
			ExtractUtil.free(resultSet);
		}
	}
}
