/*
 * Owns the name of a job's manifest file and serializes access to it. addToManifest and
 * copyManifestFile are synchronized on this object, so concurrent extract and upload threads
 * append lines one at a time. A failed write surfaces as a RuntimeException that wraps the
 * IOException.
 */
package oracle.apps.bi.extractservice.meta;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecContext {
    private static final Logger  logger = LoggerFactory.getLogger(JobContext.class);

    /**
     * Name of the manifest file this job writes to.
     */
    private final String manifestFileName;

    public JobExecContext(String manifestFileName) {
        this.manifestFileName = manifestFileName;

    }

    synchronized public void addToManifest(final String outputDirPath, final String content) {
        try {
            ExtractUtil.writeToFile(content, this.manifestFileName, outputDirPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void copyManifestFile(File src, File dest) throws IOException {
        // Files.copy without options fails if dest already exists.
        Files.copy(src.toPath(), dest.toPath());
    }

    public String getManifestFileName() {
        return manifestFileName;
    }
}
