/*
 * Reads secret values from OCI Vault using a Secrets client authenticated as a resource principal.
 * init reads environment names, tenancy ids and application name from a config map and derives
 * environment-suffixed principal and resource type values. It generates and checks a resource
 * OCID, builds the auth-provider and resource-principal contexts, obtains an auth details provider
 * and builds the SecretsClient, optionally at a configured endpoint. getSecretById then fetches a
 * secret bundle and decodes its base64 content to UTF-8 text. init must succeed before
 * getSecretById; close frees the facade and the client.
 */
package oracle.apps.bi.extractservice.secret;

import com.oracle.bmc.OCID;
import com.oracle.bmc.Region;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.secrets.SecretsClient;
import com.oracle.bmc.secrets.model.Base64SecretBundleContentDetails;
import com.oracle.bmc.secrets.requests.GetSecretBundleRequest;
import com.oracle.bmc.secrets.responses.GetSecretBundleResponse;
import com.oracle.oci.spruce.auth.AuthProvidersFacade;
import com.oracle.oci.spruce.auth.RPAuthnDetailsProviderResponse;
import com.oracle.oci.spruce.auth.context.AuthProviderContext;
import com.oracle.oci.spruce.auth.context.ResourcePrincipalContext;
import com.oracle.pic.commons.util.EntityType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.util.ResourcePrincipalUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static oracle.apps.bi.extractservice.util.ExtractUtil.keyAlternateEnvironmentName;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyApplicationName;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyCustomerServiceTenancyOcid;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyEnvironmentName;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyGBUServiceTenancyOcid;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyServiceTenancyOcid;

public class VaultClientWithResourcePrincipal implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(VaultClientWithResourcePrincipal.class);
    /**
     * Config key for an optional Secrets endpoint override, read from the same map passed to init.
     */
    private static final String SECRETS_ENDPOINT = "SECRETS_ENDPOINT";
    AuthProvidersFacade authProvidersFacade;
    /**
     * Set by init; getSecretById uses it for every request.
     */
    SecretsClient secretsClient;

    @Override
    public void close() {
        ExtractUtil.free(authProvidersFacade);
         ExtractUtil.free(secretsClient);
    }

    /**
     * Any failure, including a call before init or a bundle whose content is not base64, is logged
     * and rethrown as DataExtractException with the cause attached.
     */
    public String getSecretById(String secretId) {
        try {
            GetSecretBundleRequest getSecretBundleRequest = GetSecretBundleRequest.builder()
                .secretId(secretId)
                //this statement is basically to set the retry configuration to default retry configuration for oci sdk
                .retryConfiguration(RetryConfiguration.SDK_DEFAULT_RETRY_CONFIGURATION)
                .build();
            GetSecretBundleResponse getSecretBundleResponse = secretsClient.getSecretBundle(getSecretBundleRequest);
            Base64SecretBundleContentDetails base64SecretBundleContentDetails =
                (Base64SecretBundleContentDetails) getSecretBundleResponse.getSecretBundle().getSecretBundleContent();
            // The bundle content is base64 text; for example "aGk=" decodes to the bytes of "hi",
            // which are then read as UTF-8.
            byte[] secretValueDecoded = Base64.getDecoder().decode(base64SecretBundleContentDetails.getContent());
            return new String(secretValueDecoded, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            String msg = "Error in getting secret from vault";
            log.error(msg, ex);
            throw new DataExtractException(msg, ex);
        }

    }

    public void init(Map<String, String> config) {
        Region region = Region.getRegionFromImds();
        String resourceTokenType = "res_sp";
        String servicePrincipal = "fawapp";
        String resourceType = "fawextsvc";
        // The resource name stays unsuffixed, while the resource type passed to the contexts is
        // the derived one.
        String resourceName = resourceType;
        String businessUnitName = "FDIP";

        String serviceTenantId = null;
        String environmentName = null;
        String alternateEnvironmentName = null;
        String applicationName = "ExtractService";
        String customerTenantId = null;

        if (config.get(keyEnvironmentName()) != null) {
            environmentName = config.get(keyEnvironmentName());
        }
        if (config.get(keyAlternateEnvironmentName()) != null) {
            alternateEnvironmentName = config.get(keyAlternateEnvironmentName());
        }
        if (config.get(keyServiceTenancyOcid()) != null) {
            serviceTenantId = config.get(keyServiceTenancyOcid());
        }
        // The GBU tenancy id wins; the customer service tenancy id is read only when the GBU one
        // is absent.
        if (config.get(keyGBUServiceTenancyOcid()) != null) {
            customerTenantId = config.get(keyGBUServiceTenancyOcid());
        } else if (config.get(keyCustomerServiceTenancyOcid()) != null) {
            customerTenantId = config.get(keyCustomerServiceTenancyOcid());
        }

        if (config.get(keyApplicationName()) != null) {
            applicationName = config.get(keyApplicationName());
        }

        String derivedResourceType = ResourcePrincipalUtil.envSuffixed(resourceType, environmentName, alternateEnvironmentName);
        String derivedServicePrincipal = ResourcePrincipalUtil.envSuffixed(servicePrincipal, environmentName, alternateEnvironmentName);
        EntityType entityType = EntityType.VaultSecret;
        // Unlike the stream client, the OCID is generated from the derived, environment-suffixed
        // resource type.
        String customerResourceOcid = ResourcePrincipalUtil.generateOcid(entityType, region, derivedResourceType);
        boolean validOcid = OCID.isValid(customerResourceOcid);
        if (!validOcid) {
            log.error("Invalid OCID generated: {}", customerResourceOcid);
            throw new DataExtractException("Not able to fetch credentials from vault due to invalid ocid generated for customer resource");
        }
        // No compartment is needed here, since each secret is later addressed directly by its id.
        if (!ResourcePrincipalUtil.validParameters(serviceTenantId, derivedServicePrincipal, derivedResourceType, resourceName, customerTenantId)) {
            log.error("Invalid parameters passed for fetching credentials from vault");
            throw new DataExtractException("Not able to fetch credentials from vault. Please check your connection properties");
        }
        log.info("Building AuthProviderContext");
        // A fixed Authorization header is sent with certificate requests to the link-local
        // instance metadata base URL below; team and service names both reuse the application
        // name.
        final Map<String, String> certHeaders = Map.of("Authorization", "Bearer Oracle");
        AuthProviderContext authProviderContext = AuthProviderContext
            .builder()
            .applicationName(applicationName)
            .certHeaders(certHeaders)
            .certBaseUrl("http://169.254.169.254/opc/v2/")
            .globalBusinessUnit(businessUnitName)
            .teamName(applicationName)
            .serviceName(applicationName)
            .build();

        log.info("Building ResourcePrincipalContext");
        // The key pair generator provider is named explicitly; the principal, tenancy and resource
        // values are the ones validated above.
        ResourcePrincipalContext resourcePrincipalContext = ResourcePrincipalContext
            .builder()
            .keyPairGeneratorProvider("JipherJCE")
            .servicePrincipalName(derivedServicePrincipal)
            .servicePrincipalTenancyId(serviceTenantId)
            .resourceId(customerResourceOcid)
            .resourceTokenType(resourceTokenType)
            .resourceType(derivedResourceType)
            .resourceName(resourceName)
            .customerTenancyId(customerTenantId)
            .build();

        try {
            // The facade is stored before the remaining calls, so close can still free it if one
            // of them throws.
            authProvidersFacade = AuthProvidersFacade.forContext(authProviderContext);
            log.info("Making Service Calls Using New RPAuthenticationDetailsProvider");
            RPAuthnDetailsProviderResponse response = authProvidersFacade.getRPAuthnDetailsProvider(resourcePrincipalContext);
            log.info("Latencies: {}", response.getLatencies() + ", Calling makeOciServiceCalls");
            // Unless SECRETS_ENDPOINT is set, the client uses the SDK default for its region.
            SecretsClient.Builder secretsClientBuilder = SecretsClient.builder();
            // Unless SECRETS_ENDPOINT is set, the client uses the SDK's default endpoint for its
            // region.
            if (config.get(SECRETS_ENDPOINT) != null) {
                secretsClientBuilder.endpoint(config.get(SECRETS_ENDPOINT));
            }
            secretsClient = secretsClientBuilder.build(response.getRpAuthnDetailsProvider());
        } catch (Exception e) {
            // The cause is only logged; the rethrown exception has a fixed message and no cause,
            // unlike the one from getSecretById.
            log.error("Error in init VaultClientWithResourcePrincipal: {}", e.getMessage(), e);
            throw new DataExtractException("Not able to fetch credentials from vault. Please check your connection properties");
        }
    }
}
