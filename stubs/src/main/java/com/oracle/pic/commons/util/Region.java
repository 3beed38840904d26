/*
 * Stand-in for the internal commons library's Region, which no registry serves: a public region
 * name checked against the OCI Java SDK's regions, with its realm.
 */
package com.oracle.pic.commons.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Region {
    private final String publicName;
    private final String realmId;

    public static Region fromPublicRegionName(String name) {
        com.oracle.bmc.Region region = com.oracle.bmc.Region.fromRegionId(name);
        return new Region(region.getRegionId(), region.getRealm().getRealmId());
    }
}
