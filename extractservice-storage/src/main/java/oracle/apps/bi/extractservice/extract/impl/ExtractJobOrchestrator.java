/*
 * Reads a job request from a JSON file and builds a JobContext, an extractor chosen by source type
 * and a CSV loader for object storage. Depending on the job type it then runs a connection test, a
 * metadata extract or a data extract. Each unit of work adds a TaskExecutionSummary to a shared
 * list, and runJob prints them and returns 0 only when the list is non-empty and every entry
 * succeeded. Data extracts run one task per data store on the job context's executor, and the
 * manifest is uploaded after all tasks have ended. The extractor, loader and storage provider are
 * fields set by runJob and released in its finally block, so the extract methods depend on runJob
 * having set them first.
 */
package oracle.apps.bi.extractservice.extract.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.dto.RequestInfo;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.extract.FileExtractor;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.logging.Correlation;
import oracle.apps.bi.extractservice.meta.JobContext;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.JobDataDefinition;
import oracle.apps.bi.extractservice.model.JobRequest;
import oracle.apps.bi.extractservice.model.Offering;
import oracle.apps.bi.extractservice.model.RuntimeLogicalDataStoreMapInfo;
import oracle.apps.bi.extractservice.orchestrator.JobOrchestrator;
import oracle.apps.bi.extractservice.storage.ExternalStorageProvider;
import oracle.apps.bi.extractservice.storage.OciObjStoreParProvider;
import oracle.apps.bi.extractservice.storage.OciObjStoreResultSetToCsvLoader;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The start of every application: runs the job request file given as first argument, then exits
 * with 0 only when all of it succeeded. With no argument the application starts and ends.
 */
@Component
public class ExtractJobOrchestrator implements JobOrchestrator, CommandLineRunner {
	private static final Logger logger = LoggerFactory.getLogger(ExtractJobOrchestrator.class);
	private static final String SUCCEEDED = "SUCCEEDED";
	private static final String ERROR = "ERROR";
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(ExtractUtil.SIMPLE_DATE_FORMAT);

	@Autowired
	private ConfigurableApplicationContext applicationContext;

	/**
	 * Built by runJob from the job context and passed to every extractor's init and to
	 * verifyConnection.
	 */
	private ExtractorConfig extractorConfig;
	/**
	 * The extractor, loader and storage provider are nulled at the start of each run, so the
	 * cleanup after a failed setup releases only what that run created.
	 */
	private Extractor extractor;
	private OciObjStoreResultSetToCsvLoader loader;
	private OciObjStoreParProvider storageProvider;
	/**
	 * Filled only through newSummary and cleared per run; it alone decides the return value of
	 * runJob.
	 */
	private final List<TaskExecutionSummary> summaries = new ArrayList<>();

	@Override
	public void run(String... args) {
		if (args.length > 0) {
			int exitCode = runJob(args[0]);
			// SpringApplication.exit closes the context and returns the supplied code, and
			// System.exit then ends the JVM with it.
			System.exit(SpringApplication.exit(applicationContext, () -> exitCode));
		}
	}

	/**
	 * Runs one job request file and prints a line a data store and the job's status.
	 *
	 * @return 0 when every part of the job succeeded, else 1
	 */
	public int runJob(String jobRequestFile) {
		// State from an earlier call is cleared so that the same bean can run jobs one after
		// another.
		summaries.clear();
		extractor = null;
		loader = null;
		storageProvider = null;
		JobDataDefinition jobDataDefinition = null;
		JobContext jobContext = null;
		try {
			// If the file cannot be read or parsed, the catch records one ERROR summary named by
			// the file path, so the result is 1.
			JobRequest jobRequest = new ObjectMapper().readValue(new File(jobRequestFile), JobRequest.class);
			jobDataDefinition = jobRequest.getJobDataDefinition();
			Properties properties = new Properties();
			// The three maps are merged into one Properties in this order, and a null map is
			// skipped.
			for (Map<String, String> config : Arrays.asList(jobDataDefinition.getJobConfig(),
					jobDataDefinition.getSourceConfig(), jobDataDefinition.getSecureContent())) {
				if (config != null) {
					ExtractUtil.putAllMap(properties, config);
				}
			}
			String requestId = jobDataDefinition.getRequestId();
			// The request id also serves as the correlation id, which is set before the output
			// directory and the context are created.
			RequestInfo requestInfo = new RequestInfo.Builder(applicationContext.getId())
					.tenant(jobRequest.getTenantId()).correlationID(requestId).build();
			Correlation.setId(requestInfo);
			File outputDir = ExtractUtil.getOrCreateExtractOutputDir(properties, requestId);
			String sourceType = properties.getProperty(ExtractUtil.keySourceType());

			Map<String, String> targetConfig = jobDataDefinition.getTargetConfig();
			// One provider instance is the only entry in both the storage list and the config map
			// of the JobContext; the same instance later checks the connection and uploads the
			// manifest.
			storageProvider = new OciObjStoreParProvider();
			Map<ExternalStorageProvider, Map<String, String>> storageConfigs = new HashMap<>();
			storageConfigs.put(storageProvider, targetConfig);
			jobContext = new JobContext(jobDataDefinition.getJobId(), requestId, jobRequest.getTenantId(), sourceType,
					properties, outputDir.getAbsolutePath(), jobDataDefinition, List.of(storageProvider), storageConfigs,
					requestInfo);

			extractorConfig = newExtractorConfig(jobContext);
			// Throws IllegalArgumentException when no Extractor bean has this source type, and the
			// catch turns that into an ERROR summary.
			extractor = newExtractor(sourceType);
			loader = new OciObjStoreResultSetToCsvLoader();
			loader.init(jobContext, targetConfig);

			extractJob(jobContext, jobDataDefinition.getDataStores());
		} catch (Exception e) {
			logger.error("Job failed", e);
			TaskExecutionSummary summary = newSummary(jobRequestFile);
			summary.setStatus(ERROR);
			summary.setMessage(e.getMessage());
		} finally {
			// The executor is shut down only when a context exists and holds one, which is not the
			// case if setup failed early.
			if (jobContext != null && jobContext.getExtractExecService() != null) {
				jobContext.shutdownExecService();
			}
			ExtractUtil.free(extractor);
			ExtractUtil.free(loader);
			if (storageProvider != null) {
				storageProvider.closeClientConnection();
			}
		}
		// An empty list counts as failure: a data extract with an empty data store list records no
		// summaries and returns 1.
		boolean succeeded = !summaries.isEmpty() && summaries.stream().allMatch(s -> SUCCEEDED.equals(s.getStatus()));
		for (TaskExecutionSummary summary : summaries) {
			System.out.println("DATASTORE " + summary.getDatastoreName() + " status=" + summary.getStatus()
					+ (summary.getSubStatus() != null ? " subStatus=" + summary.getSubStatus() : "")
					+ " rows=" + summary.getRowsCount() + " files=" + summary.getFilesCount()
					+ (summary.getMessage() != null ? " message=" + summary.getMessage() : ""));
		}
		// When the file could not be read, the job line is named by its path instead of its type.
		System.out.println("JOB " + (jobDataDefinition != null ? jobDataDefinition.getJobType() : jobRequestFile)
				+ " status=" + (succeeded ? SUCCEEDED : ERROR));
		return succeeded ? 0 : 1;
	}

	@Override
	public void extractJob(JobContext jobContext, List<DataStore> dataObjects) {
		String jobType = jobContext.getJobType();
		// The extractor is not initialised on this path; the source check and then the storage
		// check run in one task, so a failed source check skips the storage check and one status
		// covers both.
		if (ExtractUtil.keyTestConnectionExtractType().equals(jobType)) {
			TaskExecutionSummary summary = newSummary(jobType);
			runTask(summary, () -> {
				extractor.verifyConnection(extractorConfig, summary);
				storageProvider.checkConnection(jobContext.getExternalStorageConfigMap().get(storageProvider));
			});
		} else if (ExtractUtil.keyMetadataExtractType().equals(jobType)) {
			TaskExecutionSummary summary = newSummary(jobType);
			runTask(summary, () -> extractMetadata(jobContext, dataObjects));
		} else if (ExtractUtil.keyDataExtractType().equals(jobType)) {
			// Data extracts record one summary per data store instead of one for the job.
			extractData(jobContext, dataObjects);
		} else {
			// An unknown type records an ERROR summary without throwing, so runJob returns 1.
			TaskExecutionSummary summary = newSummary(jobType);
			summary.setStatus(ERROR);
			summary.setMessage("Unknown job type " + jobType);
		}
	}

	@Override
	public String getJobOrchestratorType() {
		return "LOCAL";
	}

	private void extractMetadata(JobContext jobContext, List<DataStore> dataObjects) {
		extractor.init(extractorConfig);
		// Selection order: named data stores first, then the job's offerings, then everything.
		Set<String> names = dataObjects == null ? new HashSet<>()
				: dataObjects.stream().map(DataStore::getName).collect(Collectors.toSet());
		List<Offering> offerings = jobContext.getJobDataDefinition().getOfferings();
		Iterator<DataStoreInfo> dataStores;
		Iterator<DataStoreMeta> columns;
		Iterator<RuntimeLogicalDataStoreMapInfo> runtimeLogicalDataStores;
		if (!names.isEmpty()) {
			dataStores = extractor.extractDataStoresByName(names);
			columns = extractor.extractDataStoreColumnsByName(names);
			runtimeLogicalDataStores = extractor.extractRuntimeLogicalDataStoresByName(names);
		} else if (offerings != null && !offerings.isEmpty()) {
			dataStores = extractor.extractDataStoresByOfferings(new HashSet<>(offerings));
			columns = extractor.extractDataStoreColumnsByOfferings(new HashSet<>(offerings));
			// With offerings, the runtime logical data stores are still fetched without a filter.
			runtimeLogicalDataStores = extractor.extractRuntimeLogicalDataStores();
		} else {
			dataStores = extractor.extractDataStores();
			columns = extractor.extractDataStoreColumns();
			runtimeLogicalDataStores = extractor.extractRuntimeLogicalDataStores();
		}
		// The set returned from loading data stores feeds the runtime logical map load, so the
		// data stores must be loaded first.
		Set<String> loaded = loader.loadDataStores(dataStores);
		loader.loadDataStoreColumns(columns);
		// A null iterator from the extractor skips the runtime logical map.
		if (runtimeLogicalDataStores != null) {
			loader.loadRunTimeLogicalMap(runtimeLogicalDataStores, loaded);
		}
	}

	private void extractData(JobContext jobContext, List<DataStore> dataObjects) {
		extractor.init(extractorConfig);
		// Runs on this thread before any data store task is submitted.
		jobContext.addPLVKeyToManifest();
		List<ExtractDataStore> extractDataStores = new ArrayList<>();
		// A null list throws here before any task is submitted, and the whole job then fails
		// through runJob's catch.
		for (DataStore dataStore : dataObjects) {
			ExtractDataStore extractDataStore = new ExtractDataStore(dataStore);
			// Every summary is created on this thread before the tasks start, and its run date is
			// the moment its wrapper is built.
			TaskExecutionSummary summary = newSummary(dataStore.getName());
			summary.setRunDate(LocalDateTime.now());
			extractDataStore.setTaskExecutionSummary(summary);
			extractDataStores.add(extractDataStore);
		}
		// Sees every wrapped data store and the job properties before any task is submitted.
		ExtractUtil.checkDataStoresToRunParallelChunk(extractDataStores, jobContext.getProperties());

		List<Future<?>> futures = new ArrayList<>();
		for (ExtractDataStore extractDataStore : extractDataStores) {
			// Each task sets the job's correlation on its worker thread and removes it in finally,
			// so it does not stay on that thread after the task.
			futures.add(jobContext.getExtractExecService().submit(() -> {
				jobContext.setCorrelation();
				// Looked up again by the shared extractor's source type, initialised, and closed
				// when the task ends; runTask records any extract failure in this data store's
				// summary.
				try (Extractor dataStoreExtractor = newExtractor(extractor.getSourceType())) {
					dataStoreExtractor.init(extractorConfig);
					runTask(extractDataStore.getTaskExecutionSummary(),
							() -> extractDataStore(jobContext, dataStoreExtractor, extractDataStore));
				} catch (Exception e) {
					logger.error("Unable to close the extractor", e);
				} finally {
					jobContext.removeCorrelation();
				}
			}));
		}
		// Waits for every task even after one fails, so the manifest is uploaded only once all
		// tasks have ended.
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (Exception e) {
				logger.error("Data store task failed", e);
			}
		}
		// The manifest is uploaded whether or not any data store failed, under the external file
		// name prefix and with the configured expiry in days.
		File manifestFile = new File(jobContext.getOutputDirPath(), jobContext.getJobExecContext().getManifestFileName());
		storageProvider.uploadExpireFileGetManifestContent(manifestFile,
				jobContext.getExternalStorageFileNamePrefixedName(manifestFile.getName()),
				ExtractUtil.getFileExpiryDays(jobContext.getProperties()));
	}

	private void extractDataStore(JobContext jobContext, Extractor dataStoreExtractor, ExtractDataStore extractDataStore) throws Exception {
		String sourceType = dataStoreExtractor.getSourceType();
		DataStore dataStore = extractDataStore.getDataStore();
		String chunkType = dataStore.getChunkType();
		// Chunks, with their size, apply to a full extract; the range queries carry no last-update filter.
		boolean fullExtract = !extractDataStore.isIncrementalExtract();
		// Four strategies, first match wins: file chunks, primary key ranges, date windows, then
		// one single query.
		if (dataStoreExtractor instanceof FileExtractor && ((FileExtractor) dataStoreExtractor).supportsFileChunkDownload()) {
			FileExtractor fileExtractor = (FileExtractor) dataStoreExtractor;
			for (String dataFile : fileExtractor.listAllDataFiles(extractDataStore)) {
				load(extractDataStore, fileExtractor.chunkQueryData(extractDataStore, dataFile));
			}
		} else if (fullExtract && dataStore.getChunkRows() > 0 && dataStoreExtractor.shouldPkChunkExtract(sourceType, chunkType, extractDataStore)) {
			String pkColumn = extractDataStore.getPkColumns().get(0);
			long[] minMax = dataStoreExtractor.getMinMaxNumber(extractDataStore, pkColumn);
			long rows = dataStore.getChunkRows();
			// Inclusive key ranges of the given size from min to max: with min 1, max 250 and 100
			// rows the ranges are 1–100, 101–200 and 201–300, so the last range may reach past
			// max.
			for (long from = minMax[0]; from <= minMax[1]; from += rows) {
				load(extractDataStore, dataStoreExtractor.queryChunkByPkSeq(extractDataStore, pkColumn, from, from + rows - 1));
			}
		} else if (fullExtract && dataStore.getChunkDays() > 0 && dataStoreExtractor.shouldDateChunkExtract(sourceType, chunkType, extractDataStore)) {
			// A data store with no dates at all has no range and nothing to extract.
			Timestamp[] minMax = dataStoreExtractor.getMinMaxDate(extractDataStore);
			LocalDateTime max = minMax == null ? null : minMax[1].toLocalDateTime();
			// Each window starts chunkDays after the previous one, and the end passed is the next
			// window's start: from day 1 to day 20 with 7 days gives windows from days 1, 8 and
			// 15, and the loop stops at day 22.
			for (LocalDateTime from = minMax == null ? null : minMax[0].toLocalDateTime(); from != null && !from.isAfter(max);
					from = from.plusDays(dataStore.getChunkDays())) {
				load(extractDataStore, dataStoreExtractor.queryChunkByDateRange(extractDataStore, from.format(DATE_FORMATTER),
						from.plusDays(dataStore.getChunkDays()).format(DATE_FORMATTER)));
			}
		} else {
			// Incremental extracts and data stores that match no chunk rule are read with a single
			// query.
			load(extractDataStore, dataStoreExtractor.queryData(extractDataStore));
		}
	}

	private void load(ExtractDataStore extractDataStore, ExtractQueryResult result) throws Exception {
		// The result is closed even when the load throws.
		try (result) {
			loader.load(extractDataStore, result);
		}
	}

	/**
	 * The summary gets SUCCEEDED only if the task returns normally; any Exception sets ERROR with
	 * its message and is not rethrown.
	 */
	private void runTask(TaskExecutionSummary summary, Task task) {
		try {
			task.run();
			summary.setStatus(SUCCEEDED);
		} catch (Exception e) {
			logger.error("{} failed", summary.getDatastoreName(), e);
			summary.setStatus(ERROR);
			summary.setMessage(e.getMessage());
		}
	}

	/**
	 * Synchronized because the summaries list is a plain ArrayList.
	 */
	private synchronized TaskExecutionSummary newSummary(String name) {
		TaskExecutionSummary summary = new TaskExecutionSummary();
		summary.setDatastoreName(name);
		summaries.add(summary);
		return summary;
	}

	/**
	 * Copies the merged job properties into a string map and adds the job's ids, type and tenant.
	 */
	private ExtractorConfig newExtractorConfig(JobContext jobContext) {
		ExtractorConfig config = new ExtractorConfig();
		Map<String, String> configMap = new HashMap<>();
		ExtractUtil.putAllProperties(jobContext.getProperties(), configMap);
		config.setConfig(configMap);
		config.setJobId(jobContext.getJobId());
		config.setRequestId(jobContext.getRequestId());
		config.setJobType(jobContext.getJobType());
		config.setTenantId(jobContext.getTenantId());
		return config;
	}

	private Extractor newExtractor(String sourceType) {
		// Returns the first Extractor bean whose source type equals the argument; a null argument
		// matches none and ends in the exception below.
		for (String beanName : applicationContext.getBeanNamesForType(Extractor.class)) {
			Extractor candidate = applicationContext.getBean(beanName, Extractor.class);
			if (candidate.getSourceType().equals(sourceType)) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No extractor for source type " + sourceType);
	}

	/**
	 * Lets a task body throw checked exceptions, which Runnable does not allow.
	 */
	private interface Task {
		void run() throws Exception;
	}
}
