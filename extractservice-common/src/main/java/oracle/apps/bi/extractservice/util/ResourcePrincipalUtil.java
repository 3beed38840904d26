/*
 * Static helpers for resource-principal authentication: they build a resource OCID from entity
 * type, region and a dotted resource type, check parameters, suffix a resource by environment, and
 * assemble the context and auth facade objects the auth library takes. The methods share no state.
 * Failures inside generateOcid or envSuffixed are logged and rethrown as DataExtractException.
 */
package oracle.apps.bi.extractservice.util;

import com.google.common.base.Splitter;
import com.oracle.bmc.Region;
import com.oracle.oci.spruce.auth.AuthProvidersFacade;
import com.oracle.oci.spruce.auth.context.AuthProviderContext;
import com.oracle.oci.spruce.auth.context.ResourcePrincipalContext;
import com.oracle.pic.commons.id.Id;
import com.oracle.pic.commons.id.IdBuilder;
import com.oracle.pic.commons.util.EntityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import oracle.apps.bi.extractservice.exception.DataExtractException;

@Slf4j
public class ResourcePrincipalUtil {

    public static String generateOcid(EntityType entityType, Region region, String cgResourceType) {
        String resourceOcid;

        try {
            // Converts between the two Region types through the SDK region's id, read as a public
            // region name.
            com.oracle.pic.commons.util.Region regionToBeSet = com.oracle.pic.commons.util.Region.fromPublicRegionName(region.getRegionId());
            IdBuilder idBuilder = new IdBuilder(Id.OCIDVersion.V1).entityType(entityType).location(regionToBeSet);

            // Dots split the resource type into trimmed extension parts: "a . b" becomes ["a",
            // "b"].
            List<String> extension = Splitter.on(".").trimResults().splitToList(cgResourceType);
            resourceOcid = idBuilder.extensions(extension).build().serialize();
        } catch (Exception ex) {
            // Any failure, including a null region or resource type, is logged and wrapped, so
            // callers see only DataExtractException.
            String msg = "StreamClientWithResourcePrincipal, Not able to generate custom resource Ocid";
            log.error(msg, ex);
            throw new DataExtractException(msg, ex);
        }

        return resourceOcid;
    }

    /**
     * Checks presence only: empty or blank strings still count as valid.
     */
    public static boolean validParameters(String serviceTenantId, String servicePrincipal, String resourceType, String resourceName, String customerTenantId) {
        if (serviceTenantId != null && servicePrincipal != null && resourceType != null && resourceName != null && customerTenantId != null) {
            return true;
        }

        return false;
    }

    /**
     * Matching ignores case, and unlisted environments take alternateEnvironmentName as the
     * suffix. Example: resource "svc" with environment "IntgNrls" gives "svctest".
     */
    public static String envSuffixed(String resource, String environmentName, String alternateEnvironmentName) {
        try {
            log.debug("Env : {}", environmentName);
            log.debug("altEnv : {}", alternateEnvironmentName);
            String suffix;
            if (environmentName.equalsIgnoreCase("pipelinetest")) {
                suffix = "pipelinedev";
            } else if (environmentName.equalsIgnoreCase("prod")) {
                suffix = "";
            } else if (environmentName.equalsIgnoreCase("intgnrls")) {
                suffix = "test";
            } else {
                suffix = alternateEnvironmentName;
            }
            return resource.concat(suffix);
        } catch (Exception ex) {
            // A null resource or environmentName, or a null alternate name for an unlisted
            // environment, throws NullPointerException, which is wrapped here.
            String msg = "VaultClientWithResourcePrincipal, Not able to derive Resource type/Service principal";
            log.error(msg, ex);
            throw new DataExtractException(msg, ex);
        }
    }

    /**
     * servicePrincipal comes before serviceTenantId here, the reverse of validParameters, so the
     * two strings are easy to swap.
     */
    public static ResourcePrincipalContext getResourcePrincipalContext(String servicePrincipal, String serviceTenantId, String customerResourceOcid, String resourceTokenType, String resourceType, String resourceName, String customerTenantId) {
        return ResourcePrincipalContext.builder().
                keyPairGeneratorProvider("JipherJCE").
                servicePrincipalName(servicePrincipal).
                servicePrincipalTenancyId(serviceTenantId).
                resourceId(customerResourceOcid).
                resourceTokenType(resourceTokenType).
                resourceType(resourceType).
                resourceName(resourceName).
                customerTenancyId(customerTenantId).
                build();
    }

    /**
     * The application name fills the application, team and service names alike; the certificate
     * headers and certificate base URL are fixed.
     */
    public static AuthProvidersFacade getAuthProvidersFacade(String applicationName, String businessUnitName) {
        Map<String, String> certHeaders = new HashMap<>();
        certHeaders.put("Authorization", "Bearer Oracle");

        AuthProviderContext authProviderContext = AuthProviderContext.builder()
                .applicationName(applicationName)
                .certHeaders(certHeaders)
                .certBaseUrl("http://169.254.169.254/opc/v2/")
                .globalBusinessUnit(businessUnitName)
                .teamName(applicationName)
                .serviceName(applicationName)
                .build();

        return AuthProvidersFacade.forContext(authProviderContext);
    }

}
