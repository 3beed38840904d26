package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Class WebDataStoreInput.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebDataStoreInput {

    /** The source config. */
    private Map<String, String> sourceConfig;

    /** The data attribute. */
    private String dataAttribute;

    /** The pagination attribute. */
    private String paginationAttribute;

    /** The date format. */
    private String dateFormat;

}
