/*
 * Provides envelope encryption for text. encryptContent encrypts UTF-8 text with a fresh AES-256
 * key in GCM mode, then wraps that key with an RSA-OAEP public key read from PEM, and returns both
 * values as Base64. decryptContent reverses these steps. It parses a PEM private key, unwraps the
 * AES key, reads the IV from the front of the ciphertext, and decrypts and authenticates the rest.
 * The ciphertext and its envelope key form a pair, and neither can be used without the other.
 */
package oracle.apps.bi.extractservice.crypto;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class CryptoUtil {
    public static final String CIPHER = "cipher";
    public static final String PAYLOAD = "payload";
    public static final String SOURCE_CONFIG = "sourceConfig";
    public static final String TARGET_CONFIG = "targetConfig";
    public static final String ENVELOPE_KEY = "envelopeKey";
    private static final String AES = "AES";
    private static final int AES_KEYSIZE = 256;

    public static final String CIPHER_AES_GCM_NOPADDING = "AES/GCM/NoPadding";

    private static final String RSA = "RSA";
    private static final String RSA_CIPHER = "RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING";
    private static final String UTF_ENCODE = "UTF-8";

    public static SecretKey createAESKey() throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance(AES);
        keyGen.init(AES_KEYSIZE);
        return keyGen.generateKey();
    }

    /**
     * Reverses encrypt(SecretKey, PublicKey): it Base64-decodes the envelope key, then
     * RSA-decrypts it back to the raw AES key bytes. The AES key size follows the length of those
     * bytes, which is 32 bytes for keys made by createAESKey().
     */
    public static SecretKey createAESKey(String envelopeKey, PrivateKey key) throws Exception {
        byte[] envelopeKeyDecoded = DatatypeConverter.parseBase64Binary(envelopeKey);
        byte[] envelopeKeyDecrypted = decrypt(envelopeKeyDecoded, key);
        return new SecretKeySpec(envelopeKeyDecrypted, AES);
    }

//GCM
    public static byte[] encryptGcm(byte[] value, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_AES_GCM_NOPADDING);
        SecureRandom random = new SecureRandom();
        // For AES the block size is 16, so each call draws a random 16-byte IV. decryptGcm reads
        // the same length back, so the two methods must stay in step.
        byte iv[] = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        // A 128-bit tag is appended by doFinal. For example, 5 plaintext bytes become 5 ciphertext
        // bytes plus 16 tag bytes, and with the 16-byte IV in front the result is 37 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value);
        // prepend iv to the encrypted bytes
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    public static byte[] decryptGcm(byte[] encrypted, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_AES_GCM_NOPADDING);
        // The first 16 bytes are taken as the IV and the remainder as ciphertext plus tag.
        // Tampered data, or input shorter than IV plus tag, makes doFinal throw instead of
        // returning bytes.
        int ivLen = cipher.getBlockSize(); // Account for the IV (nonce)
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, ivLen));
        return cipher.doFinal(encrypted, ivLen, encrypted.length - ivLen);
    }

    /**
     * Wraps the raw encoded AES key bytes and Base64-encodes the result, producing the envelope
     * key string.
     */
    public static String encrypt(SecretKey skey, PublicKey key) throws Exception {
        return DatatypeConverter.printBase64Binary(encrypt(skey.getEncoded(), key));
    }

    public static byte[] encrypt(byte[] value, PublicKey key) throws Exception {
        // Uses OAEP padding with SHA-1 and MGF1. Decryption must name the same transformation, or
        // unwrapping fails.
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(value);
    }

    public static byte[] decrypt(byte[] encrypted, PrivateKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encrypted);
    }

    public static PublicKey getPEMPublicKey(String pemPubKeyStr) throws Exception {
        try (PEMParser pemParser = new PEMParser(new StringReader(pemPubKeyStr))) {
            // The PEM must hold a SubjectPublicKeyInfo. Any other PEM object fails at this cast
            // with a ClassCastException.
            return new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) pemParser.readObject());
        }
    }

    public static String[] encryptContent(String pemPubKeyStr, String text) throws Exception {
        PublicKey pemPubKey = getPEMPublicKey(pemPubKeyStr);
        SecretKey encryptKey = createAESKey();

        // UTF-8 is used here and in decryptContent, so non-ASCII text round-trips unchanged.
        byte[] textBytes = text.getBytes(UTF_ENCODE);
        byte[] encryptedBytes = encryptGcm(textBytes, encryptKey);

        String encryptedText = DatatypeConverter.printBase64Binary(encryptedBytes);
        String envelopeKey = encrypt(encryptKey, pemPubKey);

        // The ciphertext is element 0 and the envelope key is element 1. decryptContent takes them
        // in the opposite parameter order: envelope key first, then ciphertext.
        return new String[]{encryptedText, envelopeKey};
    }

    public static String decryptContent(String pemPrivKeyStr, String envelopeKey, String encryptedText) throws Exception {
        PrivateKey privateKey = getPEMPrivateKey(pemPrivKeyStr);
        SecretKey decryptKey = createAESKey(envelopeKey, privateKey);

        byte[] encryptedTextBytes = DatatypeConverter.parseBase64Binary(encryptedText);
        byte[] decryptedBytes = decryptGcm(encryptedTextBytes, decryptKey);

        return new String(decryptedBytes, UTF_ENCODE);
    }

    public static PrivateKey getPEMPrivateKey(String pemPrivKeyStr) {
        try {
            try (PEMParser pemParser = new PEMParser(new StringReader(pemPrivKeyStr))) {
                Object pemContent = pemParser.readObject();
                // A traditional key-pair PEM yields a PEMKeyPair, and the private half is taken
                // from it. An unencrypted PKCS#8 PEM yields a PrivateKeyInfo. Any other content is
                // rejected below.
                if (pemContent instanceof PEMKeyPair) {
                    return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) pemContent).getPrivate();
                } else if (pemContent instanceof PrivateKeyInfo) {
                    return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pemContent);
                }
                throw new IllegalArgumentException("Unsupported private key format '" + pemContent.getClass().getSimpleName() + "'");
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so this method declares no checked exception,
            // unlike the public-key parser.
            throw new RuntimeException(e);
        }
    }
}
