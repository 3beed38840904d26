/*
 * Mutable holder pairing a logical name with a source table name and an extract type, read and
 * written only through plain getters and setters with no checks.
 */
package oracle.apps.bi.extractservice.model;

public class RuntimeLogicalDataStoreMapInfo {
    /**
     * These fields are package-private, so code in the same package can bypass the accessors.
     */
    String logicalName;
    String sourceTableName;
    String extractType;

    public String getLogicalName() {
        return logicalName;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public String getExtractType() {
        return extractType;
    }

    public void setExtractType(String extractType) {
        this.extractType = extractType;
    }
}
