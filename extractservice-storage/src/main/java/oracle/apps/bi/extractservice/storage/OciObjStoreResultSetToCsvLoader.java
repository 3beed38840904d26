/*
 * Turns extract query results and extract metadata into gzip-compressed CSV files in the job's
 * output directory and sends them to an object store through a pre-authenticated request client.
 * The loader is set up once by `init`. After that, `load`, `loadFiles` or the metadata methods
 * create files through `CsvFileHandler.Builder`, which chains a file, gzip and a byte counter so
 * that writers can move to a new file once the uncompressed byte count reaches the configured
 * split size. Data files are uploaded by `UploadFileTask`s, partly on the job's executor, and each
 * such upload adds a line to the job manifest. Metadata files are uploaded directly, and the
 * manifest content their upload returns is not recorded. One calendar and one date format are
 * shared by every builder and by `loadFiles`, so all file names from one loader come from a single
 * second-by-second sequence.
 */
package oracle.apps.bi.extractservice.storage;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.datahandler.ByteCountOutputStream;
import oracle.apps.bi.extractservice.load.Loader;
import oracle.apps.bi.extractservice.meta.JobContext;
import oracle.apps.bi.extractservice.model.ColumnOption;
import oracle.apps.bi.extractservice.model.ColumnOptionInfo;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.DataStoreOptionInfo;
import oracle.apps.bi.extractservice.model.DataStoreOptions;
import oracle.apps.bi.extractservice.model.RuntimeLogicalDataStoreMapInfo;
import oracle.apps.bi.extractservice.model.TableLink;
import oracle.apps.bi.extractservice.model.TableLinkInfo;
import oracle.apps.bi.extractservice.storage.oci.OciObjStoreParClient;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV file data loader, write a csv file for the supplied extract datastore
 * ResultSet data, compress it using Gzip and uploads csv.gz file to pre-auth OCI
 * object store bucket
 */
public class OciObjStoreResultSetToCsvLoader implements Loader {
	/**
	 * Header lines for the metadata files. Each column list must stay in the same order as the
	 * fields appended by the matching `CsvWriter.writeRow` overload, because headers and rows are
	 * written separately and nothing checks that they agree.
	 */
	private static final String HEADER_LOAD_DATASTORES = "OFFERING_CODE,DATA_STORE_NAME,DATA_STORE_LABEL,IS_EXTENSION,IS_FLASHBACK_INCREMENTAL,IS_PIVOT_TABLE,IS_ROWSCN_INCREMENTAL";
	private static final String HEADER_LOAD_DATASTORE_COLUMNS = "DATA_STORE_NAME,COLUMN_NAME,COLUMN_LABEL,DATA_TYPE,WIDTH,PRECISION,SCALE,KEY_SEQUENCE,IS_EXTENSION,LAST_UPDATE_DATE,COL_CONVERSION,IS_PRIMARY_KEY,CREATION_DATE,ALIAS";
	private static final String HEADER_TABLE_LINKS = "FK_TABLENAME,FK_COLUMNNAME,FK_NAME,TARGET_TABLENAME,TARGET_COLUMNNAME,TYPE";
	private static final String HEADER_COLUMN_OPTIONS = "DATA_STORE_NAME,COLUMN_NAME,COLUMN_OPTION_VALUE,COLUMN_OPTION_NAME";
	private static final String HEADER_DATASTORE_OPTIONS = "DATA_STORE_NAME,DATASTORE_OPTION_VALUE,DATASTORE_OPTION_NAME";

	/**
	 * Header for the runtime logical map file, in the extract type, logical name, source table
	 * order that its `writeRow` appends.
	 */
	private static final String HEADER_RUNTIME_LOGICAL_MAP = "EXTRACT_TYPE,LOGICAL_NAME,SOURCE_TABLE_NAME";
	/**
	 * Formats a run date into the extract date text that `UploadFileTask` appends after a
	 * semicolon to each manifest line.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Shared with every `CsvFileHandler.Builder` and with `newFileName`. Its resolution is one
	 * second, which is why the calendar is advanced by one second for each name.
	 */
	private final SimpleDateFormat fileNameDateFmt = new SimpleDateFormat(
			"yyyyMMdd_HHmmss");
	/**
	 * Holds the last timestamp given out in a file name. It only moves forward, so names from one
	 * loader instance do not repeat, even when many files are created within the same second.
	 */
	private final Calendar fileNameCalendar = Calendar.getInstance();

	/**
	 * Set by `init` and read by every load method; null until `init` runs.
	 */
	JobContext jobContext;
	Map<String, String> config;
	TaskExecutionSummary taskExecutionSummary;
	OciObjStoreParClient ociObjStoreParClient;

	/**
	 * Must run before any load method. It stores the job context and configuration and builds the
	 * object store client from the `OCI_OBJSTORE_PAR_URL` entry together with the rest of the
	 * configuration.
	 */
	@Override
	public void init(JobContext jobContext, Map<String, String> config) {
		this.jobContext = jobContext;
		this.config = config;
		ociObjStoreParClient = new OciObjStoreParClient(
				config.get("OCI_OBJSTORE_PAR_URL"), config);
	}

	/**
	 * Streams one extract query's rows into one or more compressed CSV files and uploads them,
	 * with the column layout supplied by `DataCsvWriteHandler`. Checked failures, including those
	 * thrown while building that handler, are wrapped in a RuntimeException. Runtime failures are
	 * logged and passed on unchanged.
	 */
	@Override
	public void load(ExtractDataStore extractDataStore,
			ExtractQueryResult result) {
		ResultSet resultSet = result.getResultSet();

		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId() + " - "
				+ extractDataStore.getName() + " - ";
		try {
			logger.info("{}loader invoked", premsg);

			String fileNamePrefix = fileNamePrefix(extractDataStore);
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			// The `.jobContext` call sets the write buffer size. Without it the builder would pass
			// zero to the buffered streams, which reject a size that is not positive.
			CsvFileHandler.Builder csvFileHandlerBuilder = new CsvFileHandler.Builder(
					jobContext, fileNamePrefix, fileNameCalendar,
					fileNameDateFmt).jobContext(jobContext);

			writeToFileAndUpload(extractDataStore, resultSet,
					csvFileHandlerBuilder, new DataCsvWriteHandler(
							extractDataStore, result));
		} catch (Exception e) {
			String msg = premsg + "Error occurred - ";
			logger.error("{}", msg, e);
			// Errors already wrapped by `writeToFileAndUpload` are rethrown as they are, so their
			// message is not wrapped a second time.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Uploads compressed files produced elsewhere. Each file is renamed to this loader's data file
	 * name inside its own folder, submitted to the job's executor and counted in the task summary.
	 * The method returns only after every submitted upload has finished.
	 */
	@Override
	public void loadFiles(ExtractDataStore extractDataStore,
			List<String> files) {

		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId() + " - "
				+ extractDataStore.getName() + " - ";
		try {
			logger.info("{}loader files invoked", premsg);

			String fileNamePrefix = fileNamePrefix(extractDataStore);
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			List<Future<Void>> uploadFutures = new ArrayList<Future<Void>>(0);
			List<UploadFileTask> uploadFileTasks = new ArrayList<UploadFileTask>(
					0);

			for (String oldName : files) {
				// A file without the `.csv.gz` suffix stops the whole call. Files earlier in the
				// list have by then already been renamed and submitted.
				if (!oldName.endsWith(".csv.gz")) {
					throw new DataExtractException(
							"Unable to upload data file to object storage. File needs to be gzip compressed csv file: "
									+ oldName);
				}
				// Uses the same naming scheme as the builder, so a file uploaded here is named
				// like one written by `load`: the prefix, a dash, the timestamp, then `.csv.gz`.
				String fileName = newFileName(fileNamePrefix);
				logger.info("{}fileName={}", premsg, fileName);

				File oldFile = new File(oldName);
				// Renamed in its own folder, so the rename stays on the file's filesystem.
				File newFile = new File(oldFile.getParentFile(), fileName);
				// `File.renameTo` reports failure by returning false rather than by throwing, so
				// the result has to be checked here.
				if (!oldFile.renameTo(newFile)) {
					throw new DataExtractException("Unable to rename data file " + oldName + " to " + newFile);
				}

				// The run date from the task summary becomes the extract date recorded with this
				// file's manifest line.
				UploadFileTask task = new UploadFileTask(jobContext, premsg,
						newFile, ociObjStoreParClient, extractDataStore
								.getTaskExecutionSummary().getRunDate()
								.format(formatter));
				uploadFileTasks.add(task);
				uploadFutures.add(jobContext.getExtStoreExecService()
						.submit(task));

				// The size is read from the renamed path after the task has been submitted, so
				// this can run while the upload is in progress.
				extractDataStore.getTaskExecutionSummary().incrFilesSize(
						newFile.length());
				extractDataStore.getTaskExecutionSummary().incrFilesCount(1);
			}

			// `get` blocks until each upload ends and rethrows a task failure as an
			// ExecutionException, which the catch below wraps. Durations are summed only when
			// every upload succeeded.
			for (Future<Void> future : uploadFutures)
				future.get();
			for (UploadFileTask uploadFileTask : uploadFileTasks)
				extractDataStore.getTaskExecutionSummary().incrUploadDuration(
						uploadFileTask.getUploadDuration());
		} catch (Exception e) {
			String msg = premsg + "Error write/upload file";
			logger.error("{}", msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Advances the shared calendar by one second and formats it. If the clock has moved past the
	 * last name's time, the calendar restarts from now; otherwise it keeps counting ahead.
	 * Example: the last name used 10:00:01.5 and now is 10:00:00.7. Now is not after the last
	 * time, so the next name uses 10:00:02.5, whose seconds print as 02.
	 */
	private String newFileName(String fileNamePrefix) {
		Date now = new Date();
		if (now.after(fileNameCalendar.getTime())) {
			fileNameCalendar.setTime(now);
		}
		fileNameCalendar.add(Calendar.SECOND, 1);
		return fileNamePrefix + "-"
				+ fileNameDateFmt.format(fileNameCalendar.getTime()) + ".csv.gz";
	}

	/**
	 * Writes one row per datastore into the datastores metadata file, starting further files once
	 * the split size is passed, and uploads each file directly. Returns the datastore names in
	 * iteration order with duplicates removed. `loadRunTimeLogicalMap` filters its rows by this
	 * set, so this method has to run first.
	 */
	public Set<String> loadDataStores(
			Iterator<DataStoreInfo> dataStoreInfoIterator) {
		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId() + " - loadDataStores - ";
		long time = System.currentTimeMillis();

		// distinct datastore names, used for the runtime logical map
		Set<String> dataStoreNames = new LinkedHashSet<String>();
		try {
			String fileNamePrefix = fileNamePrefixForLoadDataStores();
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			CsvFileHandler.Builder csvFileHandlerBuilder = new CsvFileHandler.Builder(
					jobContext, fileNamePrefix, fileNameCalendar,
					fileNameDateFmt).jobContext(jobContext);
			CsvFileHandler csvFileHandler = null;

			try {
				csvFileHandler = csvFileHandlerBuilder.build();
				logger.debug("{}extractFileName={}", premsg, csvFileHandler
						.getFile().getName());

				Writer writer = csvFileHandler.getBufferedWriter();
				CsvWriter.writeHeader(HEADER_LOAD_DATASTORES, writer);

				// The threshold for starting a new file, in uncompressed bytes as counted above
				// the gzip stream.
				long splitFileSizeInBytes = ExtractUtil
						.getExtractFileSplitSizeInBytes(jobContext
								.getProperties());

				long rowsCount = 0;
				StringBuilder sb = new StringBuilder();
				// With an empty iterator only the header is written, and that header-only file is
				// still uploaded.
				while (dataStoreInfoIterator.hasNext()) {
					DataStoreInfo dataStoreInfo = dataStoreInfoIterator.next();
					dataStoreNames.add(dataStoreInfo
							.getName());
					rowsCount++;

					// The check runs before a row is written, so a file is closed only when
					// another row is waiting. The counter does not include characters still held
					// in the BufferedWriter, so a file can end somewhat above the threshold.
					if (csvFileHandler.getByteCount() >= splitFileSizeInBytes) {
						// Closing finishes the gzip stream, so the file is complete before it is
						// uploaded.
						csvFileHandler.close();
						// upload full file
						ociObjStoreParClient.uploadFileGetManifestContent(
								csvFileHandler.getFile(), csvFileHandler
										.getFile().getName());

						// Each new file gets a fresh name from the shared calendar and its own
						// header line, so every part can be read on its own.
						csvFileHandler = csvFileHandlerBuilder.build();
						logger.debug("{}extractFileName={}", premsg,
								csvFileHandler.getFile().getName());

						writer = csvFileHandler.getBufferedWriter();
						CsvWriter.writeHeader(HEADER_LOAD_DATASTORES, writer);
					}

					CsvWriter.writeRow(dataStoreInfo, writer, sb);
				}

				// A row is written right after every split, so the file closed here holds only a
				// header only when the iterator was empty.
				csvFileHandler.close();
				logger.info("{}rowsCount={}", premsg, rowsCount);

				// upload last file
				ociObjStoreParClient.uploadFileGetManifestContent(csvFileHandler
						.getFile(), csvFileHandler.getFile().getName());
			} catch (Exception e) {
				String msg = premsg + "Error write/upload file";
				logger.error("{}", msg, e);
				throw new RuntimeException(msg, e);
			} finally {
				// Runs on success and on failure. The handler may already be closed here, and it
				// is null when the first build failed.
				ExtractUtil.free(csvFileHandler);
				logger.info("{} timeInMs={}", premsg,
						(System.currentTimeMillis() - time));
			}
		} catch (Exception e) {
			String msg = premsg + "Error occurred - ";
			logger.error("{}", msg, e);
			// The inner catch already wraps errors from writing and uploading, so they pass
			// through here without another layer.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(msg, e);
		}
		return dataStoreNames;
	}

	/**
	 * Writes one row per column of each datastore into the columns metadata file, and gathers
	 * table links, column options and datastore options along the way. After the columns file is
	 * uploaded, each non-empty collection is written to its own file, so those files are only
	 * produced once the whole iterator has been read.
	 */
	public void loadDataStoreColumns(
			Iterator<DataStoreMeta> dataStoreMetaIterator) {
		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId()
				+ " - loadDataStoreColumns - ";
		long time = System.currentTimeMillis();
		// List for Table link
		List<TableLinkInfo> tableLinks = new ArrayList<TableLinkInfo>();
		// List for Column option
		List<ColumnOptionInfo> columnOptions = new ArrayList<ColumnOptionInfo>();
		// List for Datastore options
		List<DataStoreOptionInfo> dataStoreOptionInfos = new ArrayList<DataStoreOptionInfo>();

		try {
			String fileNamePrefix = fileNamePrefixForLoadDataStoreColumns();
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			CsvFileHandler.Builder csvFileHandlerBuilder = new CsvFileHandler.Builder(
					jobContext, fileNamePrefix, fileNameCalendar,
					fileNameDateFmt).jobContext(jobContext);
			CsvFileHandler csvFileHandler = null;

			try {
				csvFileHandler = csvFileHandlerBuilder.build();
				logger.debug("{}extractFileName={}", premsg, csvFileHandler
						.getFile().getName());

				Writer writer = csvFileHandler.getBufferedWriter();
				CsvWriter.writeHeader(HEADER_LOAD_DATASTORE_COLUMNS, writer);

				long splitFileSizeInBytes = ExtractUtil
						.getExtractFileSplitSizeInBytes(jobContext
								.getProperties());

				long rowsCount = 0;
				StringBuilder sb = new StringBuilder();
				while (dataStoreMetaIterator.hasNext()) {
					DataStoreMeta dataStoreMeta = dataStoreMetaIterator.next();
					// Datastore options are collected even for a datastore with no columns,
					// because `CsvWriter.writeRow` skips such a datastore only after this point.
					DataStoreOptions dataStoreOptions = dataStoreMeta
							.getDataStoreOptions();
					if (dataStoreOptions != null) {
						addDataStoreOptionInfo(dataStoreOptions,
								dataStoreMeta.getName(), dataStoreOptionInfos);
					}
					if (csvFileHandler.getByteCount() >= splitFileSizeInBytes) {
						csvFileHandler.close();
						// upload full file
						ociObjStoreParClient.uploadFileGetManifestContent(
								csvFileHandler.getFile(), csvFileHandler
										.getFile().getName());

						csvFileHandler = csvFileHandlerBuilder.build();
						logger.debug("{}extractFileName={}", premsg,
								csvFileHandler.getFile().getName());

						writer = csvFileHandler.getBufferedWriter();
						CsvWriter.writeHeader(HEADER_LOAD_DATASTORE_COLUMNS,
								writer);
					}

					// Besides writing the column rows, this call fills `tableLinks` and
					// `columnOptions` for the follow-up files.
					CsvWriter.writeRow(dataStoreMeta, tableLinks,
							columnOptions, writer, sb);
					// Counts the columns reported by the datastore, not the lines written. A
					// datastore without a column list writes nothing but may still add to this
					// count.
					rowsCount += dataStoreMeta.getColumnsSize();
				}

				csvFileHandler.close();
				logger.info("{}rowsCount={}", premsg, rowsCount);

				// upload last file
				ociObjStoreParClient.uploadFileGetManifestContent(csvFileHandler
						.getFile(), csvFileHandler.getFile().getName());

				// An empty collection produces no file at all, unlike the columns file, which is
				// uploaded even when it holds only its header.
				if (tableLinks.size() > 0)
					loadTableLinks(tableLinks);

				if (columnOptions.size() > 0)
					loadColumnOptions(columnOptions);

				if (dataStoreOptionInfos.size() > 0)
					loadDataStoreOptions(dataStoreOptionInfos);
			} catch (Exception e) {
				String msg = premsg + "Error write/upload file";
				logger.error("{}", msg, e);
				throw new RuntimeException(msg, e);
			} finally {
				ExtractUtil.free(csvFileHandler);
				logger.info("{} timeInMs={}", premsg,
						(System.currentTimeMillis() - time));
			}
		} catch (Exception e) {
			String msg = premsg + "Error occurred - ";
			logger.error("{}", msg, e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Turns each entry of the datastore's option map into one option record tagged with the
	 * datastore name. The records follow the map's key iteration order.
	 */
	private void addDataStoreOptionInfo(DataStoreOptions dataStoreOptions,
			String dataStoreName, List<DataStoreOptionInfo> dataStoreOptionInfos) {

		Map<String, String> dsOptions = dataStoreOptions.getDsOptions();
		for (String optionName : dsOptions.keySet()) {
			DataStoreOptionInfo dataStoreOptionInfo = new DataStoreOptionInfo(
					dataStoreName, optionName, dsOptions.get(optionName));
			dataStoreOptionInfos.add(dataStoreOptionInfo);
		}

	}

	/**
	 * Writes the collected table links to their own metadata file, using the same write, split and
	 * upload steps as `loadDataStores`. It is called only with a non-empty list.
	 */
	private void loadTableLinks(List<TableLinkInfo> tableLinks) {

		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId() + " - loadTableLinks - ";
		long time = System.currentTimeMillis();

		try {
			String fileNamePrefix = fileNamePrefixForLoadTableLinks();
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			CsvFileHandler.Builder csvFileHandlerBuilder = new CsvFileHandler.Builder(
					jobContext, fileNamePrefix, fileNameCalendar,
					fileNameDateFmt).jobContext(jobContext);
			CsvFileHandler csvFileHandler = null;

			try {
				csvFileHandler = csvFileHandlerBuilder.build();
				logger.debug("{}extractFileName={}", premsg, csvFileHandler
						.getFile().getName());

				Writer writer = csvFileHandler.getBufferedWriter();
				CsvWriter.writeHeader(HEADER_TABLE_LINKS, writer);

				long splitFileSizeInBytes = ExtractUtil
						.getExtractFileSplitSizeInBytes(jobContext
								.getProperties());

				long rowsCount = 0;
				StringBuilder sb = new StringBuilder();
				// Rows are counted after they are written, so `rowsCount` equals the lines in all
				// parts, not counting their headers.
				for (TableLinkInfo tableLinkInfo : tableLinks) {
					if (csvFileHandler.getByteCount() >= splitFileSizeInBytes) {
						csvFileHandler.close();
						// upload full file
						ociObjStoreParClient.uploadFileGetManifestContent(
								csvFileHandler.getFile(), csvFileHandler
										.getFile().getName());

						csvFileHandler = csvFileHandlerBuilder.build();
						logger.debug("{}extractFileName={}", premsg,
								csvFileHandler.getFile().getName());

						writer = csvFileHandler.getBufferedWriter();
						CsvWriter.writeHeader(HEADER_TABLE_LINKS, writer);
					}

					CsvWriter.writeRow(tableLinkInfo, writer, sb);
					rowsCount++;
				}

				csvFileHandler.close();
				logger.info("{}rowsCount={}", premsg, rowsCount);

				// upload last file
				ociObjStoreParClient.uploadFileGetManifestContent(csvFileHandler
						.getFile(), csvFileHandler.getFile().getName());
			} catch (Exception e) {
				String msg = premsg + "Error write/upload file";
				logger.error("{}", msg, e);
				throw new RuntimeException(msg, e);
			} finally {
				ExtractUtil.free(csvFileHandler);
				logger.info("{} timeInMs={}", premsg,
						(System.currentTimeMillis() - time));
			}
		} catch (Exception e) {
			String msg = premsg + "Error occurred - ";
			logger.error("{}", msg, e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(msg, e);
		}

	}

	/**
	 * Writes the collected column options to their own metadata file, splitting and uploading the
	 * same way as the other metadata writers.
	 */
	private void loadColumnOptions(List<ColumnOptionInfo> columnOptions) {

		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId() + " - loadColumnOptions - ";
		long time = System.currentTimeMillis();

		try {
			String fileNamePrefix = fileNamePrefixForLoadColumnOptions();
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			CsvFileHandler.Builder csvFileHandlerBuilder = new CsvFileHandler.Builder(
					jobContext, fileNamePrefix, fileNameCalendar,
					fileNameDateFmt).jobContext(jobContext);
			CsvFileHandler csvFileHandler = null;

			try {
				csvFileHandler = csvFileHandlerBuilder.build();
				logger.debug("{}extractFileName={}", premsg, csvFileHandler
						.getFile().getName());

				Writer writer = csvFileHandler.getBufferedWriter();
				CsvWriter.writeHeader(HEADER_COLUMN_OPTIONS, writer);

				long splitFileSizeInBytes = ExtractUtil
						.getExtractFileSplitSizeInBytes(jobContext
								.getProperties());
				long rowsCount = 0;
				StringBuilder sb = new StringBuilder();
				for (ColumnOptionInfo columnOptionInfo : columnOptions) {
					if (csvFileHandler.getByteCount() >= splitFileSizeInBytes) {
						csvFileHandler.close();
						// upload full file
						ociObjStoreParClient.uploadFileGetManifestContent(
								csvFileHandler.getFile(), csvFileHandler
										.getFile().getName());

						csvFileHandler = csvFileHandlerBuilder.build();
						logger.debug("{}extractFileName={}", premsg,
								csvFileHandler.getFile().getName());

						writer = csvFileHandler.getBufferedWriter();
						CsvWriter.writeHeader(HEADER_COLUMN_OPTIONS, writer);
					}

					CsvWriter.writeRow(columnOptionInfo, writer, sb);
					rowsCount++;
				}

				csvFileHandler.close();
				logger.info("{}rowsCount={}", premsg, rowsCount);

				// upload last file
				ociObjStoreParClient.uploadFileGetManifestContent(csvFileHandler
						.getFile(), csvFileHandler.getFile().getName());
			} catch (Exception e) {
				String msg = premsg + "Error write/upload file";
				logger.error("{}", msg, e);
				throw new RuntimeException(msg, e);
			} finally {
				ExtractUtil.free(csvFileHandler);
				logger.info("{} timeInMs={}", premsg,
						(System.currentTimeMillis() - time));
			}
		} catch (Exception e) {
			String msg = premsg + "Error occurred - ";
			logger.error("{}", msg, e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Writes the datastore options collected by `addDataStoreOptionInfo` to their own metadata
	 * file in the same way.
	 */
	private void loadDataStoreOptions(List<DataStoreOptionInfo> dataStoreOptionInfos) {

		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId()
				+ " - loadDataStoreOptions - ";
		long time = System.currentTimeMillis();

		try {
			String fileNamePrefix = fileNamePrefixForLoadDataStoreOptions();
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			CsvFileHandler.Builder csvFileHandlerBuilder = new CsvFileHandler.Builder(
					jobContext, fileNamePrefix, fileNameCalendar,
					fileNameDateFmt).jobContext(jobContext);
			CsvFileHandler csvFileHandler = null;

			try {
				csvFileHandler = csvFileHandlerBuilder.build();
				logger.debug("{}extractFileName={}", premsg, csvFileHandler
						.getFile().getName());

				Writer writer = csvFileHandler.getBufferedWriter();
				CsvWriter.writeHeader(HEADER_DATASTORE_OPTIONS, writer);

				long splitFileSizeInBytes = ExtractUtil
						.getExtractFileSplitSizeInBytes(jobContext
								.getProperties());

				long rowsCount = 0;
				StringBuilder sb = new StringBuilder();
				for (DataStoreOptionInfo dataStoreOptionInfo : dataStoreOptionInfos) {
					if (csvFileHandler.getByteCount() >= splitFileSizeInBytes) {
						csvFileHandler.close();
						// upload full file
						ociObjStoreParClient.uploadFileGetManifestContent(
								csvFileHandler.getFile(), csvFileHandler
										.getFile().getName());

						csvFileHandler = csvFileHandlerBuilder.build();
						logger.debug("{}extractFileName={}", premsg,
								csvFileHandler.getFile().getName());

						writer = csvFileHandler.getBufferedWriter();
						CsvWriter.writeHeader(HEADER_DATASTORE_OPTIONS, writer);
					}

					CsvWriter.writeRow(dataStoreOptionInfo, writer, sb);
					rowsCount++;
				}

				csvFileHandler.close();
				logger.info("{}rowsCount={}", premsg, rowsCount);

				// upload last file
				ociObjStoreParClient.uploadFileGetManifestContent(csvFileHandler
						.getFile(), csvFileHandler.getFile().getName());
			} catch (Exception e) {
				String msg = premsg + "Error write/upload file";
				logger.error("{}", msg, e);
				throw new RuntimeException(msg, e);
			} finally {
				ExtractUtil.free(csvFileHandler);
				logger.info("{} timeInMs={}", premsg,
						(System.currentTimeMillis() - time));
			}
		} catch (Exception e) {
			String msg = premsg + "Error occurred - ";
			logger.error("{}", msg, e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Writes only those runtime logical map entries whose source table and logical name are set
	 * and whose source table appears in `dataStoreNames`, the set returned by `loadDataStores`.
	 * All other entries are read and counted but not written.
	 */
	public void loadRunTimeLogicalMap(
			Iterator<RuntimeLogicalDataStoreMapInfo> runtimeLogicalDataStoreMapInfoIterator,
			Set<String> dataStoreNames) {
		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId() + " - loadRuntimeLogicalMap - ";
				
		long time = System.currentTimeMillis();
		try {
			String fileNamePrefix = fileNamePrefixForRuntimeLogicalMap();
			logger.info("{}fileNamePrefix={}", premsg, fileNamePrefix);

			CsvFileHandler.Builder csvFileHandlerBuilder = new CsvFileHandler.Builder(
					jobContext, fileNamePrefix, fileNameCalendar,
					fileNameDateFmt).jobContext(jobContext);
			CsvFileHandler csvFileHandler = null;

			try {
				csvFileHandler = csvFileHandlerBuilder.build();
				logger.debug("{}extractFileName={}", premsg, csvFileHandler
						.getFile().getName());

				Writer writer = csvFileHandler.getBufferedWriter();
				CsvWriter.writeHeader(HEADER_RUNTIME_LOGICAL_MAP, writer);

				long splitFileSizeInBytes = ExtractUtil
						.getExtractFileSplitSizeInBytes(jobContext
								.getProperties());

				long rowsCount = 0;
				StringBuilder sb = new StringBuilder();
				while (runtimeLogicalDataStoreMapInfoIterator.hasNext()) {
					// The split test runs before `next()`, so a new file is opened only when
					// another entry exists. That entry may still be filtered out, which can leave
					// a part holding only its header.
					if (csvFileHandler.getByteCount() >= splitFileSizeInBytes) {
						csvFileHandler.close();
						// upload full file
						ociObjStoreParClient.uploadFileGetManifestContent(
								csvFileHandler.getFile(), csvFileHandler
										.getFile().getName());

						csvFileHandler = csvFileHandlerBuilder.build();
						logger.debug("{}extractFileName={}", premsg,
								csvFileHandler.getFile().getName());

						writer = csvFileHandler.getBufferedWriter();
						CsvWriter.writeHeader(HEADER_RUNTIME_LOGICAL_MAP,
								writer);
					}

					// Counts every entry read, including those skipped by the filter below, so the
					// logged count can be higher than the number of rows written.
					rowsCount++;
					RuntimeLogicalDataStoreMapInfo runtimeLogicalDataStoreMapInfo = runtimeLogicalDataStoreMapInfoIterator
							.next();
					String sourceTableName = runtimeLogicalDataStoreMapInfo
							.getSourceTableName();
					// Without these null checks, `writeRow` would append the text "null" between
					// the quotes. Matching against the names set is exact and case-sensitive.
					if ((runtimeLogicalDataStoreMapInfo.getSourceTableName() != null)
							&& (runtimeLogicalDataStoreMapInfo.getLogicalName() != null)
							&& dataStoreNames.contains(sourceTableName))
						CsvWriter.writeRow(runtimeLogicalDataStoreMapInfo,
								writer, sb);
				}

				csvFileHandler.close();
				logger.info("{} rowsCount for Runtime Logical Map={}", premsg, rowsCount);

				// upload last file
				ociObjStoreParClient.uploadFileGetManifestContent(csvFileHandler
						.getFile(), csvFileHandler.getFile().getName());
			} catch (Exception e) {
				String msg = premsg + "Error write/upload file";
				logger.error("{}", msg, e);
				throw new RuntimeException(msg, e);
			} finally {
				ExtractUtil.free(csvFileHandler);
				logger.info("{} timeInMs={}", premsg,
						(System.currentTimeMillis() - time));
			}
		} catch (Exception e) {
			String msg = premsg + "Error occurred - ";
			logger.error("{}", msg, e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(msg, e);
		}

	}

	/**
	 * Frees the object store client built in `init`, which every upload path in this class uses.
	 */
	@Override
	public void close() {
		ExtractUtil.free(ociObjStoreParClient);
	}

	/**
	 * Method to read the ResultSet information, write into csv file, compress it
	 * and upload to pre-authenticated url
	 * @param extractDataStore
	 * @param rs
	 * @param csvFileHandlerBuilder
	 * @param csvWriteHandler
	 */
	void writeToFileAndUpload(ExtractDataStore extractDataStore, ResultSet rs,
			CsvFileHandler.Builder csvFileHandlerBuilder,
			DataCsvWriteHandler csvWriteHandler) {
		// init common premsg string to prefix on all log messages of this method
		String premsg = jobContext.getRequestId() + " - "
				+ extractDataStore.getName() + " - ";
		// Start time for both the extract duration recorded below and the total time logged in the
		// finally block.
		long time = System.currentTimeMillis();

		// Keeps every task so that upload durations can be summed at the end, while
		// `uploadFutures` is trimmed as uploads finish.
		List<UploadFileTask> uploadFileTasks = new ArrayList<UploadFileTask>(0);
		List<Future<Void>> uploadFutures = new ArrayList<Future<Void>>(0);
		CsvFileHandler csvFileHandler = null;

		try {
			// get new/first file
			csvFileHandler = csvFileHandlerBuilder.build();
			logger.debug("{}extractFileName={}", premsg,
					csvFileHandler.getFile().getName());

			Writer writer = csvFileHandler.getBufferedWriter();

			// Every part, including the first, begins with the same header line.
			csvWriteHandler.writeHeader(writer);
			long splitFileSizeInBytes = ExtractUtil
					.getExtractFileSplitSizeInBytes(jobContext.getProperties());
			long rowsCount = 0L;
			// Each row is fetched before the split test, so a new file is opened only when there
			// is a row to put into it.
			while (rs.next()) {
				rowsCount++;

				// Intermediate parts are uploaded on the job's executor while reading continues.
				if (csvFileHandler.getByteCount() >= splitFileSizeInBytes) {
					closeFileAndUpload(jobContext, premsg, csvFileHandler,
							uploadFileTasks, uploadFutures, true,
							extractDataStore.getTaskExecutionSummary());

					// get new file
					csvFileHandler = csvFileHandlerBuilder.build();
					logger.debug("{}extractFileName={}", premsg,
							csvFileHandler.getFile().getName());

					writer = csvFileHandler.getBufferedWriter();
					csvWriteHandler.writeHeader(writer);
				}

				csvWriteHandler.writeRow(writer, rs);
			}

			// The extract duration is whole seconds of reading and writing, by integer division:
			// 2999 ms counts as 2.
			extractDataStore.getTaskExecutionSummary().incrRowsCount(rowsCount);
			extractDataStore.getTaskExecutionSummary().incrExtractDuration(
					(System.currentTimeMillis() - time) / 1000);

			// The last part is uploaded on this thread (`uploadConcurrent` is false), so this call
			// returns once it is stored. Earlier parts may still be running.
			closeFileAndUpload(jobContext, premsg, csvFileHandler,
					uploadFileTasks, uploadFutures, false,
					extractDataStore.getTaskExecutionSummary());

			// Waits for any earlier parts still in flight. A failed upload surfaces here as an
			// ExecutionException.
			for (Future<Void> future : uploadFutures)
				future.get();
			// The sum includes the last, synchronous task, because `closeFileAndUpload` also adds
			// it to the task list.
			for (UploadFileTask uploadFileTask : uploadFileTasks)
				extractDataStore.getTaskExecutionSummary().incrUploadDuration(
						uploadFileTask.getUploadDuration());
		} catch (Exception e) {
			String msg = premsg + "Error write/upload file";
			logger.error("{}", msg, e);
			throw new RuntimeException(msg, e);
		} finally {
			// The handler is freed again here after its close, and also when an error happens in
			// the middle of a part.
			ExtractUtil.free(csvFileHandler);
			logger.info("{}writeToFileAndUpload timeInMs={}", premsg,
					(System.currentTimeMillis() - time));
		}
	}

	/**
	 * create file name prefix for extract data store
	 * @param extractDataStore
	 * @return
	 */
	String fileNamePrefix(ExtractDataStore extractDataStore) {
		// Builds `DATA_<jobId>_<name>-<requestId>`. The name is the datastore's file name if set,
		// otherwise its name with dots turned into underscores and lower-cased. Example: name
		// `Fin.GL_Balance` with job id 7 and request id R1 gives `DATA_7_fin_gl_balance-R1`. The
		// builder then appends a dash and a timestamp.
		String fileNamePrefix = "DATA_" + jobContext.getJobId() + "_";

		String fileName = extractDataStore.getFileName();
		if (fileName != null && !fileName.isEmpty())
			fileNamePrefix += fileName;
		else
			fileNamePrefix += extractDataStore.getName()
					.replace('.', '_').toLowerCase();

		fileNamePrefix += "-" + jobContext.getRequestId();
		return fileNamePrefix;
	}

	/**
	 * create file name prefix for load datastore
	 * @return
	 */
	String fileNamePrefixForLoadDataStores() {
		// Metadata prefixes use the request id, not the job id, followed by a fixed suffix for
		// each kind of metadata, so each kind gets its own name series.
		return "META_" + jobContext.getRequestId() + "_datastores_all";
	}

	/**
	 * create file name prefix for load datastore columns
	 * @return
	 */
	String fileNamePrefixForLoadDataStoreColumns() {
		return "META_" + jobContext.getRequestId() + "_datastorecols_all";
	}

	/**
	 * create file name prefix for load runtimelogicalmap
	 * @return
	 */
	String fileNamePrefixForRuntimeLogicalMap() {
		return "META_" + jobContext.getRequestId() + "_runtimelogicalmap_all";
	}

	/**
	 * create file name prefix for extract table links
	 * @return
	 */
	String fileNamePrefixForLoadTableLinks() {
		return "META_" + jobContext.getRequestId() + "_tablelinks_all";
	}

	/**
	 * create file name prefix for extract column options
	 * @return
	 */
	String fileNamePrefixForLoadColumnOptions() {
		return "META_" + jobContext.getRequestId() + "_columnoptions_all";
	}

	/**
	 * create file name prefix for extract datastore options
	 * @return
	 */
	String fileNamePrefixForLoadDataStoreOptions() {
		return "META_" + jobContext.getRequestId() + "_datastoreoptions_all";
	}

	/**
	 * close the file and upload it to pre-auth url
	 * @param jobContext
	 * @param premsg
	 * @param csvFileHandler
	 * @param uploadFileTasks
	 * @param uploadFutures
	 * @param uploadConcurrent
	 * @param execSummary
	 * @throws Exception
	 */
	private void closeFileAndUpload(JobContext jobContext, String premsg,
			CsvFileHandler csvFileHandler,
			List<UploadFileTask> uploadFileTasks,
			List<Future<Void>> uploadFutures, boolean uploadConcurrent,
			TaskExecutionSummary execSummary) throws Exception {
		// Closing first writes the gzip trailer, so the length logged and added to the summary is
		// the final compressed size.
		csvFileHandler.close();
		logger.info("{}fileName={}, fileSize={}", premsg, csvFileHandler
				.getFile().getName(), csvFileHandler.getFile().length());

		execSummary.incrFilesSize(csvFileHandler.getFile().length());
		execSummary.incrFilesCount(1);

		// Collects the results of uploads that have already finished, so a failure is reported at
		// the next split instead of only at the end. Finished futures are removed, which keeps the
		// list to those still running.
		Iterator<Future<Void>> iter = uploadFutures.iterator();
		while (iter.hasNext()) {
			Future<Void> uploadFuture = iter.next();
			if (uploadFuture.isDone()) {
				uploadFuture.get();
				iter.remove();
			}
		}

		// submit async file upload
		UploadFileTask task = new UploadFileTask(jobContext, premsg,
				csvFileHandler.getFile(), ociObjStoreParClient, execSummary
						.getRunDate().format(formatter));

		// The task is recorded before it runs, so its duration is summed even when it runs on this
		// thread.
		uploadFileTasks.add(task);
		if (uploadConcurrent) {
			uploadFutures.add(jobContext.getExtStoreExecService().submit(task));
		} else {
			// Runs the upload synchronously, and any exception goes straight to the caller.
			task.call();
		}
	}

	/**
	 * Helper class to create/provide resources for an extract file
	 */
	static class CsvFileHandler implements AutoCloseable {
		/**
		 * The compressed file on disk, named `<prefix>-<timestamp>.csv.gz`.
		 */
		final File file;
		/**
		 * Counts uncompressed UTF-8 bytes that have left the writer chain. It sits just above the
		 * buffering in front of gzip and is used for the split test.
		 */
		final ByteCountOutputStream byteCountOutputStream;
		final BufferedWriter bufferedWriter;

		CsvFileHandler(File file, ByteCountOutputStream byteCountOutputStream,
				BufferedWriter bufferedWriter) {
			this.file = file;
			this.byteCountOutputStream = byteCountOutputStream;
			this.bufferedWriter = bufferedWriter;
		}

		File getFile() {
			return file;
		}

		BufferedWriter getBufferedWriter() {
			return bufferedWriter;
		}

		/**
		 * Lags behind what has been written by whatever the BufferedWriter and the character
		 * encoder still hold.
		 */
		public long getByteCount() {
			return byteCountOutputStream.getCount();
		}

		@Override
		public void close() {
			// closing the outermost writer closes the whole stream chain,
			// including the gzip stream
			ExtractUtil.free(bufferedWriter);
		}

		/**
		 * Builder to create CsvFileHandler instances
		 */
		static class Builder {
			/**
			 * The naming state. The calendar and the format are the loader's own instances, shared
			 * across all of its builders.
			 */
			final String fileNamePrefix;
			final Calendar fileNameCalendar;
			final SimpleDateFormat fileNameDateFmt;
			final String extractDirPath;
			/**
			 * Zero until `jobContext(...)` sets it. `build` passes it to BufferedOutputStream and
			 * BufferedWriter, which throw IllegalArgumentException for a size of zero or less.
			 */
			int fileWriteBufferSize;

			Builder(JobContext jobContext, String fileNamePrefix,
					Calendar fileNameCalendar, SimpleDateFormat fileNameDateFmt) {
				this.fileNamePrefix = fileNamePrefix;
				this.fileNameCalendar = fileNameCalendar;
				this.fileNameDateFmt = fileNameDateFmt;
				this.extractDirPath = jobContext.getOutputDirPath();
			}

			/**
			 * Reads the write buffer size from the job properties and returns the builder for
			 * chaining.
			 */
			Builder jobContext(JobContext jobContext) {
				Properties props = jobContext.getProperties();
				fileWriteBufferSize = ExtractUtil.getExtractFileWriteBufferSize(props);
				return this;
			}

			/**
			 * create the next file name, advancing the timestamp by a second
			 * to keep names unique
			 * @return
			 */
			private String newFileName() {
				// Same stepping as the loader's `newFileName`, but without the extension, which
				// `build` adds.
				Date now = new Date();
				if (now.after(fileNameCalendar.getTime())) {
					fileNameCalendar.setTime(now);
				}
				fileNameCalendar.add(Calendar.SECOND, 1);
				return fileNamePrefix + "-"
						+ fileNameDateFmt.format(fileNameCalendar.getTime());
			}

			/**
			 * creates a new File & OutputWriter with next file name for every invocation
			 * @return
			 */
			CsvFileHandler build() {
				// Each call produces a distinct name and opens a new file in the output directory.
				String fileNameNoExt = newFileName();
				String fileNameCsvExt = fileNameNoExt + ".csv";
				String fileNameGzipExt = fileNameCsvExt + ".gz";

				FileOutputStream fout = null;
				GZIPOutputStream gout = null;
				ByteCountOutputStream bcout = null;
				BufferedWriter bufferedWriter = null;

				BufferedOutputStream bufferedOutputStream = null;
				BufferedOutputStream bufferedGzipOutputStream = null;
				OutputStreamWriter outputStreamWriter = null;

				try {
					File file = new File(extractDirPath, fileNameGzipExt);
					// Streams are created from the file outward. Each is kept in its own variable
					// so that a failure part way through can free exactly those already opened.
					fout = new FileOutputStream(file);
					bufferedOutputStream = new BufferedOutputStream(fout,
							fileWriteBufferSize);
					// Buffering sits on both sides of the gzip stream. The inner buffer batches
					// compressed output for the file, and the outer one batches uncompressed bytes
					// fed to the compressor.
					gout = new GZIPOutputStream(bufferedOutputStream);
					bufferedGzipOutputStream = new BufferedOutputStream(gout,
							fileWriteBufferSize);
					// The counter sits above the outer buffer, so it counts uncompressed bytes as
					// the writer hands them down.
					bcout = new ByteCountOutputStream(bufferedGzipOutputStream);

					// Text is encoded as UTF-8 whatever the platform default is.
					outputStreamWriter = new OutputStreamWriter(bcout,
							StandardCharsets.UTF_8);
					bufferedWriter = new BufferedWriter(outputStreamWriter,
							fileWriteBufferSize);

					return new CsvFileHandler(file, bcout, bufferedWriter);
				} catch (Exception e) {
					ExtractUtil.free(fout);
					ExtractUtil.free(bufferedOutputStream);
					ExtractUtil.free(gout);
					ExtractUtil.free(bufferedGzipOutputStream);
					ExtractUtil.free(bcout);
					ExtractUtil.free(outputStreamWriter);
					ExtractUtil.free(bufferedWriter);

					throw new RuntimeException("Error CsvFileCreation", e);
				}
			}
		}
	}

	/**
	 * DataCsvWriteHandler handles the writing of the ResultSet data to csv
	 * files
	 */
	static class DataCsvWriteHandler {
		ExtractDataStore extractDataStore;
		ResultSetMetaData rsMeta;
		List<String> columns;
		StringBuilder sb = new StringBuilder(); // shared buffer for csv writer
		/**
		 * For each output column, the 0-based ResultSet column that supplies it, or -1 when the
		 * column is missing from the query and has to be written empty.
		 */
		private int extractColsIndex[];

		/**
		 * ResultSet column data types, in ResultSet column order
		 */
		private int colDataTypes[];
		/**
		 * The trailing `000` are literal digits that pad milliseconds to six fraction digits:
		 * 12:30:45.123 prints as 12:30:45.123000.
		 */
		SimpleDateFormat datefmt = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS000");
		DecimalFormat decfmt = new DecimalFormat(
				"#.########################################");

		/**
		 * Works out the output column list and the mapping from output columns to ResultSet
		 * columns once per result set, before any row is written.
		 */
		DataCsvWriteHandler(ExtractDataStore extractDataStore,
				ExtractQueryResult result) throws Exception {
			ResultSet rs = result.getResultSet();

			this.extractDataStore = extractDataStore;
			rsMeta = rs.getMetaData();

			// reference copy intentionally
			columns = extractDataStore.getAliasColumns();
			// Without alias columns, the header falls back to the ResultSet's own column names.
			if (columns == null || columns.isEmpty())
				columns = CsvWriter.getResultSetColumnNames(rsMeta);

			// Java fills a new array with zeros, so every column starts out marked as present.
			extractColsIndex = new int[columns.size()];

			Set<String> missingColumns = Collections.emptySet();
			// process any missing columns
			if (result.hasMissingColumns()) {
				missingColumns = result.getMissingColumns();

				// mark missing column indexes with -1 in extractColsIndex
				int searchFromIndex = 0;
				// Each missing name is looked up from the start of the datastore's column order
				// when it has one, otherwise in `columns`. A name that is not found is ignored.
				for (String missingCol : missingColumns) {
					int missColIndex = ExtractUtil.indexOfIgnoreCase(extractDataStore.hasColumnOrder()
							? extractDataStore.getColumnOrder() : columns, searchFromIndex, missingCol);
					if (missColIndex > -1)
						extractColsIndex[missColIndex] = -1;
				}
			}

			// assign actual rs column index to extractColsIndex for present columns
			int index = 0;
			// Present columns get consecutive ResultSet positions in order. Example: columns A, B,
			// C, D with B missing give [0, -1, 1, 2], so C reads position 1, which is JDBC column
			// 2.
			for (int i = 0; i < extractColsIndex.length; i++) {
				if (extractColsIndex[i] > -1) // if not missing
					extractColsIndex[i] = index++; // assign next rs index and
													// increment for next
			}

			// Types are read once here, so `putColumnValue` can pick a conversion for each cell
			// without querying the metadata on every row.
			colDataTypes = getResultMetaDataColumnTypes(rs);
		}

		/**
		 * Returns the JDBC type code of each column, 0-based, so that position i holds the type of
		 * JDBC column i+1.
		 */
		public static int[] getResultMetaDataColumnTypes(ResultSet resultSet) {
			try {
				ResultSetMetaData rsMeta = resultSet.getMetaData();
				final int colCount = rsMeta.getColumnCount();
				int[] rsMetaColumnTypes = new int[colCount];
				for (int i = 1; i <= colCount; i++) {
					rsMetaColumnTypes[i - 1] = rsMeta.getColumnType(i);
				}
				return rsMetaColumnTypes;
			} catch (SQLException e) {
				throw new DataExtractException(
						"Error in read ResultSetMetaData columnTypes", e);
			}
		}

		/**
		 * Writes the names in `columns`, unquoted, as the first line of a part.
		 */
		public void writeHeader(Writer writer) throws Exception {
			CsvWriter.writeHeaders(columns, writer);
		}

		/**
		 * Appends one quoted line for the current row to the writer, using the shared buffer, the
		 * column mapping and the formatters.
		 */
		public void writeRow(Writer writer, ResultSet resultSet)
				throws Exception {
			CsvWriter.writeRow(extractColsIndex, colDataTypes, resultSet,
					writer, sb, datefmt, decfmt);
		}
	}

	/**
	 * CsvWriter provides simple methods to write data in to BufferedWriter
	 * Escapes double quotes in string data, replaces carriage return and new
	 * line with ' ' character.
	 */
	static class CsvWriter {

		/**
		 * Return all ResultSet column names in list
		 * @param rsMeta
		 * @return
		 */
		static List<String> getResultSetColumnNames(ResultSetMetaData rsMeta) {
			// Names come from getColumnName, in column order.
			try {
				final int colCount = rsMeta.getColumnCount();
				List<String> colNames = new ArrayList<String>(colCount);
				for (int i = 1; i <= colCount; i++) {
					colNames.add(rsMeta.getColumnName(i));
				}
				return colNames;
			} catch (SQLException e) {
				throw new RuntimeException(
						"Unable to get column header from ResultSetMetaData", e);
			}
		}

		/**
		 * Write the supplied columns as CSV row
		 * @param columns
		 * @param writer
		 * @throws IOException
		 */
		static void writeHeaders(List<String> columns, Writer writer)
				throws IOException {
			// Header names are written as they are, without quotes or escaping, and then flushed.
			// An empty list writes just a newline.
			final int colCount = columns.size();
			final int colCountMinusOne = colCount - 1;
			for (int i = 0; i < colCount; i++) {
				writer.write(columns.get(i));
				if (i < colCountMinusOne)
					writer.write(",");
			}
			writer.write("\n");
			writer.flush();
		}

		/**
		 * extract data from resultset and write to writer along with handling
		 * missing columns
		 * @param extractColsIndex
		 * @param rsMetaColTypes
		 * @param rs
		 * @param writer
		 * @param sb
		 * @param datefmt
		 * @param decfmt
		 * @throws SQLException
		 * @throws IOException
		 */
		static void writeRow(int extractColsIndex[], int rsMetaColTypes[],
				ResultSet rs, Writer writer, StringBuilder sb,
				SimpleDateFormat datefmt, DecimalFormat decfmt)
				throws SQLException, IOException {
			// Every field is enclosed in double quotes, so a null, a missing column and an empty
			// string all come out as "".
			final int colCount = extractColsIndex.length;
			final int colCountMinusOne = colCount - 1;
			int rsColIndex = -1;
			for (int i = 0; i < colCount; i++) {
				sb.append('\"');

				// missing columns are written as empty values
				if (extractColsIndex[i] > -1) {
					// Converted to a 1-based JDBC index for the getter calls.
					rsColIndex = extractColsIndex[i];
					putColumnValue(rs, rsMetaColTypes[rsColIndex],
							rsColIndex + 1, datefmt, decfmt, sb);
				}

				sb.append('\"');

				if (i < colCountMinusOne)
					sb.append(',');
				else
					sb.append('\n');
			}
			// The whole line is built first and written in one call. Resetting the length keeps
			// the buffer's capacity for the next row.
			writer.write(sb.toString());
			sb.setLength(0); // re-use same buffer
		}

		/**
		 * Populate value from resultset to stringbuffer
		 * @param rs
		 * @param colType
		 * @param colIndex
		 * @param datefmt
		 * @param decfmt
		 * @param sb
		 * @throws SQLException
		 */
		static void putColumnValue(ResultSet rs, int colType, int colIndex,
				SimpleDateFormat datefmt, DecimalFormat decfmt,
				StringBuilder sb) throws SQLException {
			// Chooses a getter by JDBC type code. Any type not listed falls back to getObject and
			// toString.
			switch (colType) {
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				// wasNull is needed because getInt returns 0 for SQL NULL. A NULL therefore
				// becomes an empty field instead of 0.
				final int i = rs.getInt(colIndex);
				if (!rs.wasNull())
					sb.append(i);
				break;
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				// quoted by the caller so it is always treated as string
				String str = rs.getString(colIndex);
				if (str != null) // if null, empty string appended
					sb.append(escapeValue(str));
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DATE:
				// Numeric, decimal and date values are written from the driver's string form,
				// without escaping.
				String value = rs.getString(colIndex);
				if (value != null)
					sb.append(value);
				break;
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				// avoid the .0 suffix for whole numbers
				final double d = rs.getDouble(colIndex);
				// Whole values print without a fraction: 3.0 becomes 3, while 2.5 stays 2.5. A
				// value beyond the long range makes the cast saturate, so it no longer equals d
				// and prints in double form, for example 1.0E20.
				if (!rs.wasNull()) {
					final long l = (long) d;
					if (d == l)
						sb.append(l);
					else
						sb.append(d);
				}
				break;
			case Types.TIMESTAMP:
				// Formatted with the handler's pattern, so any precision finer than milliseconds
				// is dropped.
				final Timestamp timestamp = rs.getTimestamp(colIndex);
				if (timestamp != null)
					sb.append(datefmt.format(timestamp));
				break;
			default:
				// Other types are escaped like strings, since their text form can contain quotes
				// or line breaks.
				final Object obj = rs.getObject(colIndex);
				if (obj != null) {
					final String objStr = obj.toString();
					sb.append(escapeValue(objStr));
				}
			}
		}

		/**
		 * Doubles each double quote and turns CR and LF into spaces, so a value stays on one CSV
		 * line inside its quotes. Example: the text ab"c, a line break, then d becomes ab""c d.
		 */
		public static String escapeValue(String str) {
			if (str.length() > 0) {
				str = fastReplace(str, "\"", "\"\"");
				str = fastReplace(str, "\r", " ");
				str = fastReplace(str, "\n", " ");
			}
			return str;
		}

		/**
		 * Doubles double quotes only and leaves line breaks in place.
		 */
		static String escapeQuotes(String str) {
			if (str.length() > 0) {
				str = fastReplace(str, "\"", "\"\"");
			}
			return str;
		}

		/**
		 * Replaces every occurrence of `replace` with `replacement`, scanning left to right
		 * without regular expressions. It returns the input itself when the pattern is empty or
		 * not found.
		 */
		static String fastReplace(String input, String replace,
				String replacement) {
			// quick check
			final int replaceLength = replace.length();

			if (replaceLength == 0) {
				return input;
			}

			int matchIndex = input.indexOf(replace);
			
			if(matchIndex < 0) {
				//no match no replace needed
				return input;
			}
			// Capacity guess: the input length when the text shrinks, and twice that otherwise.
			final StringBuilder sb = new StringBuilder(
					replaceLength > replacement.length() ? input.length() : input
							.length() * 2);
			int segmentStart = 0;
			// Copies the text before each match, then the replacement, and continues after the
			// match, so replaced text is never scanned again. Example: a"b" with quotes doubled
			// becomes a""b"".
			do {
				sb.append(input, segmentStart, matchIndex);
				sb.append(replacement);
				segmentStart = matchIndex + replaceLength;
				matchIndex = input.indexOf(replace, segmentStart);
			} while (matchIndex > 0);

			// Adds the tail after the last match, which is empty when the input ends with a match.
			sb.append(input, segmentStart, input.length());

			return sb.toString();
		}

		
		/**
		 * Writes a prebuilt header line and flushes it.
		 */
		static void writeHeader(String header, Writer writer)
				throws IOException {
			writer.write(header);
			writer.write("\n");
			writer.flush();
		}

		/**
		 * Row for the datastores file. Offering id and name are quoted but not escaped, and the
		 * label is escaped. Each flag is written as "1" when set and empty otherwise.
		 */
		static void writeRow(DataStoreInfo dataStoreInfo,
				Writer writer, StringBuilder sb) throws IOException {
			sb.append("\"").append(dataStoreInfo.getOfferingId()).append("\"");
			sb.append(",\"").append(dataStoreInfo.getName()).append("\"");

			if (dataStoreInfo.getLabel() != null && !dataStoreInfo.getLabel().isEmpty())
				sb.append(",\"").append(escapeValue(dataStoreInfo.getLabel())).append("\"");
			else
				sb.append(",\"\"");

			if (dataStoreInfo.isIsExtension())
				sb.append(",\"1\"");
			else
				sb.append(",\"\"");

			if (dataStoreInfo.isFlashbackIncremental())
				sb.append(",\"1\"");
			else
				sb.append(",\"\"");

			if (dataStoreInfo.isPivotTable())
				sb.append(",\"1\"");
			else
				sb.append(",\"\"");

			if (dataStoreInfo.isRowScnIncremental())
				sb.append(",\"1\"");
			else
				sb.append(",\"\"");
			
			sb.append("\n");
			writer.write(sb.toString());
			sb.setLength(0);
		}

		/**
		 * Row for the table links file; none of its fields are escaped.
		 */
		static void writeRow(TableLinkInfo tableLinkInfo,
				Writer writer, StringBuilder sb) throws IOException {

			sb.append("\"").append(tableLinkInfo.getFkTableName()).append("\"");
			sb.append(",\"").append(tableLinkInfo.getFkColumnName()).append("\"");
			sb.append(",\"").append(tableLinkInfo.getFkName()).append("\"");
			sb.append(",\"").append(tableLinkInfo.getTargetTableName()).append("\"");
			sb.append(",\"").append(tableLinkInfo.getTargetColumnName()).append("\"");
			sb.append(",\"").append(tableLinkInfo.getType()).append("\"");

			sb.append("\n");
			writer.write(sb.toString());
			sb.setLength(0);
		}

		/**
		 * The option value is written before the option name, matching `HEADER_COLUMN_OPTIONS`.
		 */
		static void writeRow(ColumnOptionInfo columnOptionInfo,
				Writer writer, StringBuilder sb) throws IOException {
			sb.append("\"").append(columnOptionInfo.getDataStoreName()).append("\"");
			sb.append(",\"").append(columnOptionInfo.getColumnName()).append("\"");
			sb.append(",\"").append(columnOptionInfo.getOptionValue()).append("\"");
			sb.append(",\"").append(columnOptionInfo.getOptionName()).append("\"");

			sb.append("\n");
			writer.write(sb.toString());
			sb.setLength(0);
		}

		/**
		 * The option value comes before the option name, matching `HEADER_DATASTORE_OPTIONS`.
		 */
		static void writeRow(DataStoreOptionInfo dataStoreOptionInfo,
				Writer writer, StringBuilder sb) throws IOException {
			sb.append("\"").append(dataStoreOptionInfo.getDataStoreName()).append("\"");
			sb.append(",\"").append(dataStoreOptionInfo.getOptionValue()).append("\"");
			sb.append(",\"").append(dataStoreOptionInfo.getOptionName()).append("\"");

			sb.append("\n");
			writer.write(sb.toString());
			sb.setLength(0);
		}

		/**
		 * Row for the runtime logical map file. The caller leaves out entries with a null source
		 * table or logical name.
		 */
		static void writeRow(RuntimeLogicalDataStoreMapInfo runtimeLogicalDataStoreMapInfo,
				Writer writer, StringBuilder sb) throws IOException {
			sb.append("\"").append(runtimeLogicalDataStoreMapInfo.getExtractType()).append("\"");
			sb.append(",\"").append(runtimeLogicalDataStoreMapInfo.getLogicalName()).append("\"");
			sb.append(",\"").append(runtimeLogicalDataStoreMapInfo.getSourceTableName()).append("\"");

			sb.append("\n");
			writer.write(sb.toString());
			sb.setLength(0);
		}

		/**
		 * Writes one line per column of the datastore. For each column it also adds its table
		 * links and column options to the caller's lists, which later become their own files.
		 */
		static void writeRow(DataStoreMeta dataStoreMeta,
				List<TableLinkInfo> tableLinks, List<ColumnOptionInfo> columnOptions,
				Writer writer, StringBuilder sb) throws IOException {

			if(dataStoreMeta.getColumns() == null || dataStoreMeta.getColumns().isEmpty())
				/* skip datastores without columns */
				return;

			List<DataStoreColumnMeta> cols = dataStoreMeta.getColumns();
			int colCount = cols.size();
			
			for (int i = 0; i < colCount; i++) {
				DataStoreColumnMeta dataStoreColumnMeta = cols.get(i);

				if (dataStoreColumnMeta.getTableLink() != null) {
					for (TableLink tableLink : dataStoreColumnMeta.getTableLink()) {
						// Each link records the foreign key table and column taken from the link,
						// with the current datastore and column as the target.
						TableLinkInfo tableLinkInfo = new TableLinkInfo(
								tableLink.getFktable_name(), tableLink.getFkcolumn_name(),
								tableLink.getFk_name(), dataStoreMeta.getName(),
								dataStoreColumnMeta.getName(), tableLink.getType());
						tableLinks.add(tableLinkInfo);
					}
				}

				if (dataStoreColumnMeta.getColumnOption() != null) {
					for (ColumnOption columnOption : dataStoreColumnMeta.getColumnOption()) {
						ColumnOptionInfo columnOptionInfo = new ColumnOptionInfo(
								dataStoreMeta.getName(), dataStoreColumnMeta.getName(),
								columnOption.getOptionName(), columnOption.getOptionValue());
						columnOptions.add(columnOptionInfo);
					}
				}

				// Column rows follow `HEADER_LOAD_DATASTORE_COLUMNS`. Only the label is escaped,
				// and the last-update and creation flags are written as "1" or empty, like the
				// other booleans.
				sb.append("\"").append(dataStoreMeta.getName()).append("\"")
				.append(",\"").append(dataStoreColumnMeta.getName()).append("\"");

				if (dataStoreColumnMeta.getLabel() != null && !dataStoreColumnMeta.getLabel().isEmpty())
					sb.append(",\"").append(escapeValue(dataStoreColumnMeta.getLabel())).append("\"");
				else
					sb.append(",\"\"");

				sb.append(",\"").append(dataStoreColumnMeta.getDataType()).append("\"");

				if (dataStoreColumnMeta.getSize() != null && !dataStoreColumnMeta.getSize().isEmpty())
					sb.append(",\"").append(dataStoreColumnMeta.getSize()).append("\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.getPrecision() != null && !dataStoreColumnMeta.getPrecision().isEmpty())
					sb.append(",\"").append(dataStoreColumnMeta.getPrecision()).append("\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.getScale() != null && !dataStoreColumnMeta.getScale().isEmpty())
					sb.append(",\"").append(dataStoreColumnMeta.getScale()).append("\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.getKeySequence() != null && !dataStoreColumnMeta.getKeySequence().isEmpty())
					sb.append(",\"").append(dataStoreColumnMeta.getKeySequence()).append("\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.isIsExtension())
					sb.append(",\"1\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.isIsLastUpdateDate())
					sb.append(",\"1\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.getColConversion() != null && !dataStoreColumnMeta.getColConversion().isEmpty())
					sb.append(",\"").append(dataStoreColumnMeta.getColConversion()).append("\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.isIsPrimaryKey())
					sb.append(",\"1\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.isIsCreationDate())
					sb.append(",\"1\"");
				else
					sb.append(",\"\"");

				if (dataStoreColumnMeta.getAlias() != null && !dataStoreColumnMeta.getAlias().isEmpty())
					sb.append(",\"").append(dataStoreColumnMeta.getAlias()).append("\"");
				else
					sb.append(",\"\"");

				// Each column line is written as soon as it is built.
				sb.append("\n");
				writer.write(sb.toString());
				sb.setLength(0);
			}      
		}
	}

	/**
	 * Class UploadFileTask provide single task to upload a compressed csv
	 * file and record it in the manifest
	 */
	static class UploadFileTask implements Callable<Void> {
		final Logger logger = LoggerFactory.getLogger(getClass());
		final JobContext jobContext;
		final String premsg;
		final File file;
		/**
		 * Seconds spent in the upload call and the manifest update. It stays 0 if `call` fails
		 * before the end.
		 */
		long uploadDuration;
		OciObjStoreParClient ociObjStoreParClient;
		/**
		 * Run date text appended after the manifest content.
		 */
		String extractDate;

		UploadFileTask(JobContext jobContext, String premsg, File file,
				OciObjStoreParClient ociObjStoreParClient, String extractDate) {
			this.jobContext = jobContext;
			this.premsg = premsg;
			this.file = file;
			this.ociObjStoreParClient = ociObjStoreParClient;
			this.extractDate = extractDate;
		}

		/**
		 * Uploads the file under its name, prefixed with the job's storage file prefix when one is
		 * set. It then adds the returned manifest content, plus ';' and the extract date, to the
		 * job manifest for the output directory.
		 */
		@Override
		public Void call() throws Exception {
			// Sets the job's correlation on whichever thread runs the task, an executor thread or
			// the caller's.
			jobContext.setCorrelation();
			long time = System.currentTimeMillis();

			String fileName = file.getName();
			String extractStorageFilePrefix = jobContext
					.getExtractStorageFilePrefix();
			if (extractStorageFilePrefix != null
					&& !extractStorageFilePrefix.isEmpty()) {
				// Example: prefix `x/` and file `DATA_7_a-R1-<timestamp>.csv.gz` are uploaded as
				// `x/DATA_7_a-R1-<timestamp>.csv.gz`, while the local file keeps its name.
				fileName = extractStorageFilePrefix + fileName;
			}

			logger.info("{}Start upload file={}", premsg, fileName);

			long uploadTime = System.currentTimeMillis();
			
			// object store upload method invocation.
			String manifestContent = ociObjStoreParClient
					.uploadFileGetManifestContent(file, fileName);
			manifestContent += ";" + extractDate;
			// Reached only after a successful upload, so a failed upload adds no manifest line.
			jobContext.getJobExecContext().addToManifest(
					jobContext.getOutputDirPath(), manifestContent);
			// Whole seconds, by integer division.
			uploadDuration = (System.currentTimeMillis() - uploadTime) / 1000;

			logger.info("{}UploadFileTask file={}, timeInMs={}", premsg,
					fileName, (System.currentTimeMillis() - time));
			return null;
		}

		/**
		 * get duration in seconds used for file upload
		 */
		public long getUploadDuration() {
			// Meaningful only after `call` has completed, which the loader ensures by waiting on
			// the future or by running the task directly.
			return uploadDuration;
		}
	}
}
