package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The Class WebDataStore.
 */
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebDataStore {


    /** The web data store name. */
    private String dataStoreName;

    /** The start version. */
    private String startVersion;

    /** The end version. */
    private String endVersion;

    /**
     * No field comment, unlike its neighbours; with NON_NULL it is left out of JSON when unset, as
     * are the other fields.
     */
    private DataStoreInfo dataStoreInfo;

	/** The columns. */
	private List<DataStoreColumnMeta> columns;
	
}
