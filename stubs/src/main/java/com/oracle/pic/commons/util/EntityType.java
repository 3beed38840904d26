/*
 * Stand-in for the internal commons library's EntityType, which no registry serves: the entity
 * types its callers name, each with the resource type it takes in an OCID.
 */
package com.oracle.pic.commons.util;

public enum EntityType {
    VaultSecret("vaultsecret"),
    OssStream("stream");

    private final String ocidName;

    EntityType(String ocidName) {
        this.ocidName = ocidName;
    }

    public String getOcidName() {
        return ocidName;
    }
}
