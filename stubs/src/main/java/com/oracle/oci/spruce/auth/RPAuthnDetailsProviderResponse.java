/*
 * Stand-in for the internal resource-principal auth library's RPAuthnDetailsProviderResponse,
 * which no registry serves: the provider handed out and the time taken to make it, in ms.
 */
package com.oracle.oci.spruce.auth;

import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RPAuthnDetailsProviderResponse {
    private final ResourcePrincipalAuthenticationDetailsProvider rpAuthnDetailsProvider;
    private final Map<String, Long> latencies;
}
