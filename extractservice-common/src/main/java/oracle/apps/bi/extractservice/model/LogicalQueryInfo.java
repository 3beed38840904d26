/*
 * Serializable query details with Lombok accessors and both constructors. The all-args constructor
 * takes the fields in the order they are declared. The int field incremental is never null, so
 * JSON always includes it, even as 0.
 */
package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogicalQueryInfo implements Serializable {
    private String sourceType;
    private String srcTable;
    private String srcVersion;
    private int incremental;
    private String type;
    private String query;
    private String sourceTableList;
}
