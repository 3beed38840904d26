/*
 * Lists, downloads and deletes objects in Object Storage buckets through instance-principal
 * clients. downloadFileFromOSS lists a bucket by prefix, picks the last listed object and streams
 * it into a target directory. downloadFiles streams one named object to a caller-chosen file.
 * deleteObject removes one object and turns any failure into an ExtractException. No client or
 * namespace is kept between calls, so the methods share no state and can be called in any order.
 */
package oracle.apps.bi.extractservice.storage.util;

import com.oracle.bmc.auth.InstancePrincipalsAuthenticationDetailsProvider;
import com.oracle.bmc.objectstorage.ObjectStorageClient;
import com.oracle.bmc.objectstorage.model.ObjectSummary;
import com.oracle.bmc.objectstorage.requests.DeleteObjectRequest;
import com.oracle.bmc.objectstorage.requests.GetNamespaceRequest;
import com.oracle.bmc.objectstorage.requests.GetObjectRequest;
import com.oracle.bmc.objectstorage.requests.ListObjectsRequest;
import com.oracle.bmc.objectstorage.responses.DeleteObjectResponse;
import com.oracle.bmc.objectstorage.responses.GetNamespaceResponse;
import com.oracle.bmc.objectstorage.responses.GetObjectResponse;
import com.oracle.bmc.responses.BmcResponse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import oracle.apps.bi.extractservice.exception.ExtractException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object Storage helpers that authenticate with instance principals, so they only work when
 * running on a compute instance that has such a principal, or with the setting
 * instance.principal.endpoint (see InstancePrincipalEndpoint); each call builds its own client and
 * looks up the namespace again.
 */
public class OCIBucketFileUtil {

    private static final Logger logger = LoggerFactory.getLogger(OCIBucketFileUtil.class);

    /**
     * Download latest extract service artifact from OSS
     * @param bucketName extract service bucket Name
     * @param prefix
     * @param targetDir targetDir
     */
    public static void downloadFileFromOSS(final String bucketName, String prefix, String targetDir) throws Exception {
        try {
            logger.info("downloadFileFromOSS, bucketName: {} prefix: {} ", bucketName, prefix);
            // Download latest extract service artifact from oss;
            List<ObjectSummary> objectSummaries = listObjectFromStorage(bucketName,prefix);
            // The last summary in the listing order is taken as the newest artifact. An empty
            // listing throws IndexOutOfBoundsException here, which the catch below wraps like any
            // other failure.
            String objectName = objectSummaries.get(objectSummaries.size()-1).getName();
            logger.info("Last Object name received " + objectName);
            downloadPatchFromOSS(bucketName,objectName, targetDir);
            logger.info("Download from oss complete");
        } catch (Throwable e) {
            logger.error("Failed to download Extractservice metadata artifact from OSS bucket, ", e);
            throw new Exception("Failed to download Extractservice metadata artifact from OSS" + e.getMessage(), e);
        }
    }

    public static List<ObjectSummary> listObjectFromStorage(String bucketName, String prefix) throws Exception {
        try {

            final InstancePrincipalsAuthenticationDetailsProvider provider = InstancePrincipalEndpoint.provider();

            // objectNames is kept only for the log line after the loop; callers get the full
            // summaries.
            ArrayList<String> objectNames = new ArrayList<>();
            List<ObjectSummary> objectSummaries = new ArrayList<>();
            try (final ObjectStorageClient objectStorageClient =
                         InstancePrincipalEndpoint.objectStorageClient(provider)) {
                final GetNamespaceResponse getNamespaceResponse =
                        objectStorageClient.getNamespace(
                                GetNamespaceRequest.builder().build());

                logger.info("list  objects from bucketName :: {}, prefix :: {}, namespace :: {}", bucketName, prefix, getNamespaceResponse.getValue());
                ListObjectsRequest.Builder listObjectsRequestBuilder = ListObjectsRequest.builder()
                        .namespaceName(getNamespaceResponse.getValue())
                        .bucketName(bucketName);
                // A null or blank prefix is not sent, so the whole bucket is listed.
                if (StringUtils.isNotBlank(prefix)) {
                    listObjectsRequestBuilder.prefix(prefix);
                }

                // The paginator issues further ListObjects requests as pages run out, so the
                // result holds every matching object, not just the first page.
                for (ObjectSummary object :objectStorageClient.getPaginators().
                        listObjectsRecordIterator((listObjectsRequestBuilder.build()))) {
                    objectNames.add(object.getName());
                    objectSummaries.add(object);
                }
                logger.info("objectNames: " + objectNames );
            }
            return objectSummaries;
        } catch (Exception e) {
            logger.error("Exception occurred while fetching list of objects from OSS bucket", e);
            // Provider, namespace and listing failures all surface as one checked Exception
            // carrying the cause.
            throw new Exception ("Failed to download Extractservice metadata artifact from OSS" + e.getMessage(), e);
        }
    }


    /**
     * Download ServiceMetadata artifacts from OCI Buckets
     * @param bucketName
     * @param fileName
     * @param targetDir
     * @throws Exception
     */
    private static void downloadPatchFromOSS(final String bucketName, String fileName, String targetDir) throws Exception {
        logger.info("downloading file from OSS: " + fileName);


        File targetDirFile = new File(targetDir);
        // The result of mkdirs is not checked; if the directory cannot be created, opening the
        // output file fails later instead.
        if(!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }

        // The local file is named after the object name, placed under targetDir.
        File targetFile = new File(targetDir+"/"+fileName);
        getObjectWithInstancePrincipal(bucketName,fileName, targetFile);
        logger.info("Saved {} to {}", fileName, targetDir);
    }

    /**
     * Unlike downloadFileFromOSS, the caller supplies the exact target file, and its parent
     * directory must already exist.
     */
    public static void downloadFiles(final String bucketName, String fileName, File targetFile) throws Exception {
        logger.info("downloading file {} from Object Storage Bucket to target dir: {},: ", fileName, targetFile);
        getObjectWithInstancePrincipal(bucketName,fileName, targetFile);
        logger.info("Saved {} to {}", fileName, targetFile);
    }

    /**
     * Download Object from OCI Bucket using instance Principals
     * @param bucket
     * @param file
     * @param targetFile
     * @throws Exception
     */
    private static void getObjectWithInstancePrincipal(String bucket, String file, File targetFile) throws Exception {
        logger.info("getObjectWithInstancePrincipal bucket {} file {} targetFile {} ", bucket, file, targetFile);
        final InstancePrincipalsAuthenticationDetailsProvider provider =
                InstancePrincipalEndpoint.provider();

        // Resources close in reverse order (output stream, object stream, then client), so the
        // object stream is fully copied and closed before its client is.
        try (
                final ObjectStorageClient objectStorageClient =
                        InstancePrincipalEndpoint.objectStorageClient(provider);
                final InputStream inputStream =
                        streamObjectFromStorage(
                                objectStorageClient,
                                bucket,
                                file);
                final OutputStream outStream = Files.newOutputStream(targetFile.toPath());
        ) {
            // Copies with a 1 MiB buffer (1024 * 1024 = 1,048,576 bytes).
            IOUtils.copy(inputStream,outStream, 1024 * 1024);
        }
    }

    /**
     * Create InputStream from OCI Object
     * @param objectStorageClient
     * @param bucket
     * @param file
     * @return
     */
    private static InputStream streamObjectFromStorage(ObjectStorageClient objectStorageClient, String bucket, String file) {
        GetObjectResponse getObjectResponse = null;
        final GetNamespaceResponse namespaceResponse =
                objectStorageClient
                        .getNamespace(
                                GetNamespaceRequest.builder().build());

        final String namespaceName = namespaceResponse.getValue();
        logger.info("Downloading objectName :: {} from bucketName :: {} from namespace :: {}", file, bucket, namespaceName);

        getObjectResponse = objectStorageClient
                .getObject(
                        GetObjectRequest.builder()
                                .namespaceName(namespaceName)
                                .bucketName(bucket)
                                .objectName(file)
                                .build());
        return getObjectResponse.getInputStream();
    }

    /**
     * The method declares no checked exceptions, so ExtractException must be unchecked; any
     * failure during lookup, request building or deletion reaches the caller as one.
     */
    public static void deleteObject(String bucket, String name) {
        String premsg = "deleteObject - " + name + " - ";
        final InstancePrincipalsAuthenticationDetailsProvider provider =
                InstancePrincipalEndpoint.provider();
        try (final ObjectStorageClient client =
                     InstancePrincipalEndpoint.objectStorageClient(provider)) {

            final String namespace =
                    client.getNamespace(
                            GetNamespaceRequest.builder().build()).getValue();

            logger.info(premsg);
            final DeleteObjectRequest request =
                    DeleteObjectRequest.builder()
                            .namespaceName(namespace)
                            .bucketName(bucket)
                            .objectName(name)
                            .build();

            final DeleteObjectResponse response = client.deleteObject(request);
            checkResponseStatus(premsg, response);
        }
        catch (Exception e) {
            logger.error(premsg, e);
            // An ExtractException is rethrown as is rather than wrapped a second time.
            if (e instanceof ExtractException) {
                throw (ExtractException) e;
            }
            throw new ExtractException(e);
        }
    }

    /**
     * Logs the response only when the HTTP status is 204 No Content; any other status passes
     * without logging or throwing.
     */
    private static <T extends BmcResponse> void checkResponseStatus(
            String premsg,
            T response) {
        int httpStatusCode = response.get__httpStatusCode__();
        // fromStatusCode returns null for codes the enum lacks, which simply fails the comparison
        // below.
        Response.Status status =
                Response.Status.fromStatusCode(httpStatusCode);
        if (status == Response.Status.NO_CONTENT) {
            logger.info("{}{}", premsg, response.toString());
        }
    }
}
