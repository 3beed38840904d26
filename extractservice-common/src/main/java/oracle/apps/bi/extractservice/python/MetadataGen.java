/*
 * Runs an external Python script that infers a datastore's metadata from a file, and parses the
 * script's JSON standard output into a DataStoreMeta. getMetadataFromFile first checks a
 * per-source-type enable flag in the properties. It then starts python3 with the datastore name,
 * file location and a sample size read the same way, drains stdout and stderr on daemon threads,
 * and waits up to a configured timeout. A disabled flag, a timeout, a nonzero exit or any
 * exception inside the try yields null, and the last three are logged. A started process is
 * destroyed before returning.
 */
package oracle.apps.bi.extractservice.python;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataGen {
    private static final Logger logger = LoggerFactory.getLogger(MetadataGen.class);

    public static DataStoreMeta getMetadataFromFile(Properties props, String fileLocation, String datastoreName) {
        // The source type property must be set, because the flag reader lowercases it; this call
        // and the timeout parse below sit outside the try, so their exceptions reach the caller
        // unlogged.
        boolean metaGenEnabled = readPythonMetaGenEnabledFlag(props);
        if (!metaGenEnabled) {
            return null;
        }

        // A non-numeric timeout value makes Long.parseLong throw NumberFormatException here.
        long processTimeoutInMinutes = Long.parseLong(props.getProperty(ExtractUtil.EXRTSVC_METAGEN_PROCESS_TIMEOUT_IN_MINUTES, ExtractUtil.EXRTSVC_METAGEN_PROCESS_TIMEOUT_IN_MINUTES_DEFAULT));
        DataStoreMeta dataStoreMeta = null;
        Process process = null;
        boolean hasExited = false;

        try {
            // Script arguments: datastore name, file location, sample size
           String sampleSize = getSampleSizeFromJMC(props);
           // ProcessBuilder passes each value as its own argument, so spaces in the path or the
           // name need no shell quoting.
           ProcessBuilder builder = new ProcessBuilder("python3", ExtractUtil.PYTHON_METADATA_FILE_LOCATION,
                    datastoreName, fileLocation, sampleSize);
            process = builder.start();
            // Both pipes are drained while the script runs: an output larger than the pipe
            // buffer would otherwise block it until the timeout.
            FutureTask<String> output = readInBackground(process.getInputStream());
            FutureTask<String> errors = readInBackground(process.getErrorStream());
            // WAIT FOR THE PROCESS TO COMPLETE
            hasExited = process.waitFor(processTimeoutInMinutes, TimeUnit.MINUTES);
            if (hasExited) {
                int exitCode = process.exitValue();
                // CHECKING THE RECEIVED OUTPUT FROM THE PROCESS
                // IF ERROR
                if (exitCode != 0) {
                    // FETCH THE ERROR OUTPUT OF PROCESS
                    String errText = errors.get();
                    // The collected stderr text becomes the exception message; the catch below
                    // logs it and null is returned.
                    throw new RuntimeException(errText);
                } else {
                    // NO ERROR
                    Gson gson = new Gson();
                    // get waits until the stdout reader reaches end of stream; the whole output
                    // must be one JSON object, and a parse error is logged and leaves the result
                    // null.
                    dataStoreMeta = gson.fromJson(output.get(), DataStoreMeta.class);
                }
            } else {
                logger.error("MetadataGen Process Timeout happened for {}", datastoreName);
            }
        } catch (Exception e) {
            logger.error("Error generating datatypes for {}", datastoreName, e);
        } finally {
            if (process != null) {
                // After a normal exit this has nothing left to stop; after a timeout it terminates
                // the still-running script.
                process.destroy();
            }
        }
        return dataStoreMeta;
    }

    /**
     * The read runs on its own daemon thread, so a pipe that never closes cannot keep the JVM
     * alive. Lines are decoded as UTF-8 and joined with "\n", which drops the final newline. The
     * stream is closed once fully read.
     */
    private static FutureTask<String> readInBackground(InputStream stream) {
        FutureTask<String> task = new FutureTask<>(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        });
        Thread thread = new Thread(task, "metadatagen-pipe");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    // Reads <sourcetype>.metadata.pythongen.enabled
    public static boolean readPythonMetaGenEnabledFlag(Properties props) {
        String sourceType = props.getProperty(ExtractUtil.keySourceType());
        // For a source type "ABC" the key is "abc.metadata.pythongen.enabled"; parseBoolean is
        // true only for "true" in any letter case, so any other value, or a missing value with a
        // non-true default, disables generation.
        String EXRTSVC_METAGEN_ENABLED  = MessageFormat.format("{0}.metadata.pythongen.enabled", sourceType.toLowerCase());
        String metaGenEnabled = props.getProperty(EXRTSVC_METAGEN_ENABLED, ExtractUtil.EXRTSVC_METAGEN_ENABLED_DEFAULT);
        return Boolean.parseBoolean(metaGenEnabled);
    }

    // Reads <sourcetype>.metadata.pythongen.samplesize, defaulting to 100
    public static String getSampleSizeFromJMC(Properties props) {
        String sourceType = props.getProperty(ExtractUtil.keySourceType());
        String sampleSizeProp = MessageFormat.format("{0}.metadata.pythongen.samplesize", sourceType.toLowerCase());
        String sampleSize = props.getProperty(sampleSizeProp);
        // isNumeric accepts digits only, so "-5", "1.5" or " 50" fall back to the default, while
        // "0" is passed to the script unchanged.
        if (StringUtils.isBlank(sampleSize) || !StringUtils.isNumeric(sampleSize)) {
            sampleSize = ExtractUtil.PYTHON_METADATAGEN_DEFAULT_SAMPLE_SIZE;
        }
        return sampleSize;
    }
}
