/*
 * Holds the settings for one extractable data store as a mutable bean shaped for Jackson. These
 * include its identity, filters, chunking, column list, extract strategy, endpoint URLs and
 * response attribute names. Null values are left out of serialized output, while primitive flags
 * and counters are written even when unset, as false or 0. A few derived checks (the has… methods,
 * the SMD prefix tests and the stability-period test) only read the stored fields. The nested
 * ExtractOptions adds optional switches that the outer class reads through null-guarded shortcuts.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * NON_NULL drops only null values, so primitives such as extractTimeoutInSeconds, chunkRows or
 * groupNumber are never omitted; they appear as 0 or false when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataStore
{
    private String datastoreId;
    private String name;
    private String startVersion;
    private String endVersion;
    private String alias;
    private String product;
    private String filter;
    /**
     * Reads 0 until setExtractTimeoutInSeconds is called; nothing in this class gives 0 a special
     * meaning.
     */
    private long extractTimeoutInSeconds;

    /**
     * Fields carry an "is" prefix, and the matching setIsX and isIsX or getIsX accessors keep it
     * in the Jackson property name, so this group serializes under keys such as isFlexDataStore.
     */
    private boolean isLogicalDataStore;
    private boolean isEffectiveDateDisabled;
    private boolean isFlexDataStore;
    private boolean isSilentError;

    /**
     * Both dates are raw strings with no parsing or format check here; dateFormat is stored
     * separately and not applied to them by this class.
     */
    private String initialExtractDate;
    private String lastExtractDate;

    /**
     * Chunk settings are stored exactly as given with no range checks; the int and long ones read
     * 0 until set.
     */
    private String chunkType;
    private int chunkDays;
    private int chunkDaysLimit;
    private long chunkRows;
    private boolean chunkExtractParallel;
    /**
     * A separate field from filter above, with its own accessors; neither is derived from the
     * other.
     */
    private String filters;

    /**
     * Kept by reference: setColumns stores the caller's list and getColumns returns that same
     * object, so edits through either side are shared; null until set, and then left out of JSON.
     */
    private List<DataStoreColumn> columns;

    private DataStoreOptions dataStoreOptions;

    /**
     * Applied at construction and kept unless setExtractStrategy replaces it; setting null removes
     * the key from serialized output.
     */
    private String extractStrategy = "INCREMENTAL_NO_DELETE";
    private boolean includeActiveExtnAttr;

    /**
     * Both grouping values read 0 until set and are not checked against each other.
     */
    private int groupNumber;
    private int groupItemPriority;

    private String fileName;
    private String query;

    /**
     * Boxed, so it has three states: null (unset, and omitted from JSON), true or false; code that
     * unboxes it must handle null first.
     */
    private Boolean useBiBroker;

    private boolean mandatory;

    private String dbHints;
    private String dbQuery;
    private boolean bypassSource;

    /**
     * URLs and response attribute names are plain strings stored verbatim; nothing here builds,
     * validates or combines them.
     */
    private String datastoreUrl;
    private String fullExtractUrl;
    private String chunkDateExtractUrl;
    private String chunkSeqExtractUrl;
    private String maxSeqUrl;
    private String minSeqUrl;
    private String incrExtractUrl;
    private String dataAttribute;
    private String paginationAttribute;
    private String hasMoreAttribute;
    private String offsetAttribute;
    private String totalCountAttribute;
    private String downloadUrl;
    /**
     * Null until set; isEnforceIEDinIncremental, isSkipMetadataValidation and hasStabilityPeriod
     * all treat a missing ExtractOptions as every switch off.
     */
    private DataStore.ExtractOptions extractOptions;

    private boolean isFlashbackIncremental;

    private boolean isRowScnIncremental;

    private boolean isPivotTable;

    private boolean isStreamIncremental;

    private String sourceTableName;

    private String dateFormat;

    /**
     * Lombok generates equals and hashCode over all four fields and isX getters for the two
     * booleans, which are what the outer class's shortcut methods call. DataStore itself keeps
     * identity equality.
     */
    @EqualsAndHashCode
    @ToString
    public static class ExtractOptions
    {
        @Getter
        @Setter
        boolean enforceIEDinIncremental;

        @Getter
        @Setter
        boolean skipMetadataValidation;

        /**
         * Works only together with stabilityPeriodDateColumn: hasStabilityPeriod needs this above
         * 0 and the column name non-blank.
         */
        @Getter
        @Setter
        int stabilityPeriodNumberOfDays;

        @Getter
        @Setter
        String stabilityPeriodDateColumn;
    }

    /**
     * Stored as given; no method in this class formats or parses a date with it.
     */
    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean getIsFlashbackIncremental() {
        return isFlashbackIncremental;
    }

    public void setIsFlashbackIncremental(boolean isFlashbackIncremental) {
        this.isFlashbackIncremental = isFlashbackIncremental;
    }

    public boolean getIsRowScnIncremental(){
        return isRowScnIncremental;
    }

    public void setIsRowScnIncremental(boolean rowScnIncremental){
        isRowScnIncremental = rowScnIncremental;
    }

    public boolean getIsPivotTable(){
        return isPivotTable;
    }

    public void setIsPivotTable(boolean isPivotTable){
        this.isPivotTable = isPivotTable;
    }

    public boolean getIsStreamIncremental() { return isStreamIncremental; }

    public void setIsStreamIncremental(boolean isStreamIncremental) { this.isStreamIncremental = isStreamIncremental; }

    public void setExtractTimeoutInSeconds(long extractTimeoutInSeconds) { this.extractTimeoutInSeconds = extractTimeoutInSeconds; }

    public long getExtractTimeoutInSeconds() { return extractTimeoutInSeconds; }

    public void setIsEffectiveDateDisabled(boolean isEffectiveDateDisabled)
    {
        this.isEffectiveDateDisabled = isEffectiveDateDisabled;
    }

    public boolean isIsEffectiveDateDisabled()
    {
        return isEffectiveDateDisabled;
    }

    public void setIsFlexDataStore(boolean isFlexDataStore)
    {
        this.isFlexDataStore = isFlexDataStore;
    }

    public boolean isIsFlexDataStore()
    {
        return isFlexDataStore;
    }

    public void setIsSilentError(boolean isSilentError)
    {
        this.isSilentError = isSilentError;
    }

    public boolean isIsSilentError()
    {
        return isSilentError;
    }

    public void setInitialExtractDate(String initialExtractDate)
    {
        this.initialExtractDate = initialExtractDate;
    }

    public String getInitialExtractDate()
    {
        return initialExtractDate;
    }

    /**
     * Null and "" are treated alike, so an empty string counts as no initial extract date.
     */
    public boolean hasInitialExtractDate() { return initialExtractDate != null && !initialExtractDate.isEmpty(); }

    public void setLastExtractDate(String lastExtractDate)
    {
        this.lastExtractDate = lastExtractDate;
    }

    public String getLastExtractDate()
    {
        return lastExtractDate;
    }

    /**
     * Same null-or-empty rule as hasInitialExtractDate.
     */
    public boolean hasLastExtractDate() { return lastExtractDate != null && !lastExtractDate.isEmpty(); }

    public void setChunkType(String chunkType)
    {
        this.chunkType = chunkType;
    }

    public String getChunkType()
    {
        return chunkType;
    }
    public void setChunkDays(int chunkDays)
    {
        this.chunkDays = chunkDays;
    }

    public int getChunkDays()
    {
        return chunkDays;
    }

    public void setChunkDaysLimit(int chunkDaysLimit)
    {
        this.chunkDaysLimit = chunkDaysLimit;
    }

    public int getChunkDaysLimit()
    {
        return chunkDaysLimit;
    }

    public void setChunkRows(long chunkRows)
    {
        this.chunkRows = chunkRows;
    }

    public long getChunkRows()
    {
        return chunkRows;
    }

    public void setFilters(String filters)
    {
        this.filters = filters;
    }

    public String getFilters()
    {
        return filters;
    }

    public void setColumns(List<DataStoreColumn> columns)
    {
        this.columns = columns;
    }

    public List<DataStoreColumn> getColumns()
    {
        return columns;
    }

    public void setExtractStrategy(String extractStrategy)
    {
        this.extractStrategy = extractStrategy;
    }

    public String getExtractStrategy()
    {
        return extractStrategy;
    }

    public void setIncludeActiveExtnAttr(boolean includeActiveExtnAttr)
    {
        this.includeActiveExtnAttr = includeActiveExtnAttr;
    }

    public boolean isIncludeActiveExtnAttr()
    {
        return includeActiveExtnAttr;
    }

    public void setGroupNumber(int groupNumber)
    {
        this.groupNumber = groupNumber;
    }

    public int getGroupNumber()
    {
        return groupNumber;
    }

    public void setGroupItemPriority(int groupItemPriority)
    {
        this.groupItemPriority = groupItemPriority;
    }

    public int getGroupItemPriority()
    {
        return groupItemPriority;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setProduct(String product)
    {
        this.product = product;
    }

    public String getProduct()
    {
        return product;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    public String getFilter()
    {
        return filter;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getDatastoreId()
    {
        return datastoreId;
    }

    public void setDatastoreId(String datastoreId)
    {
        this.datastoreId = datastoreId;
    }

    public Boolean getUseBiBroker()
    {
        return useBiBroker;
    }

    public void setUseBiBroker(Boolean useBiBroker)
    {
        this.useBiBroker = useBiBroker;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    public String getDbHints()
    {
        return dbHints;
    }

    public void setDbHints(String dbHints)
    {
        this.dbHints = dbHints;
    }

    public String getDbQuery()
    {
        return dbQuery;
    }

    public void setDbQuery(String dbQuery)
    {
        this.dbQuery = dbQuery;
    }

    public boolean isBypassSource()
    {
        return bypassSource;
    }

    /**
     * Case-sensitive literal prefix match. name must be set first, since a null name makes
     * startsWith throw NullPointerException.
     */
    public boolean isSMDDataStore() {
        return name.startsWith("SMD_");
    }

    /**
     * Short-circuits: when bypassSource is true the name is never read, so a null name throws only
     * when bypassSource is false. Example: name "SMD_X" with bypassSource false gives true, and
     * name "ABC" with bypassSource false gives false.
     */
    public boolean isByPassOrSMDDataStore() {
        return bypassSource || name.startsWith("SMD_");
    }

    public void setBypassSource(boolean bypassSource)
    {
        this.bypassSource = bypassSource;
    }

    public String getDatastoreUrl()
    {
        return datastoreUrl;
    }
    public void setDatastoreUrl(String datastoreUrl) {
        this.datastoreUrl = datastoreUrl;
    }
    public String getFullExtractUrl()
    {
        return fullExtractUrl;
    }
    public void setFullExtractUrl(String fullExtractUrl) {
        this.fullExtractUrl = fullExtractUrl;
    }
    public String getIncrExtractUrl()
    {
        return incrExtractUrl;
    }
    public void setIncrExtractUrl(String incrExtractUrl) {
        this.incrExtractUrl = incrExtractUrl;
    }
    public String getDataAttribute()
    {
        return dataAttribute;
    }
    public void setDataAttribute(String dataAttribute) {
        this.dataAttribute = dataAttribute;
    }
    public void setPaginationAttribute(String paginationAttribute){ this.paginationAttribute = paginationAttribute;}
    public void setHasMoreAttribute(String hasMoreAttribute){ this.hasMoreAttribute = hasMoreAttribute;}
    public void setOffsetAttribute(String offsetAttribute){ this.offsetAttribute = offsetAttribute;}
    public void setTotalCountAttribute(String totalCountAttribute){ this.totalCountAttribute = totalCountAttribute;}
    public String getPaginationAttribute(){ return this.paginationAttribute;}
    public String getHasMoreAttribute(){return this.hasMoreAttribute;}
    public String getOffsetAttribute(){return this.offsetAttribute;}
    public String getTotalCountAttribute(){return this.totalCountAttribute;}

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }
    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    /**
     * Returns the stored object itself, so changes made through it show up in this DataStore.
     */
    public DataStore.ExtractOptions getExtractOptions() {
        return extractOptions;
    }

    public boolean hasExtractOptions() {
        return extractOptions != null;
    }

    public void setExtractOptions(ExtractOptions extractOptions) {
        this.extractOptions = extractOptions;
    }

    /**
     * Returns false rather than throwing when no ExtractOptions is attached.
     */
    public boolean isEnforceIEDinIncremental() {
        return extractOptions != null && extractOptions.isEnforceIEDinIncremental();
    }

    /**
     * Same null guard as isEnforceIEDinIncremental: no ExtractOptions means false.
     */
    public boolean isSkipMetadataValidation() {
        return extractOptions != null && extractOptions.isSkipMetadataValidation();
    }

    /**
     * All three conditions must hold. Example: 7 days with column "UPDATED_ON" gives true. 7 days
     * with a blank or whitespace-only column, 0 days with any column, or a missing ExtractOptions
     * all give false.
     */
    public boolean hasStabilityPeriod() {
        return hasExtractOptions() && extractOptions.getStabilityPeriodNumberOfDays() > 0 && StringUtils.isNotBlank(extractOptions.getStabilityPeriodDateColumn());
    }

    public boolean isChunkExtractParallel() { return chunkExtractParallel; }

    public void setChunkExtractParallel(boolean chunkExtractParallel) { this.chunkExtractParallel = chunkExtractParallel; }

    public DataStoreOptions getDataStoreOptions() {
        return dataStoreOptions;
    }

    public void setDataStoreOptions(DataStoreOptions dataStoreOptions) {
        this.dataStoreOptions = dataStoreOptions;
    }

    public String getChunkDateExtractUrl() {
        return chunkDateExtractUrl;
    }

    public void setChunkDateExtractUrl(String chunkDateExtractUrl) {
        this.chunkDateExtractUrl = chunkDateExtractUrl;
    }

    public String getChunkSeqExtractUrl() {
        return chunkSeqExtractUrl;
    }

    public void setChunkSeqExtractUrl(String chunkSeqExtractUrl) {
        this.chunkSeqExtractUrl = chunkSeqExtractUrl;
    }

    public String getMaxSeqUrl() {
        return maxSeqUrl;
    }

    public void setMaxSeqUrl(String maxSeqUrl) {
        this.maxSeqUrl = maxSeqUrl;
    }

    public String getMinSeqUrl() {
        return minSeqUrl;
    }

    public void setMinSeqUrl(String minSeqUrl) {
        this.minSeqUrl = minSeqUrl;
    }

    /**
     * Unlike the other flags, these accessors drop the "is" prefix, so Jackson exposes this
     * property as logicalDataStore rather than isLogicalDataStore.
     */
    public boolean isLogicalDataStore() {
        return isLogicalDataStore;
    }

    public void setLogicalDataStore(boolean logicalDataStore) {
        isLogicalDataStore = logicalDataStore;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }
}
