/*
 * Lombok bean pairing a data store name with a full URL and an incremental URL; Jackson omits null
 * fields when writing JSON.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Class incFullUrl.
 */
@NoArgsConstructor
@Getter
@Setter
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class incFullUrl {

    private String dataStoreName;
	private String fullUrl;
	private String incrUrl;
	
}
