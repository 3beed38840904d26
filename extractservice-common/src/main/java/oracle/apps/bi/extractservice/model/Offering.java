package oracle.apps.bi.extractservice.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An offering of the job request; extractors select data stores by its name.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class Offering {

    /**
     * Equality and hash code depend on this name alone, which may be null.
     */
    private String name;
}
