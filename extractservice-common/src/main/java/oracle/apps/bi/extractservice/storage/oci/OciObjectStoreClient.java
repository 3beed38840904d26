/*
 * Reads and writes objects in an object-store bucket over HTTPS through a JAX-RS client, signing
 * each request with an RSA private key. Each public operation builds a URI under the bucket base
 * url and passes it to webTarget or webTargetPost. Those add an x-date header and an Authorization
 * header built by sign, and the caller then checks the reply with checkResponseStatus. Upload,
 * download, delete and rename make retryLimit + 1 attempts with a sleep between them and rethrow
 * the last RuntimeException. Uploads return a manifest line "name;md5hex", which the delete and
 * download helpers split back into the object name. url, apiKey and client are set at
 * construction, shared by all calls and released by close.
 */
package oracle.apps.bi.extractservice.storage.oci;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import oracle.apps.bi.extractservice.util.HashUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both constructors leave url, apiKey and client set. The first derives url from host, namespace
 * and bucket; the second takes it as given.
 */
public class OciObjectStoreClient implements OciObjectStorageClient {

  private final Logger logger = LoggerFactory.getLogger(getClass());
  


  /**
   * These names serve both as lines of the signing string and as entries in the headers= list of
   * the Authorization value, so each must be spelled the same in both places. AUTHORIZATION is
   * only sent, never signed.
   */
  private static final String X_DATE = "x-date";
  private static final String X_HOST = "host";
  private static final String X_REQ_TARGET = "(request-target)";
  private static final String CONTENT_TYPE = "content-type";
  private static final String CONTENT_LENGTH = "content-length";
  private static final String X_CONTENT_SHA256 = "x-content-sha256";
  private static final String AUTHORIZATION = "Authorization";
  
  private String host;
  private String namespace;
  private String bucket;
  private String tenancyOcid;
  private String userOcid;
  private PrivateKey privKey;
  private String fingerprint;
  /**
   * Bucket base URI, with path /n/<namespace>/b/<bucket> under https and host when built by init.
   * Object requests append o/<name>, and rename appends actions/renameObject.
   */
  private String url;
  /**
   * keyId sent in every Authorization header: tenancy, user and key fingerprint joined by slashes.
   */
  private String apiKey;
  private Client client;

  /**
   * Passed to the Jersey client: one minute to connect and five minutes to read.
   */
  private final int connTimeoutInMillis = 60 * 1000;
  private final int readTimeoutInMillis = 5 * 60 * 1000;
  /**
   * Each retrying method runs i from 0 through retryLimit, so 6 attempts here with 5 sleeps of 15
   * seconds: up to 75 seconds of waiting before the last error is rethrown.
   */
  private final int retryLimit = 5;
  private final long retryDelayInMillis = 15 * 1000;

  private static final String ERROR_ATTEMPT = "Error attempt=";
  private static final String ERROR = "Error ";

  
  /**
   * Stores the address parts and key first, because init reads namespace, bucket, host and the key
   * fields to build url, apiKey and client.
   */
  public OciObjectStoreClient(String host, 
                              String namespace, 
                              String bucket, 
                              String tenancyOcid, 
                              String userOcid, 
                              PrivateKey privKey, 
                              String fingerprint) {

    this.host = host;
    
    this.namespace = namespace;
    this.bucket = bucket;
    this.tenancyOcid = tenancyOcid;
    this.userOcid = userOcid;
    this.privKey = privKey;
    this.fingerprint = fingerprint;

    init();
  }
  

  /**
   * Uses url unchanged as the bucket base, so host, namespace and bucket stay null. It sets up
   * apiKey and client the same way init does.
   */
  public OciObjectStoreClient(String url, 
                              String tenancyOcid, 
                              String userOcid, 
                              String fingerprint,
                              PrivateKey privKey) {
    this.url = url;

    this.tenancyOcid = tenancyOcid;
    this.userOcid = userOcid;
    this.fingerprint = fingerprint;
    this.privKey = privKey;

    this.apiKey = tenancyOcid + "/" + userOcid + "/" + fingerprint;
    
    this.client = ClientBuilder.newClient();
    client.property("jersey.config.client.connectTimeout", connTimeoutInMillis);
    client.property("jersey.config.client.readTimeout", readTimeoutInMillis);
  }
  
  /**
   * UriBuilder.path and the four-argument URI constructor encode characters that are not legal in
   * a path. For namespace ns, bucket b1 and host h, url becomes the https URI of h with path
   * /n/ns/b/b1. Any failure, such as a host URI rejects, leaves the constructor as a
   * RuntimeException.
   */
  private void init() {
    try  {

      String path = UriBuilder.fromPath("/n").path(namespace).path("b").path(bucket).build().toString();
    
      URI uri = new URI("https", host, path, null);
      this.url = uri.toString();

      this.apiKey = tenancyOcid + "/" + userOcid + "/" + fingerprint;
      
      this.client = ClientBuilder.newClient();
      client.property("jersey.config.client.connectTimeout", connTimeoutInMillis);
      client.property("jersey.config.client.readTimeout", readTimeoutInMillis);
    } catch (Exception e) {
      throw new RuntimeException("Unable to init client", e);
    }
  }

  /**
   * A new SimpleDateFormat is made on each call. Locale.US and GMT keep the day and month names in
   * English and the zone fixed, whatever the host defaults are.
   */
  String newDateFormatted() {
    // ex. Fri, 01 Jun 2018 22:49:06 GMT
    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df.format(new Date());
  }


  /**
   * Signs the UTF-8 bytes of signStr with privKey using RSA over SHA-256 and returns standard
   * padded Base64. initSign throws if the key does not suit RSA.
   */
  String signature(String signStr) throws Exception {
    Signature instance = Signature.getInstance("SHA256withRSA");
    instance.initSign(this.privKey);
    instance.update(signStr.getBytes("UTF-8"));
    byte[] signBytes = instance.sign();
    return Base64.getEncoder().encodeToString(signBytes);
  }
  
  /**
   * Signs requests that have no signed body, using three lines. For a GET of /n/ns/b/b1/o/a at
   * host h dated D, the lines are "(request-target): get /n/ns/b/b1/o/a", "x-date: D" and "host:
   * h", joined by single newlines. The result is the full Authorization value carrying keyId,
   * algorithm, headers and signature.
   */
  String sign(String method, String path, String date, String host) {
    try {
      StringBuilder signStrBuilder = new StringBuilder();
      // The method is lower-cased here, so callers may pass "PUT" or "post" alike.
      signStrBuilder.append(X_REQ_TARGET).append(": ").append(method.toLowerCase()).append(" ").append(path).append("\n"); // NOTE: lower-case
      // The same date string must go both into the signature and into the x-date header sent by
      // webTarget; a separately formatted value could differ by a second.
      signStrBuilder.append(X_DATE).append(": ").append(date).append("\n");
      // There is no newline after the last line; a trailing newline would change the signed bytes.
      signStrBuilder.append(X_HOST).append(": ").append(host);
      
      String signStr = signStrBuilder.toString();
      String signEncoded = signature(signStr);
      
      StringBuilder sign = new StringBuilder();
      sign.append("Signature ");
      sign.append("keyId=\"").append(apiKey).append("\"");
      sign.append(",algorithm=\"rsa-sha256\"");
      // This header list must name the headers in exactly the order the signing string above
      // lists them, or the signature will not verify.
      sign.append(",headers=\"" + X_REQ_TARGET + " " + X_DATE + " " + X_HOST + "\"");
      sign.append(",signature=").append("\"" + signEncoded + "\"");
      
      return sign.toString();
    } catch (Exception e) {
      // Any signing failure, including an unusable key, becomes unchecked here, so the callers'
      // retry loops catch it and try again.
      throw new RuntimeException(e);
    }
  }
  
  
  /**
   * Body-carrying variant that adds content-type, content-length and x-content-sha256 after host.
   * content is used only for its byte length, and contentSha256 must be the same value sent in the
   * x-content-sha256 header.
   */
  String sign(String method, String path, String date, String host,
              String contentType, String content, String contentSha256) {
    try {
      StringBuilder signStrBuilder = new StringBuilder();
      signStrBuilder.append(X_REQ_TARGET).append(": ").append(method.toLowerCase()).append(" ").append(path).append("\n"); // NOTE: lower-case
      signStrBuilder.append(X_DATE).append(": ").append(date).append("\n");
      signStrBuilder.append(X_HOST).append(": ").append(host).append("\n");
      signStrBuilder.append(CONTENT_TYPE).append(": ").append(contentType).append("\n");
      // The signed content-length is the byte count of the body as sent, in UTF-8.
      signStrBuilder.append(CONTENT_LENGTH).append(": ").append(content.getBytes(StandardCharsets.UTF_8).length).append("\n");
      // As in the short form, the last line carries no trailing newline.
      signStrBuilder.append(X_CONTENT_SHA256).append(": ").append(contentSha256);

      String signStr = signStrBuilder.toString();
      String signEncoded = signature(signStr);
      
      StringBuilder sign = new StringBuilder();
      sign.append("Signature ");
      sign.append("keyId=\"").append(apiKey).append("\"");
      sign.append(",algorithm=\"rsa-sha256\"");
      // This header list must match the order of the six lines built above; adding or
      // reordering a header means changing both places.
      sign.append(",headers=\"" + X_REQ_TARGET + " " + X_DATE + " " + X_HOST + " " + CONTENT_TYPE + " " + CONTENT_LENGTH + " " + X_CONTENT_SHA256 + "\"");
      sign.append(",signature=").append("\"" + signEncoded + "\"");
      
      return sign.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  
  /**
   * Returns a request builder that already carries x-date and Authorization. The caller must then
   * send the same method it passed here, because the method is part of the signed request target.
   * Only the request target, x-date and host are signed, so headers added later, such as
   * Content-MD5, go unsigned.
   */
  Invocation.Builder webTarget(URI uri, String method) {
    String date = newDateFormatted();

    // the signed request target includes the raw query string, if any
    String path = uri.getRawPath();
    // With a query, the raw scheme-specific part looks like //h/n/ns/b/b1/o?fields=name. Cutting
    // from where the raw path starts keeps /n/ns/b/b1/o?fields=name, so the query is signed along
    // with the path.
    if (uri.getRawQuery() != null) {
      String schemaSpecificPart = uri.getRawSchemeSpecificPart();
      path = schemaSpecificPart.substring(schemaSpecificPart.indexOf(path));
    }
    
    // The signed host comes from uri itself, so with the second constructor it is whatever host
    // the given url names.
    String sign = sign(method, 
                       path, 
                       date,
                       uri.getHost()
    );
    
    // The same date string goes into the x-date header and into the signing string.
    return client.target(uri).request()
                 .header(X_DATE, date)
                 .header(AUTHORIZATION, sign);
  }

  
  /**
   * POST form of webTarget for string bodies. The method is fixed as post and content-type comes
   * from the entity's media type, so the caller must post this same entity. A null media type
   * fails here before any request is sent.
   */
  Invocation.Builder webTargetPost(URI uri, Entity<String> entity) {

    String date = newDateFormatted();
    // The digest is computed once and used both in the signing string and in the x-content-sha256
    // header below, so the two always agree.
    String entitySha256 = OciObjStoreUtil.sha256(entity.getEntity());
    
    // The query handling is the same as in webTarget.
    String path = uri.getRawPath();
    if (uri.getRawQuery() != null) {
      String schemaSpecificPart = uri.getRawSchemeSpecificPart();
      path = schemaSpecificPart.substring(schemaSpecificPart.indexOf(path));
    }
    
    String sign = sign("post", 
                       path, 
                       date,
                       uri.getHost(),
                       entity.getMediaType().toString(),
                       entity.getEntity(),
                       entitySha256
    );
    
    // content-type and content-length are not set here. The client sets them from the entity when
    // it posts, and they must equal the signed values.
    return client.target(uri).request()
                       .header(X_DATE, date)
                       .header(X_CONTENT_SHA256, entitySha256)
                       .header(AUTHORIZATION, sign);
  }


  /**
   * On a status mismatch, throws a RuntimeException whose message holds premsg, both statuses, the
   * headers and the body text; reading the body consumes it. For a 404 where 200 is expected, the
   * message reads "...[StatusCode=404,Status=Not Found]; but expected
   * [StatusCode=200,Status=OK]...". A code missing from Response.Status prints as null. On success
   * it only logs the headers, leaving the body unread for the caller.
   */
  void checkResponseStatus(String premsg,
                           Response response, 
                           Response.Status status) {
    if (response.getStatus() != status.getStatusCode()) {
      StringBuilder sb = new StringBuilder();
      sb.append(premsg);
      sb.append("Response returned [StatusCode=").append(response.getStatus()).append(",Status=").append(Response.Status.fromStatusCode(response.getStatus()))
        .append("]; but expected [StatusCode=").append(status.getStatusCode()).append(",Status=").append(status).append("]; Headers=").append(response.getHeaders())
        .append("; Entity=").append(response.readEntity(String.class));

      throw new RuntimeException(sb.toString());
    } else {
      if (logger.isInfoEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append(premsg);
        sb.append("Headers=").append(response.getHeaders());
        logger.info("{}", sb.toString());
      }
    }
  }

  
  /**
   * Tests access by PUTting a 15-byte object named testconn.txt into the bucket and expecting 200.
   * There is no retry, and the object is left in place.
   */
  @Override
  public void checkConnection() {
    Response response = null;
    try (ByteArrayInputStream bin = new ByteArrayInputStream("TEST CONNECTION".getBytes(StandardCharsets.UTF_8));) {
      final String premsg = "checkConnection - ";
      String fileName = "testconn.txt";

      // UriBuilder.path inserts the slashes between segments, so the URI ends in
      // /b/<bucket>/o/testconn.txt.
      final URI uri = UriBuilder.fromPath(this.url).
                            path("o").
                                 path(fileName).
                                       build();

      logger.debug("checkConn URI {}", uri.toString());
      
      response = webTarget(uri, "PUT").put(Entity.entity(bin, MediaType.APPLICATION_OCTET_STREAM_TYPE));

      checkResponseStatus(premsg, response, Response.Status.OK);

    } catch (Exception e) {
      // Every failure, even one already unchecked from checkResponseStatus, is wrapped once more
      // in a new RuntimeException.
      throw new RuntimeException(e);
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }


  /**
   * Only the file's own name is used, so the object is written at the top level of the bucket.
   */
  public String uploadFileGetManifestContent(File file) throws Exception {
    return uploadFileGetManifestContent(file, file.getName());
  }
  
  /**
   * Uploads file as object fileName and returns "fileName;md5hex". For example, "out/a.csv" yields
   * "out/a.csv;" followed by the file's MD5 in hex.
   */
  public String uploadFileGetManifestContent(File file, String fileName) throws Exception {
    String filePath = file.getPath();
    
    String uploadFileName = fileName;
    if (fileName.startsWith("/")) {
      uploadFileName = "/" + fileName;
    }
    
    final URI uri = UriBuilder.fromPath(this.url).
                            path("o").
                                 path(uploadFileName).
                                       build();


    // Only a RuntimeException, such as a bad status, a signing error or a client failure, leads to
    // another attempt.
    for (int i = 0; i <= this.retryLimit; i++) {
      
      // The MD5 is recomputed from the file on every attempt. An exception here, or from opening
      // the file below, is not a RuntimeException, so it escapes at once without a retry.
      byte[] md5Digest = HashUtil.getMD5ChecksumDigest(filePath);
      String md5Hex = HashUtil.getHexFromByteChecksum(md5Digest);
      String md5Base64 = Base64.getEncoder().encodeToString(md5Digest);
      
      // A fresh stream is opened on each attempt, so a retry reads the file from its start again.
      try (InputStream instream = new BufferedInputStream(new FileInputStream(file));) {
        // Content-MD5 takes the Base64 form of the digest, while the manifest line below records
        // the hex form.
        Response response = webTarget(uri, "PUT").header("Content-MD5", md5Base64).put(Entity.entity(instream, MediaType.APPLICATION_OCTET_STREAM_TYPE));
        try {
          final String premsg = "putFile - " + (fileName) + " - ";
          checkResponseStatus(premsg, response, Response.Status.OK);
        } finally {
          response.close();
        }
        instream.close();
        
        // The manifest line keeps the caller's fileName, not the URI form with the doubled leading
        // slash.
        return new StringBuilder().append(fileName).append(";").append(md5Hex).toString();
      } catch (RuntimeException e) {
        // md5Hex and md5Base64 are computed before the try, so they are still in scope here for
        // the log line.
        String msg = "Unable to uploadFileGetManifestContent - attempt=" + i + ", file=" + file.getName() + ", md5Hex=" + md5Hex + ", md5Base64=" + md5Base64;

        logger.error("{}", msg, e);
        
        // On the last attempt the exception is rethrown as is; otherwise the thread sleeps and the
        // loop goes on. An interrupt during the sleep sets the interrupt flag again and ends the
        // retries with a RuntimeException.
        if (i == this.retryLimit) {
          throw e;
        } else {
          try {
            Thread.sleep(this.retryDelayInMillis);
          } catch (InterruptedException f) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(f);
          }
        }
      }
    }
    throw new RuntimeException("Unable to uploadFileGetManifestContent - " + file.getName());
  }

  
  /**
   * The object name is the text before the first ";" and the checksum is ignored. "out/a.csv;abc"
   * deletes out/a.csv, and a line with no ";" is used whole as the name.
   */
  public void deleteFileByManifestContent(String manifestContent) {
    String[] content = manifestContent.split(";");
    String fileName = content[0];
    deleteObject(fileName);
  }

  /**
   * Uses the same leading-slash handling as upload and expects 204 No Content. Any other status,
   * or a signing or client error, is retried on the same schedule as upload.
   */
  @Override
  public void deleteObject(String name) {
    final String premsg = "deleteObject - " + name + " - ";
    
    String deleteFileName = name;
    if (name.startsWith("/")) {
      deleteFileName = "/" + name;
    }
    
    final URI uri = UriBuilder.fromPath(this.url).
                            path("o").
                                 path(deleteFileName).
                                       build();
    
    for (int i = 0; i <= this.retryLimit; i++) {
      try {
        Response response = webTarget(uri, "DELETE").delete();
        try {
          checkResponseStatus(premsg, response, Response.Status.NO_CONTENT);
        } finally {
          response.close();
        }
        
        return;
      } catch (RuntimeException e) {
        String msg = ERROR_ATTEMPT + i + " - " + premsg;
        logger.error("{}", msg, e);
        if (i == this.retryLimit) {
          throw e;
        } else {
          try {
            Thread.sleep(this.retryDelayInMillis);
          } catch (InterruptedException f) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(f);
          }
        }
      }
    }
    throw new RuntimeException(ERROR + premsg);
  }

  
  
  /**
   * For dir /tmp/x and "out/a.csv;abc", the target file is /tmp/x/out/a.csv, and mkdirs creates
   * /tmp/x/out before the download starts.
   */
  public void downloadFileByManifestContent(File dir, String manifestContent) {
    String[] content = manifestContent.split(";");
    String fileName = content[0];
    // The object is requested by its full name, and kept under dir in the folders that name gives.
    File file = new File(dir, fileName);
    file.getParentFile().mkdirs();
    downloadFile(file, fileName);
  }

  
  /**
   * Fetches the object named by the file's own name into that file.
   */
  public void downloadFile(File file) {
    downloadFile(file, file.getName());
  }

  /**
   * Writes the object body to file through OciObjStoreUtil.writeFile. Each retry sends a new GET
   * and writes the file again from the start.
   */
  @Override
  public void downloadFile(File file, String fileName) {
    final String premsg = "getFile - " + fileName + " - ";
    
    // A leading "/" is doubled as in the upload, so "/a" is requested as the object "/a".
    String downloadFileName = fileName;
    if (fileName.startsWith("/")) {
      downloadFileName = "/" + fileName;
    }
    
    final URI uri = UriBuilder.fromPath(this.url).
                            path("o").
                                 path(downloadFileName).
                                       build();
    
    for (int i = 0; i <= this.retryLimit; i++) {
      try {
        Response response = webTarget(uri, "GET").get();
        InputStream instream = null;
        try {
          checkResponseStatus(premsg, response, Response.Status.OK);
          instream = response.readEntity(InputStream.class);
          
          OciObjStoreUtil.writeFile(file, instream);
          
        }  catch (Exception e) {
          throw new RuntimeException(e.getMessage(), e);
        } finally {
          // The stream is freed before the response is closed; instream is still null if the
          // status check failed.
          OciObjStoreUtil.free(instream);
          response.close();
        }
        return;
      } catch (RuntimeException e) {
        String msg = ERROR_ATTEMPT + i + " - " + premsg;
        logger.error("{}", msg, e);
        if (i == this.retryLimit) {
          throw e;
        } else {
          try {
            Thread.sleep(this.retryDelayInMillis);
          } catch (InterruptedException f) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(f);
          }
        }
      }
    }
    throw new RuntimeException(ERROR + premsg);
  }

  
  /**
   * Makes one signed GET of the object list and returns the parsed JSON body. It asks for the
   * name, size, timeCreated, timeModified and md5 fields, limited to names starting with
   * namePrefix when one is given. Unlike upload, download, delete and rename, there is no retry.
   */
  public JSONObject listObjects(String namePrefix) {

    UriBuilder builder = UriBuilder.fromPath(this.url).
                                path("o").
                                    queryParam("fields", "name,size,timeCreated,timeModified,md5");

    // A null prefix leaves the parameter out. Any query, prefix included, becomes part of the
    // signed request target in webTarget.
    if (namePrefix != null) {
      builder.queryParam("prefix", namePrefix);
    }
    
    URI uri = builder.build();
    
    // The GET is sent before the try, so a failure in sending it propagates without the wrapping
    // below.
    Response response = webTarget(uri, "GET").get();
        
    try {
      final String premsg = "listObjects - " + uri.toString() + " - ";
      
      checkResponseStatus(premsg, response, Response.Status.OK);
      
      String responseJson = response.readEntity(String.class);
      
      response.close(); 

      return new JSONObject(responseJson);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    } finally {
      response.close();
    }  
  }

  
  /**
   * Returns the name field of each element of the objects array, in response order. An element
   * without a name throws, and that error is wrapped as a RuntimeException.
   */
  @Override
  public List<String> listObjectNames(String namePrefix) {
    try {
      JSONObject jsonObj = listObjects(namePrefix);
      if (jsonObj != null) {
        // getJSONArray throws if the response has no "objects" key; that error is wrapped below.
        JSONArray objArr = jsonObj.getJSONArray("objects");
        List<String> objNames = new ArrayList<String>(objArr.length());
        for (int i = 0; i < objArr.length(); i++) {
          JSONObject elem = objArr.getJSONObject(i);
          objNames.add(elem.getString("name"));
        }
        return objNames;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    
    return Collections.emptyList();
  }

  
  /**
   * Logs each object entry as one JSON line at info level, using the same listing call, and
   * returns nothing.
   */
  public void printObjects(String namePrefix) {
    try {
      JSONObject jsonObj = listObjects(namePrefix);    
      if (jsonObj != null) {
        JSONArray objArr = jsonObj.getJSONArray("objects");
        for (int i = 0; i < objArr.length(); i++) {
          JSONObject elem = objArr.getJSONObject(i);
          logger.info("{}", elem.toString());
        }
      } else {
        logger.info("{}", "" + jsonObj);
      }
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }


  /**
   * Renames an object within the bucket by POSTing a JSON body with sourceName and newName to
   * actions/renameObject, and expects 200.
   */
  @Override
  public void renameObject(String fromName, String toName) {
    URI uri = UriBuilder.fromPath(this.url).
                             path("actions").
                                  path("renameObject").
                                       build();
    
    final String premsg = "renameObject - fromName=" + fromName + ", toName=" + toName + " - ";

    StringBuilder sb = new StringBuilder();
    sb.append("{");
    // JSONObject.quote adds the quotes and escapes quotes and backslashes, so any name gives valid
    // JSON. For a and b the body is {"sourceName": "a","newName": "b"}, 34 bytes, which is the
    // content-length that sign puts in the signature.
    sb.append("\"sourceName\": ").append(JSONObject.quote(fromName));
    sb.append(",\"newName\": ").append(JSONObject.quote(toName));
    sb.append("}");

    String reqEntity = sb.toString();
    
    for (int i = 0; i <= this.retryLimit; i++) {
      try {
        // The entity is rebuilt and webTargetPost signs again on each attempt, so a retry carries
        // a fresh date and never reuses an old signature.
        Entity<String> entity = Entity.entity(reqEntity, MediaType.APPLICATION_JSON_TYPE);

        Response response = webTargetPost(uri, entity).post(entity);
        try {
          checkResponseStatus(premsg, response, Response.Status.OK);
        } finally {
          response.close();
        }
        
        return;
      } catch (RuntimeException e) {
        String msg = ERROR_ATTEMPT + i + " - " + premsg;
        logger.error("{}", msg, e);
        if (i == this.retryLimit) {
          throw e;
        } else {
          try {
            Thread.sleep(this.retryDelayInMillis);
          } catch (InterruptedException f) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(f);
          }
        }
      }
    }
    throw new RuntimeException(ERROR + premsg);
    
  }
  
  
  /**
   * Returns at once if no client was built. Errors from client.close are logged and not rethrown.
   */
  @Override
  public void close() {
    if (client == null) {
      return;
    }
    try {
      client.close();
    } catch (Throwable t) {
      logger.error("Unable to close client", t);      
    }    
  }

  
}
