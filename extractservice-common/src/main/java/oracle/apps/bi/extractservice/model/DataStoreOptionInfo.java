/*
 * Read-only record of one option of a named data store and its value, filled by the three-argument
 * constructor; the no-argument constructor leaves all three fields null.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Null fields are left out of the serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
@NoArgsConstructor
public class DataStoreOptionInfo
{
    private String dataStoreName;
    private String optionName;
    private String optionValue;

    public String getDataStoreName() { return dataStoreName; }

    public String getOptionName() { return optionName; }

    public String getOptionValue() { return optionValue; }

    public DataStoreOptionInfo(String dataStoreName, String optionName, String optionValue)
    {
        this.dataStoreName = dataStoreName;
        this.optionName = optionName;
        this.optionValue = optionValue;
    }
}
