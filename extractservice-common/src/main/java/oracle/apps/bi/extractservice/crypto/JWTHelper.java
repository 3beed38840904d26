/*
 * Builds compact RS256-signed JWTs from a JWTInput as an enum singleton. Both methods sign with
 * the RSA private key parsed from the PEM privateKey field. generateJWTToken first loads an X.509
 * certificate from the publicKey field and refuses it unless it is currently valid. It then signs
 * fixed iss, prn and tenant claims with a two-minute lifetime, and puts SHA-1 and SHA-256
 * certificate thumbprints in the header. generateJWTTokenV1 skips the certificate entirely. It
 * copies whatever claims the caller supplies in claimMap, and adds a key ID only when one is
 * given.
 */
package oracle.apps.bi.extractservice.crypto;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum JWTHelper {
    INSTANCE;
    private static final String SECURE_HASH_1 = "SHA-1";
    private static final String SECURE_HASH_256 = "SHA-256";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public String generateJWTToken(JWTInput jwtInput) throws CertificateException, NoSuchAlgorithmException, JOSEException {
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        // publicKey must hold certificate text, not a bare public key, and is turned into bytes
        // with the platform default charset.
        X509Certificate cert = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(jwtInput.getPublicKey().getBytes()));
        // check if certificate is still valid
        cert.checkValidity();
        byte[] certEncoded = cert.getEncoded();

        // Getting RSAKey from the PEM-encoded private key
        RSAKey rsaPrivateJWK = RSAKey.parseFromPEMEncodedObjects(jwtInput.getPrivateKey()).toRSAKey();

        // Create RSA-signer with the private key
        JWSSigner signer = new RSASSASigner(rsaPrivateJWK);

        // Prepare JWT with claims set
        long nowMillis = System.currentTimeMillis();
        Date issuedAt = new Date(nowMillis);
        // 2 * 60 * 1000 = 120000 ms, so the exp claim lies two minutes after iat.
        Date expiryAt = new Date(nowMillis + 2 * 60 * 1000);

        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .claim("iss", jwtInput.getIssuer())
                .claim("prn", jwtInput.getPrinciple())
                .claim("tenant", jwtInput.getTenant())
                .issueTime(issuedAt)
                .expirationTime(expiryAt)
                .build();

        JWSHeader.Builder builder = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(JOSEObjectType.JWT);
        // Adding fingerprints in header
        builder.x509CertThumbprint(Base64URL.encode(MessageDigest.getInstance(SECURE_HASH_1).digest(certEncoded)));
        builder.x509CertSHA256Thumbprint(Base64URL.encode(MessageDigest.getInstance(SECURE_HASH_256).digest(certEncoded)));
        SignedJWT signedJWT = new SignedJWT(builder.build(), claimsSet);

        // Compute the RSA signature
        signedJWT.sign(signer);
        // serialize() yields header.payload.signature. It can only run after sign(), which is why
        // signing comes first.
        return signedJWT.serialize();
    }

    public String generateJWTTokenV1(JWTInput jwtInput) throws JOSEException {
        // Getting RSAKey from the PEM-encoded private key
        RSAKey rsaPrivateJWK = RSAKey.parseFromPEMEncodedObjects(jwtInput.getPrivateKey()).toRSAKey();

        // Create RSA-signer with the private key
        JWSSigner signer = new RSASSASigner(rsaPrivateJWK);

        JWTClaimsSet.Builder claimsSet = new JWTClaimsSet.Builder();
        Map<String, Object> claimMap = jwtInput.getClaimMap();
        // Claims are copied as given, with no iat or exp added. A null claimMap throws a
        // NullPointerException here.
        for (Map.Entry<String, Object> entry : claimMap.entrySet()) {
            claimsSet.claim(entry.getKey(), entry.getValue());
        }

        JWSHeader.Builder builder;

        // A null, empty or whitespace-only kid leaves the kid header out.
        if (StringUtils.isNotBlank(jwtInput.getKid())) {
            builder = new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .type(JOSEObjectType.JWT).keyID(jwtInput.getKid());
        } else {
            builder = new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .type(JOSEObjectType.JWT);
        }

        SignedJWT signedJWT = new SignedJWT(builder.build(), claimsSet.build());

        // Compute the RSA signature
        signedJWT.sign(signer);
        return signedJWT.serialize();
    }
}
