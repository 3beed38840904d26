/*
 * Uploads files to a named object storage bucket for the virus-scan path, building a client bound
 * to that bucket for each call.
 */
package oracle.apps.bi.extractservice.util;

import com.oracle.bmc.objectstorage.responses.PutObjectResponse;

import java.io.InputStream;
import java.util.Map;

import oracle.apps.bi.extractservice.storage.oci.OciObjectStoreSdkClient;

/**
 * Object storage calls of the virus-scan path: the buckets are reached by name alone.
 */
public class VirusScanUtil {

    public static PutObjectResponse uploadFileToStageBucket(String bucket, InputStream in, String objectName, long size) {
        // Try-with-resources closes the per-call client whether the upload returns or throws.
        try (OciObjectStoreSdkClient client = createOciObjectStoreSdkClient(bucket)) {
            return client.uploadInputStreamToBucket(in, objectName, size);
        }
    }

    /**
     * The bucket name is the only configuration entry, under OCI_OBJSTORE_BUCKET_NAME; the
     * returned client is closeable and the caller must close it.
     */
    public static OciObjectStoreSdkClient createOciObjectStoreSdkClient(String bucket) {
        return new OciObjectStoreSdkClient(Map.of("OCI_OBJSTORE_BUCKET_NAME", bucket));
    }
}
