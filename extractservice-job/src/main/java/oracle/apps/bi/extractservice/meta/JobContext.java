/*
 * Carries what one extract job needs while it runs: identifiers, configuration properties, output
 * directory, storage providers, the executors for extract and upload tasks, and the manifest
 * writer. The constructor derives settings from properties and creates two fixed-size thread pools
 * unless the job is a test connection. It also names the manifest file once and initializes each
 * storage provider's client. Worker code reads settings through the ExtractJobContext methods,
 * appends manifest lines through JobExecContext, polls checkCancelled, and binds the job's
 * RequestInfo to a thread with setCorrelation; shutdownExecService stops both pools.
 */
package oracle.apps.bi.extractservice.meta;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import oracle.apps.bi.extractservice.dto.RequestInfo;
import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.job.ExtractJobContext;
import oracle.apps.bi.extractservice.logging.Correlation;
import oracle.apps.bi.extractservice.model.JobDataDefinition;
import oracle.apps.bi.extractservice.storage.ExternalStorageProvider;
import oracle.apps.bi.extractservice.storage.util.HelperUtil;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@ToString
@RequiredArgsConstructor
public class JobContext implements ExtractJobContext {
    private final long jobId;
    private final String requestId;
    private final String tenantId;
    private final String jobType;
    private final String sourceType;
    private final Properties properties;

    private final String outputDirPath;
    private final boolean compressFiles = true;
    /**
     * Read once at construction, while getSplitFilesSizeInBytes re-reads properties on every call.
     */
    private final int splitFilesSizeInMB;

    private final List<ExternalStorageProvider> externalStorageProviders;
    private final Map<ExternalStorageProvider, Map<String, String>> externalStorageConfigMap;
    /**
     * Executor running the extract tasks.
     */
    @Setter
    private ExecutorService extractExecService;
    /**
     * Executor running the external storage upload tasks.
     */
    @Setter
    private ExecutorService extStoreExecService;
    @Setter
    private int extractThreadSize;

    private final JobDataDefinition jobDataDefinition;


    /**
     * volatile so that a cancellation set from one thread is seen by the extract and upload
     * threads polling checkCancelled.
     */
    private volatile boolean cancelled;
    @Getter
    private final JobExecContext jobExecContext;
    private static final DateTimeFormatter fileSuffixFormatter = DateTimeFormatter
            .ofPattern("yyyyMMdd_HHmmss");

    public static final String DELIM_HYPHEN = "-";
    public static final String DELIM_UNDERSCORE = "_";
    private static final String DATA_FILE_PREFIX = "DATA_";
    private final RequestInfo requestInfo;
    @Setter
    @Getter
    private int fileWriteBufferSize;

    private static final Logger  logger = LoggerFactory.getLogger(JobContext.class);

    public JobContext(final long jobId, final String requestId, final String tenantId, final String sourceType,
                      final Properties properties, final String outputDirPath, final JobDataDefinition jobDataDefinition,
                      final List<ExternalStorageProvider> externalStorageProviders,
                      final Map<ExternalStorageProvider, Map<String, String>> externalStorageConfigMap,
                      final RequestInfo requestInfo) {
        this.jobId = jobId;
        this.requestId = requestId;
        this.tenantId = tenantId;
        this.sourceType = sourceType;
        // jobType comes from jobDataDefinition, so that argument must not be null; the
        // test-connection check below depends on it.
        this.jobType = jobDataDefinition.getJobType();
        this.properties = properties;
        this.outputDirPath = outputDirPath;
        this.jobDataDefinition = jobDataDefinition;

        this.splitFilesSizeInMB = ExtractUtil.getExtractFileSplitSizeInMb(properties);
        fileWriteBufferSize = ExtractUtil.getExtractFileWriteBufferSize(properties);

        this.externalStorageProviders = externalStorageProviders;
        this.externalStorageConfigMap = externalStorageConfigMap;

        // Test-connection jobs skip pool creation, which leaves extractThreadSize at 0 and both
        // executors null unless they are set later through the setters.
        if(!ExtractUtil.keyTestConnectionExtractType().equals(jobType)) {
            this.extractThreadSize = ExtractUtil.getExtractNumOfParallel(properties);
            this.extractExecService = createExecutorService("Extract-" + requestId + "-", extractThreadSize);
            // The upload pool is the same size as the extract pool, so with four parallel extracts
            // each pool holds four threads.
            this.extStoreExecService = createExecutorService("ExtractUpload-" + requestId + "-", extractThreadSize);
        }
        // The manifest name is fixed here with the construction time, so later addToManifest calls
        // from any thread all write to the same file.
        this.jobExecContext = new JobExecContext(createManifestFileName());
        this.requestInfo = requestInfo;

        // Each provider's client is initialized with its own entry from externalStorageConfigMap;
        // the list must not be null, and a provider missing from the map is passed null.
        for (ExternalStorageProvider externalStorageProvider : externalStorageProviders) {
            externalStorageProvider.initClient(externalStorageConfigMap.get(externalStorageProvider));
        }
    }

    /**
     * For prefix MANIFEST, jobId 42 and requestId r1 this returns MANIFEST_DATA_42-r1-, which ends
     * in a hyphen so a suffix can follow directly.
     */
    public String jobFileNamePrefix(String prefix) {
        return prefix + DELIM_UNDERSCORE
                + DATA_FILE_PREFIX + jobId + DELIM_HYPHEN + requestId + DELIM_HYPHEN;
    }

    public String manifestFileNamePrefix() {
        return jobFileNamePrefix("MANIFEST");
    }

    /**
     * Appends the current local time, formatted as yyyyMMdd_HHmmss, and the .MF extension to the
     * manifest prefix.
     */
    public String createManifestFileName() {
        return manifestFileNamePrefix()
                + LocalDateTime.now().format(fileSuffixFormatter)
                + ".MF";
    }

    /**
     * Writes a PLV_KEY= line whose value is the product line version entry from the first storage
     * provider's config only; the provider list must not be empty.
     */
    public void addPLVKeyToManifest() {
        ExternalStorageProvider extStorageProvider = this.externalStorageProviders.get(0);
        Map<String, String> externalStorageConfig = this.getExternalStorageConfigMap().get(extStorageProvider);
        String plvContent = "PLV_KEY="
                +externalStorageConfig.get(HelperUtil.getPropertyNameProductLineVersion());
        if(this.getJobExecContext().getManifestFileName() != null){
            this.getJobExecContext().addToManifest(this.outputDirPath, plvContent);
        }
    }

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most threadPoolSize tasks
     * run at once and extra submissions wait rather than being rejected. Threads start on demand,
     * so each new thread inherits the Correlation value of the thread that submitted the task.
     */
    ExecutorService createExecutorService(String namePrefix, int threadPoolSize){
        NamedThreadFactory threadFactory = new NamedThreadFactory(namePrefix);
        return new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), threadFactory);
    }

    public ExecutorService getExtractExecService() {
        return extractExecService;
    }

    public void shutdownExecService() {
        shutdownExecService("Extract-" + requestId + "- ", extractExecService);
        shutdownExecService("ExtractUpload-" + requestId + "- ", extStoreExecService);
    }

    /**
     * Stops accepting tasks and waits up to one minute for running and queued work. It then
     * interrupts the tasks, waits one more minute and logs an error if the pool is still running.
     * If this thread is interrupted while waiting, the pool is forced down and the interrupt flag
     * is restored.
     */
    private void shutdownExecService(String premsg, ExecutorService execService) {
        logger.debug("{}ExecService pool shutdown", premsg);
        execService.shutdown();
        try {
            if (!execService.awaitTermination(1, TimeUnit.MINUTES)) {
                execService.shutdownNow();  // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!execService.awaitTermination(1, TimeUnit.MINUTES)) {
                    logger.error("{}ExecService pool did not terminate", premsg);
                }
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            execService.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }



    public String getJobType() {
        return jobType;
    }

    public String getOutputDirPath() {
        return outputDirPath;
    }

    public String getExtractStorageFilePrefix() {
        return ExtractUtil.getExtractStorageFilePrefix(jobDataDefinition.getJobConfig());
    }

    /**
     * Full files upload on the upload executor while the extract goes on reading.
     */
    @Override
    public boolean supportsConcurrentReadWrite() {
        return true;
    }

    @Override
    public ExternalStorageProvider getExternalStorageProvider() {
        return externalStorageProviders.get(0);
    }

    @Override
    public boolean isExtractRetainFiles() {
        return ExtractUtil.isExtractRetainFiles(properties);
    }

    @Override
    public long getSplitFilesSizeInBytes() {
        return ExtractUtil.getExtractFileSplitSizeInBytes(properties);
    }

    @Override
    public String getExtractDirPath() {
        return getOutputDirPath();
    }

    @Override
    public String getExternalStorageFileNamePrefixedName(String fileName) {
        String prefix = getExtractStorageFilePrefix();
        // A null or empty prefix leaves the name unchanged; prefix exports/ with f.csv gives
        // exports/f.csv.
        return (prefix == null || prefix.isEmpty()) ? fileName : prefix + fileName;
    }

    @Override
    public void addToManifest(String line) {
        getJobExecContext().addToManifest(outputDirPath, line);
    }

    @Override
    public int getFileCompressLevel() {
        return ExtractUtil.getExtractFileCompressLevel(properties);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCorrelation() {
        Correlation.setId(requestInfo);
    }

    public void removeCorrelation() {
        Correlation.remove();
    }

    /**
     * Throws DataExtractException once setCancelled(true) has run, so work stops at the next check
     * rather than at once.
     */
    public void checkCancelled() {
        if (isCancelled()) {
            throw new DataExtractException("Job cancelled");
        }
    }

    /**
     * Names threads with namePrefix plus Thread- plus a counter that starts at 1, such as
     * Extract-r1-Thread-1 for the extract pool of request r1.
     */
    static class NamedThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final java.util.concurrent.atomic.AtomicInteger threadNumber
                = new java.util.concurrent.atomic.AtomicInteger(1);
        private final String namePrefix;

        public NamedThreadFactory(String namePrefix) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix + "Thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + this.threadNumber.getAndIncrement(),
                    0);
            // New threads inherit daemon status and priority from the creating thread, so both are
            // reset: the threads are non-daemon and keep the JVM alive until the pool shuts down,
            // and they run at normal priority.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
