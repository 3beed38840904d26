/*
 * Stand-in for the internal resource-principal auth library's AuthProviderContext, which no
 * registry serves: the builder with the setters its callers use.
 */
package com.oracle.oci.spruce.auth.context;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AuthProviderContext {
    private final String applicationName;
    private final Map<String, String> certHeaders;
    private final String certBaseUrl;
    private final String globalBusinessUnit;
    private final String teamName;
    private final String serviceName;
}
