package oracle.apps.bi.extractservice.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** One RSA key pair shared by the tests, with its PEM forms and a self-signed certificate maker. */
public final class TestKeys {
    /**
     * Generated once per JVM, so each test run signs with a fresh key.
     */
    public static final KeyPair PAIR;
    public static final String PRIVATE_PEM;
    public static final String PUBLIC_PEM;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            PAIR = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // RSA must be offered by every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        // getEncoded gives PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
        // public key, matching these labels.
        PRIVATE_PEM = pem("PRIVATE KEY", PAIR.getPrivate().getEncoded());
        PUBLIC_PEM = pem("PUBLIC KEY", PAIR.getPublic().getEncoded());
    }

    private TestKeys() {
    }

    public static String pem(String type, byte[] der) {
        // PEM body lines wrap at 64 characters with "\n" separators, and the footer ends with a
        // newline.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** DER bytes of a certificate for PAIR, self-signed, valid between the two dates. */
    public static byte[] certificate(Date notBefore, Date notAfter) throws Exception {
        X500Name name = new X500Name("CN=extract test");
        // Issuer and subject are the same name, the serial is 1, and it is signed with PAIR's own
        // private key.
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, notBefore, notAfter, name, PAIR.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(PAIR.getPrivate())).getEncoded();
    }
}
