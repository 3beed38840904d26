/*
 * Supplies an extract job's settings and services: external storage, an executor for storage work,
 * split size, write buffer and compression settings, file naming, manifest lines and correlation
 * calls.
 */
package oracle.apps.bi.extractservice.extract.job;

import java.util.concurrent.ExecutorService;
import java.util.zip.Deflater;

import oracle.apps.bi.extractservice.storage.ExternalStorageProvider;

/*
 * Context for an extract job.
 */
public interface ExtractJobContext {

  boolean supportsConcurrentReadWrite();

  void setCorrelation();

  void removeCorrelation();

  ExternalStorageProvider getExternalStorageProvider();

  boolean isExtractRetainFiles();

  ExecutorService getExtStoreExecService();

  long getSplitFilesSizeInBytes();

  String getExtractDirPath();

  int getFileWriteBufferSize();

  String getExternalStorageFileNamePrefixedName(String fileName);

  void addToManifest(String line);

  /**
   * Implementations that don't override this get the Deflater default level.
   */
  default int getFileCompressLevel() {
    return Deflater.DEFAULT_COMPRESSION;
  }
}
