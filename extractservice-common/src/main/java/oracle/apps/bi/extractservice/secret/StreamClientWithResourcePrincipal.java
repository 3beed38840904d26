/*
 * Opens an OCI Streaming client authenticated as a resource principal and hands out partition
 * cursors over it. init reads environment names, tenancy ids, compartment, endpoint and
 * application name from the properties, derives environment-suffixed principal and resource type
 * values, generates and checks a resource OCID, and obtains a resource-principal auth provider.
 * With that provider an admin client finds the active stream named after the datastore, and a
 * StreamClient is built for it. init must succeed before newCursorByPartition is called; close
 * releases the facade and the stream client.
 */
package oracle.apps.bi.extractservice.secret;

import com.oracle.bmc.OCID;
import com.oracle.bmc.Region;
import com.oracle.bmc.streaming.StreamAdminClient;
import com.oracle.bmc.streaming.StreamClient;
import com.oracle.bmc.streaming.model.Stream;
import com.oracle.bmc.streaming.requests.GetStreamRequest;
import com.oracle.bmc.streaming.requests.ListStreamsRequest;
import com.oracle.bmc.streaming.responses.ListStreamsResponse;
import com.oracle.oci.spruce.auth.AuthProvidersFacade;
import com.oracle.oci.spruce.auth.RPAuthnDetailsProviderResponse;
import com.oracle.oci.spruce.auth.context.ResourcePrincipalContext;
import com.oracle.pic.commons.util.EntityType;

import java.util.Date;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.stream.client.CursorByPartition;
import oracle.apps.bi.extractservice.stream.client.MessageIterator;
import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.util.ResourcePrincipalUtil;

import static oracle.apps.bi.extractservice.util.ExtractUtil.keyAlternateEnvironmentName;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyApplicationName;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyEnvironmentName;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyServiceTenancyOcid;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyStreamCompartmentOcid;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyStreamEndPoint;
import static oracle.apps.bi.extractservice.util.ExtractUtil.keyStreamServiceTenancyOcid;

@Slf4j
public class StreamClientWithResourcePrincipal implements AutoCloseable {
    /**
     * Package-private; created in init and kept so close can free it.
     */
    AuthProvidersFacade authProvidersFacade;
    private String compartmentId = null;
    private String streamName;
    private String streamEndPoint = null;
    private StreamClient streamClient;
    /**
     * Set by init from the first active stream whose name matches; newCursorByPartition passes it
     * to each cursor.
     */
    private Stream stream;
    private String streamId;

    @Override
    public void close() {
        // The facade is freed first, then the stream client.
        ExtractUtil.free(authProvidersFacade);
        ExtractUtil.free(streamClient);
    }

    /**
     * Every failure is reported as DataExtractException; the OCID, tenancy and compartment checks
     * run before any remote call.
     */
    public void init(String dataStoreName, Properties properties) {
        // The region comes from the instance metadata service and is used to generate the resource
        // OCID.
        Region region = Region.getRegionFromImds();
        String resourceTokenType = "res_sp";
        String servicePrincipal = "faw-pipeline-internal";
        String resourceType = "fawextsvc";
        String resourceName = "fawextsvc";
        String businessUnitName = "FDIP";
        // The datastore name is used as the exact stream name in the list filter below.
        streamName = dataStoreName;

        String serviceTenantId = null;
        String customerTenantId = null;

        String applicationName = "ExtractService";
        String environmentName = null;
        String alternateEnvironmentName = null;

        // Values are cast to String, so a non-String object stored under one of these keys throws
        // ClassCastException.
        if (properties.get(keyEnvironmentName()) != null) {
            environmentName = (String) properties.get(keyEnvironmentName());
        }
        if (properties.get(keyAlternateEnvironmentName()) != null) {
            alternateEnvironmentName = (String) properties.get(keyAlternateEnvironmentName());
        }

        if (properties.get(keyServiceTenancyOcid()) != null) {
            serviceTenantId = (String) properties.get(keyServiceTenancyOcid());
        }
        if (properties.get(keyStreamServiceTenancyOcid()) != null) {
            customerTenantId = (String) properties.get(keyStreamServiceTenancyOcid());
        }
        if (properties.get(keyStreamCompartmentOcid()) != null) {
            compartmentId = (String) properties.get(keyStreamCompartmentOcid());
        }
        if (properties.get(keyStreamEndPoint()) != null) {
            streamEndPoint = (String) properties.get(keyStreamEndPoint());
        }
        if (properties.get(keyApplicationName()) != null) {
            applicationName = (String) properties.get(keyApplicationName());
        }

        // Both the resource type and the service principal go through the same helper with the two
        // environment names.
        String derivedResourceType = ResourcePrincipalUtil.envSuffixed(resourceType, environmentName, alternateEnvironmentName);
        String derivedServicePrincipal = ResourcePrincipalUtil.envSuffixed(servicePrincipal, environmentName, alternateEnvironmentName);
        EntityType entityType = EntityType.OssStream;
        // The OCID is generated from the unsuffixed resource name.
        String customerResourceOcid = ResourcePrincipalUtil.generateOcid(entityType, region, resourceName);
        boolean validOcid = OCID.isValid(customerResourceOcid);
        if (!validOcid) {
            log.error("Invalid OCID generated: {}", customerResourceOcid);
            throw new DataExtractException("Not able to read goldengate stream due to invalid ocid generated for customer resource");
        }

        // Besides the helper's checks, the compartment and endpoint must be present, because the
        // stream lookup is scoped to that compartment and the admin client is pointed at that
        // endpoint.
        if (!ResourcePrincipalUtil.validParameters(serviceTenantId, derivedServicePrincipal, derivedResourceType, resourceName, customerTenantId) || compartmentId == null || streamEndPoint == null) {
            log.error("Invalid parameters passed for reading from OCI stream");
            throw new DataExtractException("Not able to read OCI stream. Please check your connection properties");
        }

        log.info("StreamClientWithResourcePrincipal-Building ResourcePrincipalContext");
        ResourcePrincipalContext resourcePrincipalContext = ResourcePrincipalUtil.getResourcePrincipalContext(derivedServicePrincipal, serviceTenantId, customerResourceOcid, resourceTokenType, derivedResourceType, resourceName, customerTenantId);

        try {
            authProvidersFacade = ResourcePrincipalUtil.getAuthProvidersFacade(applicationName, businessUnitName);

            log.info("StreamClientWithResourcePrincipal-Making Service Calls Using New RPAuthenticationDetailsProvider");
            RPAuthnDetailsProviderResponse response = authProvidersFacade.getRPAuthnDetailsProvider(resourcePrincipalContext);
            log.info("StreamClientWithResourcePrincipal-Latencies: {}", response.getLatencies() + ", Calling makeOciServiceCalls");
            StreamAdminClient.Builder streamAdminClientBuilder = StreamAdminClient.builder();
            if (streamEndPoint != null) {
                streamAdminClientBuilder.endpoint(streamEndPoint);
            }
            // The admin client is only needed for the lookup and is closed here; the StreamClient
            // built inside outlives it.
            try (StreamAdminClient adminClient = streamAdminClientBuilder.build(response.getRpAuthnDetailsProvider())) {
                // Only streams in the Active lifecycle state, in this compartment and with exactly
                // this name, are returned.
                ListStreamsRequest listRequest = ListStreamsRequest.builder().compartmentId(compartmentId).lifecycleState(Stream.LifecycleState.Active).name(streamName).build();
                ListStreamsResponse listResponse = adminClient.listStreams(listRequest);
                if (listResponse.getItems().isEmpty()) {
                    String msg = String.format("StreamClientWithResourcePrincipal-Active Stream %s not found in compartment %s", streamName, compartmentId);
                    // This exception is caught by the handler below, which logs it and rethrows
                    // with a generic message.
                    throw new DataExtractException(msg);
                }
                // If several active streams share the name, the first listed one is used.
                streamId = listResponse.getItems().get(0).getId();
                // The full Stream is fetched because the StreamClient builder is given the Stream
                // itself rather than its id.
                stream = adminClient.getStream(GetStreamRequest.builder().streamId(streamId).build()).getStream();
                log.info("StreamClientWithResourcePrincipal-Initializing stream client");

                streamClient = StreamClient.builder().stream(stream).build(response.getRpAuthnDetailsProvider());
                log.info("StreamClientWithResourcePrincipal-Successfully Initialized stream client");
            }
        } catch (Exception e) {
            // The original cause is only logged; the rethrown exception carries a fixed message
            // without it.
            log.error("Error in init StreamClientWithResourcePrincipal: {}", e.getMessage(), e);
            throw new DataExtractException("Not able to fetch resource principal for stream client. Please check your connection properties");
        }
    }

    /**
     * Uses the client and stream set by init; before a successful init both are null. Dates and
     * batch limit are passed to CursorByPartition unchanged.
     */
    public MessageIterator newCursorByPartition(final Date fromDate, final Date toDate, final int messageBatchLimit) {
        return new CursorByPartition(streamClient, stream, fromDate, toDate, messageBatchLimit);
    }
}
