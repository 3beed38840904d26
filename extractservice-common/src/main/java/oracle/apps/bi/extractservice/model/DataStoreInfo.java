/*
 * Describes one data store for extraction: which offering it belongs to and its name and label. It
 * also holds the URL strings for full, chunked, sequence-bound and incremental extracts, the
 * attribute names used for data and paging, and version bounds, filters and mode flags. The fields
 * are set one by one through setters and start as null or false, and nothing checks that they
 * agree with each other. Unlike the column and table metadata classes, it is not Serializable and
 * has no NON_NULL JSON rule, so a JSON writer emits null fields too.
 */
package oracle.apps.bi.extractservice.model;

import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@NoArgsConstructor
public class DataStoreInfo {

    /**
     * Offering id and datastoreId are separate fields from name, and nothing links them here.
     */
    private String offeringId;
    private String name;
    private String label;
    private boolean isExtension;
    /**
     * Each extract mode has its own URL field. A caller picks the one that fits the mode and gets
     * null if it was never set.
     */
    private String fullExtractUrl;
    private String chunkDateExtractUrl;
    private String chunkSeqExtractUrl;
    /**
     * The min and max sequence URLs are kept apart from the chunk URLs; their results are read by
     * code that uses this object.
     */
    private String maxSeqUrl;
    private String minSeqUrl;
    private String incrExtractUrl;
    /**
     * These attribute fields hold names as strings, not values; what they name depends on the code
     * that reads them.
     */
    private String dataAttribute;

    private String paginationAttribute;
    private String hasMoreAttribute;
    private String offsetAttribute;
    private String totalCountAttribute;

    /**
     * The date format, filters and version bounds are plain strings, stored without parsing or
     * checks.
     */
    private String dateFormat;
    private String filters;
    private String startVersion;
    private String endVersion;
    /**
     * The mode flags are independent booleans; nothing here stops more than one of them from being
     * true at once.
     */
    private boolean isFlashbackIncremental;
    private boolean isRowScnIncremental;
    private boolean isStreamIncremental;
    private boolean isPivotTable;
    /**
     * Group info and options are shared references: the setters store the given object and the
     * getters return it, so changes made through either side are visible in both.
     */
    private DataStoreGroupInfo dataStoreGroupInfo;
    private String datastoreId;
    private DataStoreOptions dataStoreOptions;

    public DataStoreGroupInfo getDataStoreGroupInfo() {
        return dataStoreGroupInfo;
    }

    public void setDataStoreGroupInfo(DataStoreGroupInfo dataStoreGroupInfo) {
        this.dataStoreGroupInfo = dataStoreGroupInfo;
    }

    public DataStoreOptions getDataStoreOptions() {
        return dataStoreOptions;
    }

    public void setDataStoreOptions(DataStoreOptions dataStoreOptions) {
        this.dataStoreOptions = dataStoreOptions;
    }

    public String getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
    }

    public String getOfferingId() {
        return offeringId;
    }

    public void setOfferingId(String offeringId) {
        this.offeringId = offeringId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * Named isIsExtension, so bean tools see the property isExtension. The flag getters below
     * follow the plain isX form, so their properties are flashbackIncremental, pivotTable and so
     * on.
     */
    public boolean isIsExtension() {
        return isExtension;
    }

    public void setIsExtension(final boolean isExtension) {
        this.isExtension = isExtension;
    }

    public String getFullExtractUrl() {
        return fullExtractUrl;
    }

    public void setFullExtractUrl(final String fullExtractUrl) {
        this.fullExtractUrl = fullExtractUrl;
    }

    public String getIncrExtractUrl() {
        return incrExtractUrl;
    }

    public void setIncrExtractUrl(final String incrExtractUrl) {
        this.incrExtractUrl = incrExtractUrl;
    }

    public String getDataAttribute() {
        return dataAttribute;
    }

    public void setDataAttribute(final String dataAttribute) {
        this.dataAttribute = dataAttribute;
    }

    public String getPaginationAttribute() {
        return paginationAttribute;
    }

    public void setPaginationAttribute(final String paginationAttribute) {
        this.paginationAttribute = paginationAttribute;
    }

    public void setHasMoreAttribute(final String hasMoreAttribute) {
        this.hasMoreAttribute = hasMoreAttribute;
    }

    public void setOffsetAttribute(final String offsetAttribute) {
        this.offsetAttribute = offsetAttribute;
    }

    public void setTotalCountAttribute(final String totalCountAttribute) {
        this.totalCountAttribute = totalCountAttribute;
    }

    public String getHasMoreAttribute() {
        return hasMoreAttribute;
    }

    public String getOffsetAttribute() {
        return offsetAttribute;
    }

    public String getTotalCountAttribute() {
        return totalCountAttribute;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(final String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(final String filters) {
        this.filters = filters;
    }

    public String getStartVersion() {
        return startVersion;
    }

    public void setStartVersion(final String startVersion) {
        this.startVersion = startVersion;
    }

    public String getEndVersion() {
        return endVersion;
    }

    public void setEndVersion(final String endVersion) {
        this.endVersion = endVersion;
    }

    /**
     * Accessors are written by hand because the class has no Lombok getter or setter annotations.
     */
    public boolean isFlashbackIncremental() {
        return isFlashbackIncremental;
    }

    public void setFlashbackIncremental(final boolean isFlashbackIncremental) {
        this.isFlashbackIncremental = isFlashbackIncremental;
    }

    public boolean isPivotTable() {
        return isPivotTable;
    }

    public void setPivotTable(final boolean isPivotTable) {
        this.isPivotTable = isPivotTable;
    }

    public boolean isRowScnIncremental() {
        return isRowScnIncremental;
    }

    public void setRowScnIncremental(final boolean isRowScnIncremental) {
        this.isRowScnIncremental = isRowScnIncremental;
    }

    public boolean isStreamIncremental() {
        return isStreamIncremental;
    }

    public void setStreamIncremental(final boolean isStreamIncremental) {
        this.isStreamIncremental = isStreamIncremental;
    }

    public String getChunkDateExtractUrl() {
        return chunkDateExtractUrl;
    }

    public void setChunkDateExtractUrl(final String chunkDateExtractUrl) {
        this.chunkDateExtractUrl = chunkDateExtractUrl;
    }

    public String getChunkSeqExtractUrl() {
        return chunkSeqExtractUrl;
    }

    public void setChunkSeqExtractUrl(final String chunkSeqExtractUrl) {
        this.chunkSeqExtractUrl = chunkSeqExtractUrl;
    }

    public String getMaxSeqUrl() {
        return maxSeqUrl;
    }

    public void setMaxSeqUrl(final String maxSeqUrl) {
        this.maxSeqUrl = maxSeqUrl;
    }

    public String getMinSeqUrl() {
        return minSeqUrl;
    }

    public void setMinSeqUrl(final String minSeqUrl) {
        this.minSeqUrl = minSeqUrl;
    }
}
