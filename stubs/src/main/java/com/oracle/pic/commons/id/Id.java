/*
 * Stand-in for the internal commons library's Id, which no registry serves: an OCID in the
 * form ocid1.<entity>.<realm>.<region>.<extensions>.<unique part>.
 */
package com.oracle.pic.commons.id;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Id {
    public enum OCIDVersion {
        V1
    }

    private final String serialized;

    public String serialize() {
        return serialized;
    }
}
