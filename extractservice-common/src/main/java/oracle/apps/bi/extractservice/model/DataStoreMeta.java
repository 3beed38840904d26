/*
 * Holds a data store's name, status, incremental flags, options and its list of column metadata,
 * and can look up a column by name. It is Serializable and leaves null fields out of its JSON.
 * Lombok makes the accessors, and the column helpers below handle a null list.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
public class DataStoreMeta implements Serializable {

    private static final long serialVersionUID = -2828175708802647634L;

    private String name;

    private List<DataStoreColumnMeta> columns;

    private String status;

    private boolean isFlashbackIncremental;

    private boolean isRowScnIncremental;

    private DataStoreOptions dataStoreOptions;

    public DataStoreOptions getDataStoreOptions() {
        return dataStoreOptions;
    }

    public void setDataStoreOptions(DataStoreOptions dataStoreOptions) {
        this.dataStoreOptions = dataStoreOptions;
    }

    /**
     * Returns 0 when the column list is null or empty, so callers need not check for null first.
     */
    public int getColumnsSize() {
        return this.columns != null && !this.columns.isEmpty() ?
                this.columns.size() : 0;
    }

    /**
     * Matches names without regard to case and returns null when nothing matches or the list is
     * null or empty. Columns with a null name never match. A null columnName throws only when the
     * list has entries. If two names differ only in case, findAny may return either.
     */
    public DataStoreColumnMeta getDataStoreColumnMetaByName(String columnName) {
        if (this.columns != null && !this.columns.isEmpty()) {
            Optional<DataStoreColumnMeta> result =
                    this.columns.stream().filter(dataStoreColumnMeta ->
                            columnName.equalsIgnoreCase(dataStoreColumnMeta.getName())).findAny();
            return result.orElse(null);
        }
        return null;
    }
}
