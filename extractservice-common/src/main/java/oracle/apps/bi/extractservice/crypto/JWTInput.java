/*
 * Carries keys, identity values, optional claims and a key ID into JWTHelper; Lombok @Data
 * generates its accessors.
 */
package oracle.apps.bi.extractservice.crypto;

import java.util.Map;

import lombok.Data;

@Data
public class JWTInput {

    private String privateKey;
    private String publicKey;
    private String issuer;
    private String principle;
    private String fingerPrint;
    private String tenant;
    private boolean sha256Enabled;
    private Map<String, Object> claimMap;
    private String kid;

}
