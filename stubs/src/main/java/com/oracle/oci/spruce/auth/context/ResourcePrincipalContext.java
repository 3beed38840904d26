/*
 * Stand-in for the internal resource-principal auth library's ResourcePrincipalContext, which no
 * registry serves: the builder with the setters its callers use.
 */
package com.oracle.oci.spruce.auth.context;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ResourcePrincipalContext {
    private final String keyPairGeneratorProvider;
    private final String servicePrincipalName;
    private final String servicePrincipalTenancyId;
    private final String resourceId;
    private final String resourceTokenType;
    private final String resourceType;
    private final String resourceName;
    private final String customerTenancyId;
}
