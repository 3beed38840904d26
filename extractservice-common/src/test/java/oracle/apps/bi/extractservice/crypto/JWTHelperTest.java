/*
 * Tests both signing forms of JWTHelper with one RSA test key pair, checking each parsed token's
 * signature against the pair's public key. The certificate form must add SHA-1 and SHA-256
 * certificate thumbprints, the issuer, prn and tenant claims and a two-minute lifetime, and must
 * reject an expired certificate. The claim-map form must sign exactly the given claims under the
 * given key ID.
 */
package oracle.apps.bi.extractservice.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;

import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JWTHelperTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, computed in long arithmetic
     * because of the 24L literal.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void certificateFormSignsWithThumbprintsAndRejectsExpiredCertificate() throws Exception {
        long now = System.currentTimeMillis();
        // The certificate is valid from one day ago to one day ahead, so it is current now.
        byte[] cert = TestKeys.certificate(new Date(now - DAY), new Date(now + DAY));
        JWTInput input = new JWTInput();
        input.setPrivateKey(TestKeys.PRIVATE_PEM);
        input.setPublicKey(TestKeys.pem("CERTIFICATE", cert));
        input.setIssuer("issuer-1");
        input.setPrinciple("user-1");
        input.setTenant("tenant-1");

        SignedJWT jwt = SignedJWT.parse(JWTHelper.INSTANCE.generateJWTToken(input));

        assertTrue(jwt.verify(new RSASSAVerifier((RSAPublicKey) TestKeys.PAIR.getPublic())));
        // Each thumbprint is the Base64URL-encoded digest of the DER certificate bytes.
        assertEquals(Base64URL.encode(MessageDigest.getInstance("SHA-1").digest(cert)), jwt.getHeader().getX509CertThumbprint());
        assertEquals(Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(cert)),
                jwt.getHeader().getX509CertSHA256Thumbprint());
        assertEquals("issuer-1", jwt.getJWTClaimsSet().getIssuer());
        assertEquals("user-1", jwt.getJWTClaimsSet().getClaim("prn"));
        assertEquals("tenant-1", jwt.getJWTClaimsSet().getClaim("tenant"));
        // Expiry minus issue time must be 120,000 ms, within a 1,000 ms tolerance.
        assertEquals(120_000L, jwt.getJWTClaimsSet().getExpirationTime().getTime() - jwt.getJWTClaimsSet().getIssueTime().getTime(), 1000L);

        // Reuses the same input with a certificate that ended a day ago, which must fail.
        input.setPublicKey(TestKeys.pem("CERTIFICATE", TestKeys.certificate(new Date(now - 2 * DAY), new Date(now - DAY))));
        assertThrows(CertificateExpiredException.class, () -> JWTHelper.INSTANCE.generateJWTToken(input));
    }

    @Test
    void claimMapFormSignsGivenClaimsAndKeyId() throws Exception {
        JWTInput input = new JWTInput();
        input.setPrivateKey(TestKeys.PRIVATE_PEM);
        input.setClaimMap(Map.of("sub", "client-7", "scope", "read"));
        input.setKid("key-1");

        SignedJWT jwt = SignedJWT.parse(JWTHelper.INSTANCE.generateJWTTokenV1(input));

        assertTrue(jwt.verify(new RSASSAVerifier((RSAPublicKey) TestKeys.PAIR.getPublic())));
        assertEquals("key-1", jwt.getHeader().getKeyID());
        // Exact equality with the given map means no claims may be added.
        assertEquals(Map.of("sub", "client-7", "scope", "read"), jwt.getJWTClaimsSet().getClaims());
    }
}
