/*
 * Streams a query result into CSV files, closing each at the job's split size and uploading it to
 * external storage. Files closed mid-stream upload on the job's executor while reading continues,
 * and the last one uploads on the calling thread. Each upload adds a manifest line tagged with the
 * run date, and the task summary gathers row, file, size and duration totals.
 */
package oracle.apps.bi.extractservice.extract.utils;

import java.io.File;
import java.sql.ResultSet;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.datahandler.CsvContentHandler;
import oracle.apps.bi.extractservice.extract.job.ExtractJobContext;
import oracle.apps.bi.extractservice.util.ExtractUtil;

@Slf4j
public class LoaderUtil {
  private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  
  /**
   * Write the cursor records to file and upload them to bucket when the filesize is exceeded.
   *
   * @param premsg the log message prefix
   * @param extractJobContext the extract job context
   * @param extractQueryResult the cursor
   * @param csvContentHandler the file handler
   * @param execSummary the task execution summary
   */
  public static void writeToFileAndUpload(String premsg, ExtractJobContext extractJobContext,
                                          ExtractQueryResult extractQueryResult, CsvContentHandler csvContentHandler,
                                          TaskExecutionSummary execSummary) {
    long time = System.currentTimeMillis();
    String extractDate = execSummary.getRunDate().format(formatter);
    List<UploadFileTask> uploadFileTasks = new ArrayList<>(1);
    List<Future<Void>> uploadFutures = new ArrayList<>(1);
    ResultSet resultSet = null;
    try {
      long splitFileSizeInBytes = extractJobContext.getSplitFilesSizeInBytes();
      resultSet = extractQueryResult.getResultSet();
      csvContentHandler.writeHeader();
      long rowsCount = 0;
      while (resultSet.next()) {
        // The check runs before each row, so a file can pass the split size by one row, and a new
        // file opens only when another row exists. Example: with a 100-byte limit, a file holding
        // 110 bytes when a row arrives is closed, and that row starts a new file with its own
        // header.
        if (csvContentHandler.getByteCount() >= splitFileSizeInBytes) {
          closeFileAndUpload(premsg, extractJobContext, csvContentHandler, uploadFileTasks, uploadFutures,
                  execSummary, extractDate, true);
          csvContentHandler = csvContentHandler.newInstance();
          csvContentHandler.writeHeader();
        }
        csvContentHandler.writeRow();
        rowsCount++;
      }
      // Rows are added only after the loop ends, so a failure mid-read adds none. Durations are
      // whole seconds: 1999 ms adds 1.
      execSummary.incrRowsCount(rowsCount);
      execSummary.incrExtractDuration((System.currentTimeMillis() - time) / 1000);
      // The last file is always closed and uploaded, so an empty result still yields one file
      // holding what writeHeader wrote.
      closeFileAndUpload(premsg, extractJobContext, csvContentHandler, uploadFileTasks, uploadFutures,
              execSummary, extractDate,false);
      // Waiting on each future raises any background upload failure here and makes each task's
      // uploadDuration visible to this thread.
      for (Future<Void> future : uploadFutures) {
        future.get();
      }
      // uploadFileTasks keeps tasks whose futures checkUploadFailure removed, so no duration is
      // lost.
      for (UploadFileTask uploadFileTask : uploadFileTasks) {
        execSummary.incrUploadDuration(uploadFileTask.getUploadDuration());
      }
    } catch (Exception e) {
      // Checked exceptions, such as SQLException or ExecutionException from future.get, are
      // wrapped; runtime ones pass unchanged.
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new RuntimeException(e);
    } finally {
      // Earlier handlers were closed in closeFileAndUpload; only the current handler and the
      // result set are freed here.
      ExtractUtil.free(resultSet);
      ExtractUtil.free(csvContentHandler);
      log.info("{}writeToFileAndUpload time={} ms", premsg, (System.currentTimeMillis() - time));
    }
  }

  /**
   * Close the file and upload it.
   * @param premsg the log message prefix
   * @param extractJobContext the extract job context
   * @param csvContentHandler the file handler
   * @param uploadFileTasks the upload tasks
   * @param uploadFutures the upload futures
   * @param execSummary task execution summary
   * @param extractDate the extract date
   * @param uploadConcurrent whether to upload in the background
   * @throws Exception
   */
  private static void   closeFileAndUpload(
          String premsg, ExtractJobContext extractJobContext,CsvContentHandler csvContentHandler,
          List<UploadFileTask> uploadFileTasks, List<Future<Void>> uploadFutures, TaskExecutionSummary execSummary,
          String extractDate, boolean uploadConcurrent) throws Exception {
    csvContentHandler.close();
    execSummary.incrFilesSize(csvContentHandler.getFile().length());
    execSummary.incrFilesCount(1);
    if (uploadFutures != null) {
      // Polling finished uploads rethrows a background failure at the next file boundary rather
      // than only at the end.
      checkUploadFailure(uploadFutures);
    }
    UploadFileTask task = new UploadFileTask(premsg, extractJobContext, csvContentHandler.getFile(), extractDate);
    uploadFileTasks.add(task);
    // The final call passes uploadConcurrent false, so task.call() runs on this thread.
    if (uploadConcurrent && uploadFutures != null) {
      uploadFutures.add(extractJobContext.getExtStoreExecService().submit(task));
    } else {
      task.call();
    }
  }

  /**
   * get is called only on done futures, so this never blocks; a failed upload throws
   * ExecutionException, and finished futures are removed so later checks skip them.
   */
  private static void checkUploadFailure(List<Future<Void>> uploadFutures) throws Exception{
    for (Iterator<Future<Void>> iter = uploadFutures.iterator(); iter.hasNext(); ) {
      Future<Void> uploadFuture = iter.next();
      if (uploadFuture.isDone()) {
        uploadFuture.get();
        iter.remove();
      }
    }
  }

  @Slf4j
  static class WriteRecordsTask implements Callable<Void> {

    @Override
    public Void call() throws Exception {
      return null;
    }

  }

  /**
   * Uploads one closed file, records its manifest line and upload seconds, and deletes the local
   * copy unless the job retains files.
   */
  @Slf4j
  static class UploadFileTask implements Callable<Void> {

    String premsg;
    ExtractJobContext extractJobContext;
    File file;
    long uploadDuration;

    String extractDate;

    UploadFileTask(String premsg, ExtractJobContext extractJobContext, File file, String extractDate) {
      this.premsg = premsg;
      this.extractJobContext = extractJobContext;
      this.file = file;
      this.extractDate = extractDate;
    }

    @Override
    public Void call() {
      String fileName = file.getName();
      try {
        extractJobContext.setCorrelation();
        long time = System.currentTimeMillis();
        String manifestContent = extractJobContext.getExternalStorageProvider().uploadExpireFileGetManifestContent(
            file, extractJobContext.getExternalStorageFileNamePrefixedName(fileName), 90);
        uploadDuration = (System.currentTimeMillis() - time) / 1000;
        log.info("{}UploadFileTask file={}, timeInMs={}", premsg, fileName, (System.currentTimeMillis() - time));
        // The manifest line is the provider's content, a semicolon, then the run date as
        // yyyy-MM-dd HH:mm:ss.
        manifestContent = manifestContent + ";" + extractDate;
        extractJobContext.addToManifest(manifestContent);
        // Deletion follows a successful upload and manifest write; a failed delete is only logged.
        if (!extractJobContext.isExtractRetainFiles()) {
          boolean deleted = file.delete();
          log.debug("{}local file={} delete={}", premsg, file.getName(), deleted);
        }
      } catch (Throwable t) {
        log.error("{}Error uploadFile {}", premsg, fileName, t);
        // Runtime exceptions are rethrown as they are and anything else, Errors included, is
        // wrapped, so the Future or caller always receives a RuntimeException.
        if (t instanceof RuntimeException) {
          throw t;
        }
        throw new RuntimeException(t);
      }
      return null;
    }

    public long getUploadDuration() {
      return uploadDuration;
    }
  }
}
