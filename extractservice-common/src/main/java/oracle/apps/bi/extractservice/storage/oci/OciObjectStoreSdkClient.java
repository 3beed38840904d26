/*
 * Wraps one object-store bucket behind the extract service's storage interface, using the cloud
 * SDK's object storage client. The constructor reads a string config map, picks namespace and
 * bucket, the retry settings and one of three ways to authenticate, and builds the single client
 * that every later call shares until close frees it. Uploads, downloads, deletes, listings and
 * renames all send namespace plus bucket to that client and check the HTTP status the response
 * reports. Uploads repeat failed attempts themselves with the configured limit and delay, while
 * downloads hand the same limit and delay to the SDK.
 */
package oracle.apps.bi.extractservice.storage.oci;

import com.oracle.bmc.Region;
import com.oracle.bmc.auth.SessionTokenAuthenticationDetailsProvider;
import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;
import com.oracle.bmc.auth.StringPrivateKeySupplier;
import com.oracle.bmc.objectstorage.ObjectStorageClient;
import com.oracle.bmc.objectstorage.model.ObjectSummary;
import com.oracle.bmc.objectstorage.model.RenameObjectDetails;
import com.oracle.bmc.objectstorage.requests.DeleteObjectRequest;
import com.oracle.bmc.objectstorage.requests.GetNamespaceRequest;
import com.oracle.bmc.objectstorage.requests.GetObjectRequest;
import com.oracle.bmc.objectstorage.requests.ListObjectsRequest;
import com.oracle.bmc.objectstorage.requests.PutObjectRequest;
import com.oracle.bmc.objectstorage.requests.RenameObjectRequest;
import com.oracle.bmc.objectstorage.responses.DeleteObjectResponse;
import com.oracle.bmc.objectstorage.responses.GetObjectResponse;
import com.oracle.bmc.objectstorage.responses.PutObjectResponse;
import com.oracle.bmc.responses.BmcResponse;
import com.oracle.bmc.retrier.Retriers;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.waiter.FixedTimeDelayStrategy;
import com.oracle.bmc.waiter.MaxAttemptsTerminationStrategy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import oracle.apps.bi.extractservice.exception.ExtractException;
import oracle.apps.bi.extractservice.extract.dataExtract.DataExtractException;
import oracle.apps.bi.extractservice.storage.util.InstancePrincipalEndpoint;
import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.util.HashUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OciObjectStoreSdkClient class uses the ObjectStorageClient from OCI SDK to
 * interact with OCI Object Store
 */
public class OciObjectStoreSdkClient implements OciObjectStorageClient {

  private final static Logger logger = LoggerFactory.getLogger(OciObjectStoreSdkClient.class);

  private String namespace;

  private String bucket;

  private String ossUrl;

  /**
   * Upload loops run from 0 through this value inclusive, so the default of 3 gives up to four
   * attempts.
   */
  private final int retryLimit;

  private final long retryDelayInMillis;

  /**
   * Used only by the get-object calls; with the defaults the SDK stops after 3 attempts spaced
   * 15000 ms apart.
   */
  private final RetryConfiguration retryConfiguration;
  /**
   * Built once in the constructor and reused by every request; close() frees it.
   */
  private ObjectStorageClient client;

  private static final String OCI_OBJSTORE_BUCKET_NAME = "OCI_OBJSTORE_BUCKET_NAME";
  /**
   * 
   * Creates new instance of OciObjectStoreSdkClient
   * 
   * @param ossConfigMap - instance principals are used when oss.auth is neither TOKEN nor USER_KEY
   */
  public OciObjectStoreSdkClient(Map<String, String> ossConfigMap) {
    try {

      // An explicit bucket name takes precedence over oss.url, which then gives only the region
      // for user-key auth. Namespace is then not set here; it is fetched from the service below.
      if(ossConfigMap.get(OCI_OBJSTORE_BUCKET_NAME) != null){
        this.bucket = ossConfigMap.get(OCI_OBJSTORE_BUCKET_NAME);
        this.ossUrl = ossConfigMap.get("oss.url");
        logger.debug("Bucket Name : {}", bucket);
      } else if (ossConfigMap.get("oss.url") != null ){
        this.ossUrl = ossConfigMap.get("oss.url");
        String[] ossUrlSplits = ossUrl.split("/");
        this.namespace = ossUrlSplits[4];
        this.bucket = ossUrlSplits[6];
      }

      // Both retry settings are parsed before the client is built, so a value that is not a number
      // fails the constructor.
      this.retryLimit = Integer.parseInt(ossConfigMap.getOrDefault("oss.retrylimit", "3"));
      this.retryDelayInMillis = Long.parseLong(ossConfigMap.getOrDefault("oss.retryDelayMs", "15000"));
    
      this.retryConfiguration = RetryConfiguration.builder()
        .terminationStrategy(new MaxAttemptsTerminationStrategy(retryLimit))
        .delayStrategy(new FixedTimeDelayStrategy(retryDelayInMillis))
        .build();

      if("TOKEN".equals(ossConfigMap.get("oss.auth"))) {
        logger.debug("OciObjectStoreSdkClient using SessionTokenAuthenticationDetailsProvider");
        this.client = new ObjectStorageClient(new SessionTokenAuthenticationDetailsProvider());
      } else if("USER_KEY".equals(ossConfigMap.get("oss.auth"))) {
        logger.debug("OciObjectStoreSdkClient using SimpleAuthenticationDetailsProvider");  
        String regionId = ossUrl.split("\\.")[1];  
        Supplier<InputStream> privateKeySupplier = new StringPrivateKeySupplier(ossConfigMap.get("oss.key"));
        this.client = new ObjectStorageClient(SimpleAuthenticationDetailsProvider.builder()
                .tenantId(ossConfigMap.get("oss.tenant.ocid"))
                .userId(ossConfigMap.get("oss.user.ocid"))
                .fingerprint(ossConfigMap.get("oss.user.fingerprint"))
                .privateKeySupplier(privateKeySupplier)
                .region(Region.fromRegionId(regionId))
                .build()); 
      } else {
        // instance.principal.endpoint, when set, points sign-in and this client at that address.
        this.client = InstancePrincipalEndpoint.objectStorageClient(InstancePrincipalEndpoint.provider());
        // This assigns the namespace unconditionally, so under instance principals it replaces any
        // namespace parsed from oss.url. It is fetched before any oss.endpoint override applies.
        this.namespace = client.getNamespace(GetNamespaceRequest.builder().build()).getValue();   
      }
      // oss.endpoint, when present, replaces the endpoint the region gave (e.g. http://127.0.0.1:8090).
      if (ossConfigMap.get("oss.endpoint") != null) {
        this.client.setEndpoint(ossConfigMap.get("oss.endpoint"));
      }
      // For the TOKEN and USER_KEY paths this lookup runs after the endpoint override, so it goes
      // to the overridden endpoint.
      if (this.namespace == null) {
        this.namespace = client.getNamespace(GetNamespaceRequest.builder().build()).getValue();
      }
    } catch (Exception e) {
	    logger.error(e.getMessage(),e);
      // The client may already exist when a later step such as the namespace lookup fails, so it
      // is freed before the error is raised.
      ExtractUtil.free(client);
      throw new ExtractException("Error creating OciObjectStoreSdkClient", e);
    }
  }

  @Override
  public void close() {
    ExtractUtil.free(client);
  }

  /**
   * Maps the numeric code to a JAX-RS status; a code with no matching constant maps to null, never
   * equals the expected status and so also throws. Callers catch RuntimeException, so a wrong
   * status is retried or wrapped like any other failure.
   */
  private static <T extends BmcResponse> void checkResponseStatus(String premsg, T response, Response.Status status) {
    //get the HTTP status code and response.
    int httpStatusCode = response.get__httpStatusCode__();
    if(Response.Status.fromStatusCode(httpStatusCode) == status){
      logger.info("{}{}", premsg, response.toString());
    } else {
      String msg = "ResponseHttpStatusCode=" + httpStatusCode + ", ExpectedHttpStatusCode=" + status.getStatusCode() + ", " + response.toString();
      logger.error("{}{}", premsg, msg);
      throw new ExtractException(msg);
    }
  }
 
  @Override
  public void checkConnection() {
    String premsg = "checkConnection - ";
    // Writes a small fixed text object named testconn.txt. This proves write access and replaces
    // any object of that name in the bucket.
    try(ByteArrayInputStream bin = new ByteArrayInputStream("TEST CONNECTION".getBytes(StandardCharsets.UTF_8))) {
    
      //upload parameters
      PutObjectRequest request = PutObjectRequest.builder()
          .namespaceName(namespace)
          .bucketName(bucket)
          .objectName("testconn.txt")
          .putObjectBody(bin)
          .build();
  
      // No retry configuration is set on this request, so the client's own default applies.
      PutObjectResponse response = client.putObject(request);
      checkResponseStatus(premsg, response, Response.Status.OK);  
    } catch (Exception e) {
      logger.error(premsg, e);
      // An ExtractException, such as a status mismatch, passes through as is; any other failure is
      // wrapped once.
      if(e instanceof ExtractException) {
        throw (ExtractException) e;
      }
      throw new ExtractException(e);
    }    
  }

  public String uploadFileGetManifestContent(File file) {
    return uploadFileGetManifestContent(file, file.getName());
  }
  
  /**
   * Uploads the local file as fileName and returns one manifest line "name;md5hex". For example,
   * "a.csv" returns "a.csv;" followed by the 32-character hex digest.
   */
  public String uploadFileGetManifestContent(File file, String fileName) {
    String premsg = "putObject - " + fileName;
    try {
      String filePath = file.getPath();
      // The digest is computed once before the loop. Its Base64 form goes in the Content-MD5
      // header so the service can check the body, and its hex form goes into the returned manifest
      // line.
      byte[] md5Digest = HashUtil.getMD5ChecksumDigest(filePath);
      String md5Hex = HashUtil.getHexFromByteChecksum(md5Digest);
      String md5Base64 = Base64.getEncoder().encodeToString(md5Digest);
      
      for(int i = 0; i <= this.retryLimit; i++) {
        // A fresh stream is opened for each attempt, so every retry sends the file from its first
        // byte.
        try(FileInputStream fin = new FileInputStream(file)) {
          PutObjectRequest request = PutObjectRequest.builder()
              .retryConfiguration(RetryConfiguration.NO_RETRY_CONFIGURATION)
              .namespaceName(namespace)
              .bucketName(bucket)
              .objectName(fileName)
              .putObjectBody(fin)
              .contentLength(file.length()) //Content-Length must be set to the actual length of the file being uploaded
              .contentMD5(md5Base64)
              .build();
      
          PutObjectResponse response = client.putObject(request);
          checkResponseStatus(premsg, response, Response.Status.OK);
  
          return fileName + ";" + md5Hex;
        } catch (RuntimeException e) {
          String msg = "Unable to uploadFileGetManifestContent - attempt=" + i + ", file=" + file.getName() + ", md5Hex=" + md5Hex + ", md5Base64=" + md5Base64;
          logger.error(msg, e);
          if(i == this.retryLimit) {
            throw e;
          } else {
            try {
              // With the defaults, a file that keeps failing is tried 4 times with 3 waits of 15
              // seconds each.
              Thread.sleep(this.retryDelayInMillis);
            } catch (InterruptedException f) {
              // Restores the interrupt flag before giving up, so callers up the stack can still
              // see the interrupt.
              Thread.currentThread().interrupt();  
              throw new ExtractException(f);
            }
          }  
        }
      }
    } catch (Exception e) {
      logger.error(premsg, e);
      if(e instanceof ExtractException) {
        throw (ExtractException) e;
      }
      throw new ExtractException(e);     
    }
    // Reached only when retryLimit is negative, so the loop makes no attempt at all.
    throw new ExtractException("Unable to uploadFileGetManifestContent - " + file.getName());
  }

  /**
   * Uploads the stream to the bucket, retrying on failure.
   * 
   * @param fin
   * @param fileName
   * @param contentLength - in bytes; not set on the request when not positive
   * @return
   */
  public PutObjectResponse uploadInputStreamToBucket(InputStream fin, String fileName, long contentLength) {
    String premsg = "uploadFile - " + fileName + " - from bucket - " + bucket + " - contentLength - " + contentLength;
    PutObjectResponse response = null;
    // The same stream object is passed to every attempt. This method never closes it; the caller
    // owns it. A stream with mark/reset is kept open, marked here and reset before each retry, the
    // way the SDK prepares a body for its own retries, so every attempt sends it from its start;
    // any other stream cannot be sent again, so its first failure is final.
    final boolean resettable = fin.markSupported();
    if (resettable) {
      fin = Retriers.wrapInputStreamForRetry(fin);
      // Marking with Integer.MAX_VALUE keeps the mark valid however many bytes an attempt reads,
      // so a reset always returns to the start.
      fin.mark(Integer.MAX_VALUE);
    }
    for(int i = 0; i <= this.retryLimit; i++) {   
      try {
        if (i > 0) {
          Retriers.tryResetStreamForRetry(fin);
        }
        PutObjectRequest request;
        // A non-positive length means unknown, so the request goes out without a Content-Length.
        if(contentLength <= 0) {
          request = PutObjectRequest.builder().retryConfiguration(RetryConfiguration.NO_RETRY_CONFIGURATION)
              .namespaceName(namespace)
              .bucketName(bucket)
              .objectName(fileName)
              .putObjectBody(fin)
              .build();
        } else {
          request = PutObjectRequest.builder().retryConfiguration(RetryConfiguration.NO_RETRY_CONFIGURATION)
              .namespaceName(namespace)
              .bucketName(bucket)
              .contentLength(contentLength)
              .objectName(fileName)
              .putObjectBody(fin)
              .build();
        }
        response = client.putObject(request);
        checkResponseStatus(premsg, response, Response.Status.OK);
        break;      
      } catch (RuntimeException e) {
        String msg = "Error while uploading file " + fileName + " to bucket: " + bucket;
        logger.error(msg, e);
        // Unlike the file upload, the last failure is rethrown as its original runtime exception
        // and is not wrapped.
        if(i == this.retryLimit || !resettable) {
          throw e;
        } else {
          try {
            Thread.sleep(this.retryDelayInMillis);
          } catch (InterruptedException f) {
            logger.error("Error in uploadInputStreamToBucket method, file: " + fileName + " bucket: " + bucket, e);
            Thread.currentThread().interrupt();
            throw new ExtractException(f);
          }
        }
      }
    }
    // Holds the successful response. It stays null only if retryLimit is negative and no attempt
    // ran.
    return response;
  }

  
  /**
   * Get Input Stream of the File in the Object Storage bucket. 
   * 
   * @param fileName name of the object
   * @return InputStream of the object
   */
  public InputStream getInputStream(String fileName) {
    String premsg = "get Input Stream of File - " + fileName + " - from bucket - " + bucket;
    try {
      logger.info(premsg);
      // Retries here are left to the SDK with the configured limit and delay.
      GetObjectRequest request = GetObjectRequest.builder().retryConfiguration(retryConfiguration)
        .namespaceName(namespace)
        .bucketName(bucket)
        .objectName(fileName)
        .build();

      GetObjectResponse response = client.getObject(request);
      checkResponseStatus(premsg, response, Response.Status.OK); 
      // The caller receives the open response body and must close it.
      return response.getInputStream();
    } catch (Exception e) {
      String msg = "Error while getting Input Stream of file " + fileName + " to bucket: " + bucket;
      logger.error(msg, e);
      // Every failure, including a status mismatch, is rewrapped as a DataExtractException, unlike
      // the other methods, which pass an ExtractException through.
      throw new DataExtractException(premsg, e);
    } 
  }

  @Override
  public void deleteObject(String name) {
    String premsg = "deleteObject - " + name + " - ";
    try {
      logger.info(premsg);

      DeleteObjectRequest request = DeleteObjectRequest.builder()
            .namespaceName(namespace).bucketName(bucket)
            .objectName(name).build();
      DeleteObjectResponse response = client.deleteObject(request);
      // A successful delete is expected to return 204 No Content, not 200.
      checkResponseStatus(premsg, response, Response.Status.NO_CONTENT);  
    } catch (Exception e) {
      logger.error(premsg, e);
      if(e instanceof ExtractException) {
        throw (ExtractException) e;
      }
      throw new ExtractException(e);
    }
  }

  public void downloadFile(File file) {
    downloadFile(file, file.getName());
  }
 
  @Override
  public void downloadFile(File file, String fileName) {
    String premsg = "getFile - " + fileName + " - ";
    try {
      logger.info(premsg);
      
      GetObjectRequest request = GetObjectRequest.builder().retryConfiguration(retryConfiguration)
          .namespaceName(namespace)
          .bucketName(bucket)
          .objectName(fileName)
          .build();

      GetObjectResponse response = client.getObject(request);
      checkResponseStatus(premsg, response, Response.Status.OK);  

      // The body stream is closed once writing ends, whether writeFile succeeds or throws.
      try(InputStream oin = response.getInputStream()) {
        OciObjStoreUtil.writeFile(file, oin);
      }
    } catch (Exception e) {
      logger.error(premsg, e);
      if(e instanceof ExtractException) {
        throw (ExtractException) e;
      }
      throw new ExtractException(e);
    }  
  }

  /**
   * List objects starting with prefix, including the fields indicated.
   * @param prefix
   * @param fields
   * @return List<ObjectSummary>
   */
  public List<ObjectSummary> listObjects(String prefix, String fields) {
    String premsg = "listObjects - " + prefix + " - ";
    logger.info(premsg);
    try {
      ListObjectsRequest.Builder listObjectsRequestBuilder = ListObjectsRequest.builder()
          .namespaceName(namespace).bucketName(bucket);
  
      // A blank prefix is omitted, so the listing covers the whole bucket.
      if (StringUtils.isNotBlank(prefix)) {
        listObjectsRequestBuilder.prefix(prefix);
      }
  
      // Blank fields are omitted, leaving the field choice to the service.
      if (StringUtils.isNotBlank(fields)) {
        listObjectsRequestBuilder.fields(fields);
      }

      ListObjectsRequest request = listObjectsRequestBuilder.build();
      List<ObjectSummary> objectSummaries = new ArrayList<>();
      // The paginator requests later pages as iteration goes on, so the returned list holds every
      // matching object, not just the first page.
      for (ObjectSummary object : client.getPaginators().listObjectsRecordIterator(request)) {
        objectSummaries.add(object);
      }
  
      return objectSummaries;
    } catch (Exception e) {
      logger.error(premsg, e);
      if(e instanceof ExtractException) {
        throw (ExtractException) e;
      }
      throw new ExtractException(e);
    }
  }


  /**
   * List objects starting with prefix, including name, size, timeCreated, timeModified and md5.
   * @param prefix
   * @return List<ObjectSummary>
   */
  public List<ObjectSummary> listObjects(String prefix) {
	  return listObjects(prefix, "name,size,timeCreated,timeModified,md5");
  }

  /**
   * List the object names starting with prefix.
   * @param prefix
   * @return List<String>
   */
  @Override
  public List<String> listObjectNames(String prefix) {
    // Passes null fields, so only names are requested and then extracted.
    return listObjects(prefix, null).stream().map(ObjectSummary::getName).collect(Collectors.toList());
  }

  /**
   * The three ETag values are conditions the service checks: the source must match the first, and
   * the target name must match or not match the others. The rename's response status is not
   * checked here.
   */
  public void renameObject(String fromName, String toName,
      String srcObjIfMatchETagValue, String newObjIfMatchETagValue, String newObjIfNoneMatchETagValue) {
    String premsg = "renameObject - " + fromName + " - " + toName + " - ";
    logger.info(premsg);
    try {
      RenameObjectDetails renameObjectDetails = RenameObjectDetails.builder()
          .sourceName(fromName).newName(toName)
          .srcObjIfMatchETag(srcObjIfMatchETagValue)
          .newObjIfMatchETag(newObjIfMatchETagValue)
          .newObjIfNoneMatchETag(newObjIfNoneMatchETagValue)
          .build();

      RenameObjectRequest renameObjectRequest = RenameObjectRequest.builder()
          .namespaceName(namespace)
          .bucketName(bucket)
          .renameObjectDetails(renameObjectDetails)
          .build();
      client.renameObject(renameObjectRequest);
    } catch (Exception e) {
      // The ETag values are logged with the failure because a failed condition is a likely cause
      // of a rename error.
      String msg = premsg + "srcObjIfMatchETagValue=" + srcObjIfMatchETagValue + " newObjIfMatchETagValue=" + newObjIfMatchETagValue + " newObjIfNoneMatchETagValue=" + newObjIfNoneMatchETagValue;
      logger.error(msg, e);
      throw new ExtractException(e);
    }
  }

  @Override
  public void renameObject(String fromName, String toName) {
    // No ETag conditions are sent, so the rename does not depend on either object's current
    // version.
    renameObject(fromName, toName, null, null, null);
  }

}
