/*
 * Round-trip test: content encrypted with a PEM public key must decrypt back to the same text with
 * the matching private key.
 */
package oracle.apps.bi.extractservice.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class CryptoUtilTest {

    @Test
    void contentEncryptedWithPublicKeyDecryptsWithPrivateKey() throws Exception {
        // The accented character checks that non-ASCII text survives encryption unchanged.
        String text = "{\"password\":\"s3cr\u00e9t\",\"user\":\"extract\"}";

        String[] sealed = CryptoUtil.encryptContent(TestKeys.PUBLIC_PEM, text);

        assertNotEquals(text, sealed[0]);
        assertEquals(text, CryptoUtil.decryptContent(TestKeys.PRIVATE_PEM, sealed[1], sealed[0]));
    }
}
