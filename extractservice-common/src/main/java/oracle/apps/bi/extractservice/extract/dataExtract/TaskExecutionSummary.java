/*
 * Collects statistics for one datastore task: status and error details, run date, phase durations,
 * and row, column and file counts. Each summed metric has a setter that replaces it and an incr
 * method that adds to it. This lets a summary be reset or built up step by step, and incr(that)
 * folds a whole second summary into this one. toString renders a subset of the fields as key=value
 * pairs.
 */
package oracle.apps.bi.extractservice.extract.dataExtract;

import java.time.LocalDateTime;

public class TaskExecutionSummary {

    private String datastoreId;

    private String datastoreName;

    private String status;

    private String message;

    private String fileName;

    /**
     * Read by ExtractDataFiles to stamp manifest lines; stays null until setRunDate is called.
     */
    private LocalDateTime runDate;

    /**
     * Durations start at zero and change only through their set and incr methods; their unit is
     * whatever callers pass in.
     */
    private long connDuration;

    private long metadataDuration;

    private long queryDuration;

    private long readDuration;

    private long extractDuration;

    private long uploadDuration;

    private long totalDuration;

    private long rowsCount;

    /**
     * Has a setter but no incr method, and incr(that) leaves it alone, so a merged summary keeps
     * this object's own column count.
     */
    private long columnsCount;

    /**
     * Stored as an int unlike the other counters, so sums past Integer.MAX_VALUE wrap to negative.
     */
    private int filesCount;

    private long filesSize;

    /**
     * These four error fields are left out of both toString and incr and change only through their
     * own setters.
     */
    private String subStatus;

    private String errorState;

    private String errorMessageCode;

    private String errorMessageParams;

    private String customerMessage;

    public String getErrorState() {
        return errorState;
    }

    public void setErrorState(String errorState) {
        this.errorState = errorState;
    }

    public String getErrorMessageCode() {
        return errorMessageCode;
    }

    public void setErrorMessageCode(String errorMessageCode) {
        this.errorMessageCode = errorMessageCode;
    }

    public String getErrorMessageParams() {
        return errorMessageParams;
    }

    public void setErrorMessageParams(String errorMessageParams) {
        this.errorMessageParams = errorMessageParams;
    }

    public String getCustomerMessage() {
        return customerMessage;
    }

    public void setCustomerMessage(String customerMessage) {
        this.customerMessage = customerMessage;
    }

    /**
     * Adds rather than replaces, so repeated calls sum: starting at 0, adding 120 and then 80
     * leaves 200.
     */
    public void incrQueryDuration(long queryDuration) {
        this.queryDuration = this.queryDuration + queryDuration;
    }

    public long getQueryDuration() {
        return queryDuration;
    }

    public void incrExtractDuration(long extractDuration) {
        this.extractDuration = this.extractDuration + extractDuration;
    }

    public long getExtractDuration() {
        return extractDuration;
    }

    public void incrUploadDuration(long uploadDuration) {
        this.uploadDuration = this.uploadDuration + uploadDuration;
    }

    public long getUploadDuration() {
        return uploadDuration;
    }

    public void incrTotalDuration(long totalDuration) {
        this.totalDuration = this.totalDuration + totalDuration;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void incrRowsCount(long rowsCount) {
        this.rowsCount = this.rowsCount + rowsCount;
    }

    public long getRowsCount() {
        return rowsCount;
    }

    public void incrFilesCount(int filesCount) {
        this.filesCount = this.filesCount + filesCount;
    }

    public int getFilesCount() {
        return filesCount;
    }

    public void incrFilesSize(long filesSize) {
        this.filesSize = this.filesSize + filesSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    /**
     * Builds one comma-separated key=value line, and null fields print as "null". It leaves out
     * datastoreId, fileName, subStatus, columnsCount and all error fields.
     */
    @Override
    public String toString() {

        // The initial capacity of 100 is only a size hint, and the builder grows as needed.
        StringBuilder sb = new StringBuilder(100);
        sb.append("datastoreName=").append(this.datastoreName);
        sb.append(",status=").append(this.status);
        sb.append(",message=").append(this.message);
        sb.append(",runDate=").append(this.runDate);
        sb.append(",connDuration=").append(this.connDuration);
        sb.append(",metadataDuration=").append(this.metadataDuration);
        sb.append(",queryDuration=").append(this.queryDuration);
        sb.append(",readDuration=").append(this.readDuration);
        sb.append(",extractDuration=").append(this.extractDuration);
        sb.append(",uploadDuration=").append(this.uploadDuration);
        sb.append(",totalDuration=").append(this.totalDuration);
        sb.append(",rowsCount=").append(this.rowsCount);
        sb.append(",filesCount=").append(this.filesCount);
        sb.append(",filesSize=").append(this.filesSize);
        return sb.toString();
    }

    public void incrMetadataDuration(long metadataDuration) {
        this.metadataDuration = this.metadataDuration + metadataDuration;
    }

    public long getMetadataDuration() {
        return metadataDuration;
    }

    public void incrReadDuration(long readDuration) {
        this.readDuration = this.readDuration + readDuration;
    }

    public long getReadDuration() {
        return readDuration;
    }

    public void incrConnDuration(long connDuration) {
        this.connDuration = this.connDuration + connDuration;
    }

    public long getConnDuration() {
        return connDuration;
    }

    /**
     * Overwrites any total built up by earlier incr calls, so calling it after them discards the
     * sum.
     */
    public void setConnDuration(long connDuration) {
        this.connDuration = connDuration;
    }

    public void setMetadataDuration(long metadataDuration) {
        this.metadataDuration = metadataDuration;
    }

    public void setQueryDuration(long queryDuration) {
        this.queryDuration = queryDuration;
    }

    public void setReadDuration(long readDuration) {
        this.readDuration = readDuration;
    }

    public void setExtractDuration(long extractDuration) {
        this.extractDuration = extractDuration;
    }

    public void setUploadDuration(long uploadDuration) {
        this.uploadDuration = uploadDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setRowsCount(long rowsCount) {
        this.rowsCount = rowsCount;
    }

    public long getColumnsCount() {
        return columnsCount;
    }

    public void setColumnsCount(long columnsCount) {
        this.columnsCount = columnsCount;
    }

    public void setFilesCount(int filesCount) {
        this.filesCount = filesCount;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LocalDateTime getRunDate() {
        return runDate;
    }

    public void setRunDate(LocalDateTime runDate) {
        this.runDate = runDate;
    }

    /**
     * Checks only for null, so any status that has been set counts, whatever its content.
     */
    public boolean hasStatus() {
        return this.status != null;
    }

    /**
     * Adds that summary's ten summed metrics to this one's. Status, messages, names, run date and
     * columnsCount are not copied. For example, 100 rows and 2 files plus 50 rows and 1 file gives
     * 150 rows and 3 files. A null argument throws NullPointerException, and passing this doubles
     * every metric.
     */
    public void incr(TaskExecutionSummary that) {
        this.incrConnDuration(that.connDuration);
        this.incrMetadataDuration(that.metadataDuration);
        this.incrQueryDuration(that.queryDuration);
        this.incrReadDuration(that.readDuration);
        this.incrExtractDuration(that.extractDuration);
        this.incrUploadDuration(that.uploadDuration);
        this.incrTotalDuration(that.totalDuration);
        this.incrRowsCount(that.rowsCount);
        this.incrFilesCount(that.filesCount);
        this.incrFilesSize(that.filesSize);
    }
}
