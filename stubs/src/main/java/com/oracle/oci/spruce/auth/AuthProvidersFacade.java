/*
 * Stand-in for the internal resource-principal auth library's AuthProvidersFacade, which no
 * registry serves. Called members only; the provider it hands out is the OCI Java SDK's own
 * ResourcePrincipalAuthenticationDetailsProvider, read from the OCI_RESOURCE_PRINCIPAL_* settings.
 * The SDK's builder reads those from environment variables only; where none is set and the system
 * property OCI_RESOURCE_PRINCIPAL_VERSION is 2.2, the values of the system properties of the same
 * names (_RPST, _PRIVATE_PEM, _PRIVATE_PEM_PASSPHRASE, _REGION) are passed to the SDK's own
 * version 2.2 builder instead, so that a process can set them for itself.
 */
package com.oracle.oci.spruce.auth;

import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider.ResourcePrincipalAuthenticationDetailsProviderBuilder;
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
        String prefix = "OCI_RESOURCE_PRINCIPAL_";
        ResourcePrincipalAuthenticationDetailsProvider provider = System.getenv(prefix + "VERSION") == null && "2.2".equals(System.getProperty(prefix + "VERSION"))
            ? ResourcePrincipalAuthenticationDetailsProviderBuilder.build_2_2(System.getProperty(prefix + "PRIVATE_PEM"), System.getProperty(prefix + "PRIVATE_PEM_PASSPHRASE"),
                System.getProperty(prefix + "RPST"), System.getProperty(prefix + "REGION"), "system property")
            : ResourcePrincipalAuthenticationDetailsProvider.builder().build();
        return new RPAuthnDetailsProviderResponse(provider, Map.of("getRPAuthnDetailsProvider", System.currentTimeMillis() - start));
    }

    @Override
    public void close() {
    }
}
