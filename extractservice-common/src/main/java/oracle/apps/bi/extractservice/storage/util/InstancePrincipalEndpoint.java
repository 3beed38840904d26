package oracle.apps.bi.extractservice.storage.util;

import com.oracle.bmc.auth.InstancePrincipalsAuthenticationDetailsProvider;
import com.oracle.bmc.objectstorage.ObjectStorageClient;

/**
 * The setting {@code instance.principal.endpoint} (a Java system property, else the environment
 * variable {@code INSTANCE_PRINCIPAL_ENDPOINT}), e.g. {@code http://127.0.0.1:8090}: when set,
 * instance-principal sign-in reads the instance metadata under {@code <endpoint>/opc/v2/} and takes
 * its token from {@code <endpoint>/v1/x509}, and object storage is called at {@code <endpoint>};
 * no region is looked up. Unset, the SDK's defaults hold (the compute instance's metadata service).
 */
public final class InstancePrincipalEndpoint {

    private InstancePrincipalEndpoint() {
    }

    /**
     * The system property wins even when the environment variable is also set. A null from both
     * means unset.
     */
    public static String get() {
        String endpoint = System.getProperty("instance.principal.endpoint");
        return endpoint != null ? endpoint : System.getenv("INSTANCE_PRINCIPAL_ENDPOINT");
    }

    public static InstancePrincipalsAuthenticationDetailsProvider provider() {
        InstancePrincipalsAuthenticationDetailsProvider.InstancePrincipalsAuthenticationDetailsProviderBuilder builder =
                InstancePrincipalsAuthenticationDetailsProvider.builder();
        String endpoint = get();
        if (endpoint != null) {
            // The endpoint is joined as given, so it should have no trailing slash: "<endpoint>/"
            // would give "<endpoint>//opc/v2/".
            builder.metadataBaseUrl(endpoint + "/opc/v2/").federationEndpoint(endpoint);
        }
        return builder.build();
    }

    public static ObjectStorageClient objectStorageClient(InstancePrincipalsAuthenticationDetailsProvider provider) {
        ObjectStorageClient client = new ObjectStorageClient(provider);
        String endpoint = get();
        if (endpoint != null) {
            // Set after construction so it replaces the endpoint the client would otherwise take
            // from the provider's region.
            client.setEndpoint(endpoint);
        }
        return client;
    }
}
