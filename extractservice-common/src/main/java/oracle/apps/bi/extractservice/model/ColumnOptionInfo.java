/*
 * Carries one option set on one column of one data store as four strings: data store, column,
 * option name and value. It is filled either by the four-argument constructor or field by field
 * after the Lombok no-argument constructor.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Jackson leaves null fields out of its output, and Lombok's toString prints all four fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
@NoArgsConstructor
public class ColumnOptionInfo
{
    private String dataStoreName;
    private String optionName;

    public String getDataStoreName() {return dataStoreName; }

    public void setDataStoreName(String dataStoreName) { this.dataStoreName = dataStoreName; }

    private String columnName;

    public String getColumnName() { return columnName; }

    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getOptionName() { return optionName; }
    public void setOptionName(String optionName) { this.optionName = optionName; }

    public String getOptionValue() { return optionValue; }

    public void setOptionValue(String optionValue) { this.optionValue = optionValue; }

    private String optionValue;

    public ColumnOptionInfo(String dataStoreName, String columnName, String optionName, String optionValue)
    {
        this.dataStoreName = dataStoreName;
        this.columnName = columnName;
        this.optionName = optionName;
        this.optionValue = optionValue;
    }
}
