/*
 * Stand-in for the internal resource-principal auth library's AuthProvidersFacade, which no
 * registry serves. Called members only; the provider it hands out is the OCI Java SDK's own
 * ResourcePrincipalAuthenticationDetailsProvider, read from the OCI_RESOURCE_PRINCIPAL_* settings.
 */
package com.oracle.oci.spruce.auth;

import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider;
import com.oracle.oci.spruce.auth.context.AuthProviderContext;
import com.oracle.oci.spruce.auth.context.ResourcePrincipalContext;

import java.util.Map;

public class AuthProvidersFacade implements AutoCloseable {
    private final AuthProviderContext context;

    private AuthProvidersFacade(AuthProviderContext context) {
        this.context = context;
    }

    public static AuthProvidersFacade forContext(AuthProviderContext context) {
        return new AuthProvidersFacade(context);
    }

    public RPAuthnDetailsProviderResponse getRPAuthnDetailsProvider(ResourcePrincipalContext resourcePrincipalContext) {
        long start = System.currentTimeMillis();
        ResourcePrincipalAuthenticationDetailsProvider provider = ResourcePrincipalAuthenticationDetailsProvider.builder().build();
        return new RPAuthnDetailsProviderResponse(provider, Map.of("getRPAuthnDetailsProvider", System.currentTimeMillis() - start));
    }

    @Override
    public void close() {
    }
}
