/*
 * Stand-in for what instance-principal sign-in reaches on an OCI compute instance: the instance
 * metadata service (its region and the instance's certificate, private key and intermediate
 * certificate, under /opc/v2/) and the federation endpoint (POST /v1/x509), which checks a signed
 * request made with that certificate and answers a session token for the caller's session key.
 * The certificates and keys are generated when the stand-in starts.
 */
package stubs.instanceprincipal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.objectstorage.ObjectStorageServer;

/**
 * Mounted on the object storage stand-in's port ({@link #mountOn}), so that one address serves the
 * metadata ({@code <address>/opc/v2/}), the federation endpoint ({@code <address>}) and object
 * storage. The metadata asks for the header {@code Authorization: Bearer Oracle}, as the real one.
 */
public class InstancePrincipalServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String region;
    private final String tenancyId;
    private final String instanceId = "ocid1.instance.oc1..stand-in" + UUID.randomUUID().toString().replace("-", "");
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final KeyPair leafKeys;
    private final X509Certificate leafCert;

    public InstancePrincipalServer(String region, String tenancyId) {
        this.region = region;
        this.tenancyId = tenancyId;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            caKeys = gen.generateKeyPair();
            X500Name ca = new X500Name("CN=Instance principal stand-in intermediate CA");
            caCert = issue(ca, caKeys.getPublic(), ca, true);
            leafKeys = gen.generateKeyPair();
            leafCert = issue(new X500NameBuilder().addRDN(BCStyle.CN, instanceId)
                    .addRDN(BCStyle.OU, "opc-tenant:" + tenancyId).addRDN(BCStyle.O, "opc-instance:" + instanceId).build(),
                    leafKeys.getPublic(), ca, false);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to generate the instance certificates", e);
        }
    }

    public InstancePrincipalServer mountOn(ObjectStorageServer storage) {
        storage.addContext("/opc/v2/", this::metadata);
        storage.addContext("/v1/x509", this::federation);
        return this;
    }

    /** Object storage, metadata and federation endpoint on one port: {@code <port> <folder> [region] [tenancy]}. */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: InstancePrincipalServer <port> <folder> [region] [tenancy ocid]");
            System.exit(2);
        }
        ObjectStorageServer storage = new ObjectStorageServer(Integer.parseInt(args[0]), Paths.get(args[1])).start();
        new InstancePrincipalServer(args.length > 2 ? args[2] : "us-ashburn-1",
                args.length > 3 ? args[3] : "ocid1.tenancy.oc1..standin").mountOn(storage);
        System.out.println("-Dinstance.principal.endpoint=http://127.0.0.1:" + storage.getPort()
                + "   (object storage in " + Paths.get(args[1]).toAbsolutePath() + ")");
    }

    private X509Certificate issue(X500Name subject, PublicKey key, X500Name issuer, boolean ca) throws Exception {
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new java.security.SecureRandom()),
                Date.from(now.minus(Duration.ofMinutes(5))), Date.from(now.plus(Duration.ofDays(1))), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private void metadata(HttpExchange ex) throws IOException {
        try {
            if (!"Bearer Oracle".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "text/plain", "Authorization: Bearer Oracle is needed");
                return;
            }
            switch (ex.getRequestURI().getPath().substring("/opc/v2/".length())) {
                case "instance/region":
                    send(ex, 200, "text/plain", region);
                    break;
                case "identity/cert.pem":
                    send(ex, 200, "text/plain", pem("CERTIFICATE", leafCert.getEncoded()));
                    break;
                case "identity/key.pem":
                    send(ex, 200, "text/plain", pem("PRIVATE KEY", leafKeys.getPrivate().getEncoded()));
                    break;
                case "identity/intermediate.pem":
                    send(ex, 200, "text/plain", pem("CERTIFICATE", caCert.getEncoded()));
                    break;
                default:
                    send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /**
     * Checks that the request is signed with the key of a certificate this stand-in issued for its
     * tenancy, then answers a token (JWT signed by the CA key) holding the session key as {@code jwk}.
     */
    private void federation(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonNode request = MAPPER.readTree(body);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(request.path("certificate").asText())));
            String problem = check(ex, body, cert);
            if (problem != null) {
                send(ex, 401, "application/json", MAPPER.writeValueAsString(Map.of("code", "NotAuthenticated", "message", problem)));
                return;
            }
            RSAPublicKey session = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(request.path("publicKey").asText())));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            Map<String, String> jwk = new LinkedHashMap<>();
            jwk.put("kid", "session");
            jwk.put("kty", "RSA");
            jwk.put("alg", "RS256");
            jwk.put("use", "sig");
            jwk.put("n", b64.encodeToString(unsigned(session.getModulus())));
            jwk.put("e", b64.encodeToString(unsigned(session.getPublicExponent())));
            long now = Instant.now().getEpochSecond();
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("sub", instanceId);
            claims.put("iss", "authService.oracle.com");
            claims.put("ptype", "instance");
            claims.put("tenant", tenancyId);
            claims.put("iat", now);
            claims.put("exp", now + 3600);
            claims.put("jwk", MAPPER.writeValueAsString(jwk));
            String signingInput = b64.encodeToString(MAPPER.writeValueAsBytes(Map.of("alg", "RS256", "typ", "JWT")))
                    + "." + b64.encodeToString(MAPPER.writeValueAsBytes(claims));
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initSign(caKeys.getPrivate());
            rs256.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            String token = signingInput + "." + b64.encodeToString(rs256.sign());
            send(ex, 200, "application/json", MAPPER.writeValueAsString(Map.of("token", token)));
        } catch (Exception e) {
            send(ex, 400, "application/json", MAPPER.writeValueAsString(Map.of("code", "InvalidParameter", "message", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    /** Why the request is refused, or null when it is signed as it should be. */
    private String check(HttpExchange ex, byte[] body, X509Certificate cert) throws Exception {
        try {
            cert.verify(caKeys.getPublic());
        } catch (Exception e) {
            return "The certificate was not issued by this instance's CA";
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> params = new LinkedHashMap<>();
        Matcher m = AUTH_PARAM.matcher(auth == null ? "" : auth);
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        String keyId = params.getOrDefault("keyId", "");
        if (!keyId.startsWith(tenancyId + "/fed-x509-sha256/")
                || !keyId.substring(keyId.lastIndexOf('/') + 1).replace(":", "").equalsIgnoreCase(fingerprint)) {
            return "keyId " + keyId + " does not name this tenancy and the certificate's fingerprint";
        }
        String sha256 = ex.getRequestHeaders().getFirst("x-content-sha256");
        if (sha256 != null && !sha256.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)))) {
            return "x-content-sha256 does not match the body";
        }
        List<String> lines = new ArrayList<>();
        for (String header : params.getOrDefault("headers", "date").split(" ")) {
            if (header.equals("(request-target)")) {
                String query = ex.getRequestURI().getRawQuery();
                lines.add(header + ": " + ex.getRequestMethod().toLowerCase() + " " + ex.getRequestURI().getRawPath()
                        + (query == null ? "" : "?" + query));
            } else {
                lines.add(header + ": " + ex.getRequestHeaders().getFirst(header));
            }
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(params.getOrDefault("signature", "")))) {
            return "The request signature does not verify with the certificate's key";
        }
        return null;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
