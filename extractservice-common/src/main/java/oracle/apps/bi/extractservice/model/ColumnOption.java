/*
 * Serializable name and value pair for one option of a data store column; Lombok supplies
 * accessors, toString and a no-argument constructor.
 */
package oracle.apps.bi.extractservice.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A named option of a data store column.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ColumnOption implements Serializable {
    private static final long serialVersionUID = 1L;

    private String optionName;

    private String optionValue;
}
