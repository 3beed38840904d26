/*
 * Defines the contract for an external storage backend: checking a connection and getting a key
 * pair from a string settings map, setting up a client, uploading a file with an expiry to get
 * manifest content, deleting by that content, and closing the client.
 */
package oracle.apps.bi.extractservice.storage;

import java.io.File;
import java.security.KeyPair;
import java.util.Map;

public interface ExternalStorageProvider {
	
	void checkConnection(Map<String, String> ociConnection) throws Throwable;

	KeyPair getKeyPair(Map<String, String> ociConnection);
	
	String newManifestFileName();

	void initClient(Map<String,String> file);
	
	String uploadExpireFileGetManifestContent(File file, String fileName, int expire);

	void deleteFileByManifestContent(String manifestContent);

	void closeClientConnection();
}
