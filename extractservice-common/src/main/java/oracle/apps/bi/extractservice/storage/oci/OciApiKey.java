package oracle.apps.bi.extractservice.storage.oci;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import lombok.Getter;
import lombok.Setter;

/**
 * An OCI API signing key: the key pair, its self-signed certificate and the public key's fingerprint.
 */
@Getter
@Setter
public class OciApiKey {

  private PrivateKey privateKey;

  private PublicKey publicKey;

  private Certificate certificate;

  /**
   * Filled by generateOciApiKey with the colon-separated MD5 of pub.der printed by openssl md5 -c.
   */
  private String fingerprint;
}
