package oracle.apps.bi.extractservice.storage;

import java.io.File;
import java.security.KeyPair;
import java.util.Map;

import oracle.apps.bi.extractservice.storage.oci.OciObjStoreParClient;
import oracle.apps.bi.extractservice.storage.oci.OciObjStoreUtil;
import oracle.apps.bi.extractservice.storage.util.HelperUtil;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider class to support upload of extract files to OCI Object Storage
 * bucket via PAR (Pre-authenticated request) URL.
 */
public class OciObjStoreParProvider implements ExternalStorageProvider {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private Map<String, String> props;
    private OciObjStoreParClient client;

    /**
     * This method provides a textual description of OciObjStoreParProvider.
     * @return hash code of the cached PAR URL, or an empty string if no properties are set
     */
    @Override
    public String toString() {
        // A map without the PAR URL key makes get return null and this line throw
        // NullPointerException; only a null map yields the empty string.
        if (props != null) {
            return props.get(OciObjStoreUtil.keyParUrl()).hashCode() + "";
        }
        return "";
    }


    /**
     * This method checks a connection to OCI Object Storage instance via PAR URL
     * @param props Property map to be passed to Object Storage instance via PAR URL
     */
    public void checkConnection(Map<String, String> props)
    {
        // Runtime exceptions are logged and rethrown as is, while checked exceptions and errors
        // are wrapped, so callers only ever see a RuntimeException.
        try {
            getClient(props).checkConnection();
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This method returns the key pair.
     * @param props Property map for OCI Object Storage instance via PAR URL
     * @return always null
     */
    public KeyPair getKeyPair(Map<String, String> props) {
        // Callers must accept null, since PAR uploads need no key pair.
        return null;
    }

    /**
     * This method returns the new manifest file name.
     * @return returns manifest file name appended with current timestamp
     */
    public String newManifestFileName() {
        return HelperUtil.getManifestFileNameWithTimestamp();
    }

    /**
     * This method initializes the client with props.
     * @param props Property map for OCI Object Storage instance via PAR URL
     */
    public void initClient(Map<String, String> props) {
        try {
            // Props are stored before the client is built, so if the constructor fails, toString
            // still reports the new PAR URL while client keeps its previous value.
            this.props = props;
            String parUrl = props.get(OciObjStoreUtil.keyParUrl());
            this.client = new OciObjStoreParClient(parUrl, props);
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This method uploads a file to OCI Object storage via PAR URL. The expiry days are not used.
     * @return manifest file content
     * @param file file to be uploaded to the OCI Object Storage
     * @param fileName name of the uploaded object
     * @param expiryDays ignored
     * @throws RuntimeException when the upload fails
     */
    public String uploadExpireFileGetManifestContent(File file, String fileName, int expiryDays) {
        // If initClient or getClient has not run first, client is null and the
        // NullPointerException is caught below and wrapped like any upload failure.
        try {
            return client.uploadFileGetManifestContent(file, fileName);
        } catch (Throwable e) {
            logger.error("Unable to uploadFile {}", file, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This method does nothing; files are not deleted via PAR URL.
     * @param manifestContent manifest content of the files
     */
    public void deleteFileByManifestContent(String manifestContent) {
        //Deliberate no operation method
    }

    /**
     * This method clears the connection to OCI Object Storage instance via PAR URL
     */
    public void closeClientConnection() {
        // Only ClassCastException is wrapped here; any other runtime exception from free passes
        // through unchanged and unlogged.
        try {
            ExtractUtil.free(client);
        } catch (ClassCastException e) {
            logger.error("Unable to close the client");
            throw new RuntimeException("Object Storage Client couldn't be closed");
        }
    }

    /**
     * This method obtain an object storage PAR client back, initializing it if needed.
     * @param props Property map for Object Storage instance via PAR URL
     * @return the cached PAR client
     */
    OciObjStoreParClient getClient(Map<String, String> props) {
        // The client is created once and reused: a later call with different props keeps the first
        // client and PAR URL, so callers must call initClient to switch targets.
        if (client == null) {
            initClient(props);
        }
        return client;
    }
}
