/*
 * Stand-in for the internal commons library's IdBuilder, which no registry serves: builds an Id
 * from its version, entity type, region and extensions, with a random unique part.
 */
package com.oracle.pic.commons.id;

import com.oracle.pic.commons.util.EntityType;
import com.oracle.pic.commons.util.Region;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class IdBuilder {
    private static final String UNIQUE_CHARS = "abcdefghijklmnopqrstuvwxyz234567";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Id.OCIDVersion version;
    private EntityType entityType;
    private Region location;
    private List<String> extensions = new ArrayList<>();

    public IdBuilder(Id.OCIDVersion version) {
        this.version = version;
    }

    public IdBuilder entityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public IdBuilder location(Region location) {
        this.location = location;
        return this;
    }

    public IdBuilder extensions(List<String> extensions) {
        this.extensions = extensions;
        return this;
    }

    public Id build() {
        StringBuilder unique = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            unique.append(UNIQUE_CHARS.charAt(RANDOM.nextInt(UNIQUE_CHARS.length())));
        }
        List<String> parts = new ArrayList<>(List.of("ocid" + (version.ordinal() + 1), entityType.getOcidName(), location.getRealmId(), location.getPublicName()));
        parts.addAll(extensions);
        parts.add(unique.toString());
        return new Id(String.join(".", parts));
    }
}
