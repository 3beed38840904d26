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

    /** The data store info. */
    private DataStoreInfo dataStoreInfo;

	/** The columns. */
	private List<DataStoreColumnMeta> columns;
	
}
