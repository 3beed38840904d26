/*
 * Holds the metadata of one column of a data store: its name, label, type and size facts, key and
 * date flags, and optional lists of table links and column options. The class is Serializable and,
 * through Jackson's NON_NULL rule, leaves out null fields when written as JSON, while the
 * primitive boolean flags are always written. The copy constructor takes only part of the state,
 * and the lazy list accessors let callers add links or options without checking for null first.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
public class DataStoreColumnMeta implements Serializable {

    private static final long serialVersionUID = 7981269946145329799L;

    private String name;

    private String label;

    private String dataType;

    private String alias;

    private String fieldValueType;

    /**
     * Size, precision and scale are kept as strings as given, with no parsing or range check here.
     */
    private String size;

    private String precision;

    private String scale;

    private String keySequence;

    private String colConversion;

    /**
     * The boolean getters are named isIsX, so bean tools such as Jackson see properties named
     * isExtension, isLastUpdateDate, isCreationDate and isPrimaryKey.
     */
    private boolean isExtension;

    private boolean isLastUpdateDate;

    private boolean isCreationDate;

    private boolean isPrimaryKey;

    private List<TableLink> tableLink;

    private List<ColumnOption> columnOption;

    /**
     * Copies twelve fields from the source and leaves fieldValueType, isExtension, tableLink and
     * columnOption at their defaults (null or false). For example, a copy of a column marked
     * isExtension has isExtension false. The source must not be null, since its getters are called
     * directly.
     */
    public DataStoreColumnMeta(DataStoreColumnMeta dataStoreColumnMeta) {
        this.name = dataStoreColumnMeta.getName();
        this.dataType = dataStoreColumnMeta.getDataType();
        this.label = dataStoreColumnMeta.getLabel();
        this.colConversion = dataStoreColumnMeta.getColConversion();
        this.alias = dataStoreColumnMeta.getAlias();
        this.size = dataStoreColumnMeta.getSize();
        this.scale = dataStoreColumnMeta.getScale();
        this.precision = dataStoreColumnMeta.getPrecision();
        this.isPrimaryKey = dataStoreColumnMeta.isIsPrimaryKey();
        this.keySequence = dataStoreColumnMeta.getKeySequence();
        this.isCreationDate = dataStoreColumnMeta.isIsCreationDate();
        this.isLastUpdateDate = dataStoreColumnMeta.isIsLastUpdateDate();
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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(final String dataType) {
        this.dataType = dataType;
    }

    public String getSize() {
        return size;
    }

    public void setSize(final String size) {
        this.size = size;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(final String precision) {
        this.precision = precision;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(final String scale) {
        this.scale = scale;
    }

    public String getKeySequence() {
        return keySequence;
    }

    public void setKeySequence(final String keySequence) {
        this.keySequence = keySequence;
    }

    public boolean isIsExtension() {
        return isExtension;
    }

    public void setIsExtension(final boolean isExtension) {
        this.isExtension = isExtension;
    }

    public boolean isIsLastUpdateDate() {
        return isLastUpdateDate;
    }

    public void setIsLastUpdateDate(final boolean lastUpdateDate) {
        isLastUpdateDate = lastUpdateDate;
    }

    public boolean isIsCreationDate() {
        return isCreationDate;
    }

    public void setIsCreationDate(final boolean creationDate) {
        isCreationDate = creationDate;
    }

    public boolean isIsPrimaryKey() {
        return isPrimaryKey;
    }

    public void setIsPrimaryKey(final boolean primaryKey) {
        isPrimaryKey = primaryKey;
    }

    /**
     * May return null when no list was set. Use getOrCreateTableLink when adding entries.
     */
    public List<TableLink> getTableLink() {
        return tableLink;
    }

    public void setTableLink(final List<TableLink> tableLink) {
        this.tableLink = tableLink;
    }

    public List<ColumnOption> getColumnOption() {
        return columnOption;
    }

    public void setColumnOption(final List<ColumnOption> columnOption) {
        this.columnOption = columnOption;
    }

    /**
     * Creates and stores an empty list on first use, so entries added to the returned list stay
     * with this object and later calls return that same list.
     */
    public List<TableLink> getOrCreateTableLink() {
        if (this.tableLink == null) {
            this.tableLink = new ArrayList<>();
        }
        return tableLink;
    }

    /**
     * Works like getOrCreateTableLink: an empty list is created once and kept in the field, so
     * additions are not lost.
     */
    public List<ColumnOption> getOrCreateColumnOption() {
        if (this.columnOption == null) {
            this.columnOption = new ArrayList<>();
        }
        return columnOption;
    }

    public String getFieldValueType() {
        return fieldValueType;
    }

    public void setFieldValueType(final String fieldValueType) {
        this.fieldValueType = fieldValueType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getColConversion() {
        return colConversion;
    }

    public void setColConversion(final String colConversion) {
        this.colConversion = colConversion;
    }
}
