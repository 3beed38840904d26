package oracle.apps.bi.extractservice.secret;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.oracle.bmc.Region;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.stream.client.MessageIterator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.secrets.SecretsServer;
import stubs.streaming.StreamingServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Vault secrets and stream messages signed in as a resource principal (settings version 2.2 with a
 * session token made here), against the stand-ins on 127.0.0.1.
 */
class ResourcePrincipalClientsTest {
    private static final String RP = "OCI_RESOURCE_PRINCIPAL_";
    private static final String TENANCY = "ocid1.tenancy.oc1..aaaatest";
    private static final String COMPARTMENT = "ocid1.compartment.oc1..aaaatest";

    @BeforeAll
    static void signIn() throws Exception {
        RSAKey sessionKey = new RSAKeyGenerator(2048).keyID("session").generate();
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
            .issueTime(new Date())
            .expirationTime(new Date(System.currentTimeMillis() + 3_600_000))
            .claim("res_tenant", TENANCY)
            .claim("res_compartment", COMPARTMENT)
            .claim("jwk", sessionKey.toPublicJWK().toJSONString())
            .build();
        SignedJWT rpst = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
        rpst.sign(new RSASSASigner(sessionKey));
        String pem = "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(sessionKey.toPrivateKey().getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
        System.setProperty(RP + "VERSION", "2.2");
        System.setProperty(RP + "RPST", rpst.serialize());
        System.setProperty(RP + "PRIVATE_PEM", pem);
        System.setProperty(RP + "REGION", "us-ashburn-1");
        Region.regionFromImds = Region.US_ASHBURN_1;
    }

    @AfterAll
    static void signOut() {
        for (String name : List.of("VERSION", "RPST", "PRIVATE_PEM", "REGION")) {
            System.clearProperty(RP + name);
        }
        Region.regionFromImds = null;
    }

    @Test
    void readsSecretTextAndFailsOnUnknownId() throws Exception {
        String secretId = "ocid1.vaultsecret.oc1.iad.aaaatest";
        try (SecretsServer server = new SecretsServer(Map.of(secretId, "pässword-1"));
             VaultClientWithResourcePrincipal vault = new VaultClientWithResourcePrincipal()) {
            vault.init(Map.of("ENVIRONMENT_NAME", "prod", "SERVICE_TENANCY_OCID", TENANCY,
                "CUSTOMER_SERVICE_TENANCY_OCID", TENANCY, "SECRETS_ENDPOINT", server.getEndpoint()));

            assertEquals("pässword-1", vault.getSecretById(secretId));
            assertThrows(DataExtractException.class, () -> vault.getSecretById("ocid1.vaultsecret.oc1.iad.unknown"));
        }
    }

    @Test
    void readsPartitionsFromDateAndStopsFetchingPastToDate() throws Exception {
        try (StreamingServer server = new StreamingServer()) {
            String streamId = server.createStream(COMPARTMENT, "orders", 2);
            for (int second : new int[] {100, 200, 300, 400, 500, 600}) {
                server.putMessage(streamId, 0, Instant.ofEpochSecond(second), "p0-" + second);
            }
            for (int second : new int[] {250, 450, 650}) {
                server.putMessage(streamId, 1, Instant.ofEpochSecond(second), "p1-" + second);
            }
            Properties properties = new Properties();
            properties.putAll(Map.of("ENVIRONMENT_NAME", "prod", "SERVICE_TENANCY_OCID", TENANCY,
                "STREAM_SERVICE_TENANCY_OCID", TENANCY, "STREAM_COMPARTMENT_OCID", COMPARTMENT,
                "STREAM_ENDPOINT", server.getEndpoint()));

            try (StreamClientWithResourcePrincipal client = new StreamClientWithResourcePrincipal()) {
                client.init("orders", properties);
                // Batches of 2: partition 0 from 200 on, one more batch as 300 is before the
                // to-date, none after 500; partition 1 stops after its first batch.
                MessageIterator messages = client.newCursorByPartition(new Date(150_000), new Date(350_000), 2);
                List<String> values = new ArrayList<>();
                while (messages.hasNext()) {
                    values.add(new String(messages.next().getValue(), StandardCharsets.UTF_8));
                }
                assertEquals(List.of("p0-200", "p0-300", "p0-400", "p0-500", "p1-250", "p1-450"), values);
                assertEquals(3, server.getMessagesRequests());
            }

            try (StreamClientWithResourcePrincipal client = new StreamClientWithResourcePrincipal()) {
                assertThrows(DataExtractException.class, () -> client.init("no-such-stream", properties));
            }
        }
    }
}
