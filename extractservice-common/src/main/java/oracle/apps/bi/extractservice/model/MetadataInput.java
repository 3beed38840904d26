package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Class MetadataInput.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetadataInput {

	/** The source config. */
	private Map<String, String> sourceConfig;

	/** The source version. */
	private String sourceVersion;

	/** The source properties. */
	private Map<String, String> sourceProperties;

	/** The data stores info. */
	private List<WebDataStore> dataStoresInfo;

	/** The logical queries. */
	private List<LogicalQueryInfo> logicalQueries;

	/** The offering id. */
	private String offeringId;

}
