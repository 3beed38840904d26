/*
 * Describes one column of a data store as a plain bean with no validation. It holds the column's
 * name, alias, data type, role flags, quoting and conversion settings, header text, a fallback
 * value for a missing column and a list of column options.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Boolean flags are always written since they cannot be null; strings and the option list are
 * dropped when null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataStoreColumn
{
    private String name;
    private String alias;

    /**
     * Each flag reads false until set, and its setIsX and isIsX accessors keep the "is" prefix in
     * the Jackson key, for example isPrimaryKey.
     */
    private boolean isPopulate;
    private boolean isLastUpdateDate;
    private boolean isPrimaryKey;
    private boolean isNaturalKey;
    private boolean isWrapQuote;
    private boolean isEffStartDate;
    private boolean isCreationDate;

    private String conversion;
    private String columnHeader;
    private String missingColumnValue;

    private String dataType;

    private List<ColumnOption> columnOption;

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setIsPopulate(boolean isPopulate)
    {
        this.isPopulate = isPopulate;
    }

    public boolean isIsPopulate()
    {
        return isPopulate;
    }

    public void setIsLastUpdateDate(boolean isLastUpdateDate)
    {
        this.isLastUpdateDate = isLastUpdateDate;
    }

    public boolean isIsLastUpdateDate()
    {
        return isLastUpdateDate;
    }

    public void setIsPrimaryKey(boolean isPrimaryKey)
    {
        this.isPrimaryKey = isPrimaryKey;
    }

    public boolean isIsPrimaryKey()
    {
        return isPrimaryKey;
    }

    public void setIsNaturalKey(boolean isNaturalKey)
    {
        this.isNaturalKey = isNaturalKey;
    }

    public boolean isIsNaturalKey()
    {
        return isNaturalKey;
    }

    public void setIsWrapQuote(boolean isWrapQuote)
    {
        this.isWrapQuote = isWrapQuote;
    }

    public boolean isIsWrapQuote()
    {
        return isWrapQuote;
    }

    public void setIsEffStartDate(boolean isEffStartDate)
    {
        this.isEffStartDate = isEffStartDate;
    }

    public boolean isIsEffStartDate()
    {
        return isEffStartDate;
    }

    public void setIsCreationDate(boolean isCreationDate)
    {
        this.isCreationDate = isCreationDate;
    }

    public boolean isIsCreationDate()
    {
        return isCreationDate;
    }

    public void setConversion(String conversion)
    {
        this.conversion = conversion;
    }

    public String getConversion()
    {
        return conversion;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getColumnHeader() { return columnHeader; }

    public void setColumnHeader(String columnHeader) { this.columnHeader = columnHeader; }

    /**
     * Null and "" both count as no header.
     */
    public boolean hasColumnHeader() { return columnHeader != null && !columnHeader.isEmpty(); }

    public String getMissingColumnValue() { return missingColumnValue;}

    public void setMissingColumnValue(String missingColumnValue) { this.missingColumnValue = missingColumnValue;}

    /**
     * Same null-or-empty rule as hasColumnHeader, so an empty fallback value counts as none.
     */
    public boolean hasMissingColumnValue() {return missingColumnValue != null && !missingColumnValue.isEmpty(); }

    /**
     * Returns the stored list itself rather than a copy, and null when never set.
     */
    public List<ColumnOption> getColumnOption() {return this.columnOption; }

    public void setColumnOption(List<ColumnOption> columnOption) {this.columnOption = columnOption;}
}
