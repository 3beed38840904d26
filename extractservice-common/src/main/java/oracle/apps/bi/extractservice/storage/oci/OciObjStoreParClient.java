/*
 * Talks to an object store over HTTP through one Jersey client whose requests are rooted at
 * parUrl: it probes connectivity, uploads files with an MD5 check, downloads files and lists
 * objects. The constructor builds the client once, optionally through an HTTP proxy read from
 * props, and every request goes through webTarget, which adds an x-date header. Uploads and
 * downloads retry on RuntimeException and sleep between attempts. All status checks go through
 * checkResponseStatus, which throws on any unexpected code. The shared client is released by
 * close.
 */
package oracle.apps.bi.extractservice.storage.oci;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.util.HashUtil;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciObjStoreParClient implements AutoCloseable {

    private static final String X_DATE = "x-date";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * A 60 s connect timeout and a 300 s read timeout, which init sets on the client so every
     * request inherits them.
     */
    private final int connTimeoutInMillis = 60000;
    private final int readTimeoutInMillis = 300000;
    /**
     * Default retry settings; the upload path can override them from props through the getters
     * further down, while downloadFile always uses these fields.
     */
    private final int retryLimit = ExtractUtil.RETRY_LIMIT;
	private final long retryDelayInMillis = ExtractUtil.RETRY_DELAY_IN_MILLIS;
	private final long retryLimitInMillis = ExtractUtil.RETRY_LIMIT_IN_MILLIS;

	private static final String ERROR_ATTEMPT = "Error attempt=";
	private static final String ERROR = "Error ";

	private String parUrl;
	/**
	 * Read by init for the proxy host and port and by the retry getters; a null map makes init
	 * fail with "Unable to init client".
	 */
	Map<String, String> props;
	
    private Client client;

    /**
     * The client is built eagerly here, so a bad proxy setting fails at construction rather than
     * on the first request.
     */
    public OciObjStoreParClient(String parUrl, Map<String,String> props) {
        this.parUrl = parUrl;
        this.props = props;
        this.init();
    }

    // Jersey
    private void init() {
        try {
        	String proxyHost = props.get("ossProxyHost");
        	// A proxy is used only when ossProxyHost is present; ossProxyPort must then parse as
        	// an int, otherwise the NumberFormatException is wrapped by the catch below.
        	if (proxyHost != null) {
        		int proxyPort = Integer.parseInt(props.get("ossProxyPort"));
		        Proxy proxy= new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		        logger.info("OciObjStoreParClient - init() - Proxy used");
		        ClientConfig clientConfig = new ClientConfig();
		        // The connection factory opens each HttpURLConnection through the proxy, so all
		        // traffic from this client is routed through it.
		        clientConfig.connectorProvider(new HttpUrlConnectorProvider().connectionFactory(
		        		url -> (HttpURLConnection) url.openConnection(proxy)));
		        client = ClientBuilder.newClient(clientConfig);
        	} else {
        		client = ClientBuilder.newClient();
        	}
            client.property(ClientProperties.CONNECT_TIMEOUT, connTimeoutInMillis);
            client.property(ClientProperties.READ_TIMEOUT,    readTimeoutInMillis);
        } catch (Exception e) {
            throw new RuntimeException("Unable to init client", e);
        }
    }

    /**
     * Throws when the status differs from the expected one, and the message includes the headers
     * and the body read as a String. For example, an expected 200 and an actual 404 give
     * "[StatusCode=404,Status=Not Found]; but expected [StatusCode=200,Status=OK]". On a match it
     * only logs the headers at info level.
     */
    void checkResponseStatus(String premsg, Response response, Response.Status status) {
        if (response.getStatus() != status.getStatusCode()) {
            StringBuilder sb = new StringBuilder();
            sb.append(premsg);
            sb.append("Response returned [StatusCode=").append(response.getStatus()).append(",Status=").append(Response.Status.fromStatusCode(response.getStatus()))
            .append("]; but expected [StatusCode=").append(status.getStatusCode()).append(",Status=").append(status)
            .append("]; Headers=").append(response.getHeaders()).append("; Entity=").append(response.readEntity(String.class));
            throw new RuntimeException(sb.toString());
        } else if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(premsg);
            sb.append("Headers=").append(response.getHeaders());
            logger.info(sb.toString());
        }
    }

    String newDateFormatted() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; GMT
        // and Locale.US keep the day and month names and the zone fixed.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date());
    }

    Invocation.Builder webTarget(URI uri) {
        String date = newDateFormatted();
        return client
            .target(uri)
            .request()
            .header(X_DATE, date);
    }

    public void checkConnection() {
        Response response = null;
        // Puts a small fixed body as testconn.txt under parUrl and expects 200; any failure is
        // rethrown as a RuntimeException, and the response is closed in finally.
        try (ByteArrayInputStream bin = new ByteArrayInputStream("TEST CONNECTION".getBytes(StandardCharsets.UTF_8))) {
            String premsg = "checkConnection - ";

            String fileName = "testconn.txt";
            URI uri = UriBuilder.fromPath(parUrl).path(fileName).build();
            response = webTarget(uri).put(Entity.entity(bin, MediaType.APPLICATION_OCTET_STREAM_TYPE));
            checkResponseStatus(premsg, response, Response.Status.OK);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns only the Base64 MD5 of the uploaded file.
     */
    public String uploadFileGetManifestMd5Base64(File file, String fileName) throws Exception {
    	return uploadFileInternal(file, fileName, false);
	}

	/**
	 * Returns "fileName;md5Hex", for example "a.csv;9e10...".
	 */
	public String uploadFileGetManifestContent(File file, String fileName) throws Exception {
		return uploadFileInternal(file, fileName, true);
	}

	private String uploadFileInternal(File file, String fileName, boolean trueMfContentFalseMd5)
			throws Exception {
		String filePath = file.getPath();
		String uploadFileName = fileName;
		// A name that starts with "/" gets a second leading slash, so "/a.csv" becomes "//a.csv"
		// before it is appended to the parUrl path.
		if (fileName.startsWith("/"))
			uploadFileName = "/" + fileName;
		URI uri = UriBuilder.fromPath(parUrl).path(uploadFileName).build();
		// The start time for the elapsed-time budget checked before each retry.
		long time = System.currentTimeMillis();
		// Runs getRetryLimit()+1 attempts; a limit of 3 gives attempts 0 through 3.
		for (int i = 0; i <= getRetryLimit(); i++) {
			// The MD5 is recomputed from the file on each attempt and sent as Content-MD5 so the
			// server can verify the body.
			byte[] md5Digest = HashUtil.getMD5ChecksumDigest(filePath);
			String md5Hex = HashUtil.getHexFromByteChecksum(md5Digest);
			String md5Base64 = Base64.getEncoder().encodeToString(md5Digest);
			// A fresh stream is opened for each attempt because the previous attempt consumed its
			// stream.
			try (InputStream instream = new BufferedInputStream(new FileInputStream(file))) {
				try (Response response = webTarget(uri).header("Content-MD5", md5Base64)
						.put(Entity.entity(instream, MediaType.APPLICATION_OCTET_STREAM_TYPE))) {
					String premsg = "putFile - " + fileName + " - ";
					checkResponseStatus(premsg, response, Response.Status.OK);
				}
				if (trueMfContentFalseMd5)
					return fileName + ";" + md5Hex;
				return md5Base64;
			} catch (RuntimeException e) {
				String msg = "Unable to uploadFileGetManifestContent - attempt=" + i + ", file=" + file.getName()
						+ ", md5Hex=" + md5Hex + ", md5Base64=" + md5Base64;
				logger.error(msg, e);
				// Retries only if this was not the last attempt and the time so far is within the
				// budget. The sleep grows linearly: with a 1000 ms delay the waits are 1 s, 2 s, 3
				// s. Otherwise the last exception is rethrown.
				if (i != this.getRetryLimit() && System.currentTimeMillis() - time <= this.getRetryLimitInMillis()) {
					try {
						// The delay time is proportional to the number of retries
						Thread.sleep(this.getRetryDelayInMillis() * (i + 1));
					} catch (InterruptedException f) {
						// Restores the interrupt flag before aborting, so callers can still see
						// the interruption.
						Thread.currentThread().interrupt();
						throw new RuntimeException(f);
					}
				} else {
					throw e;
				}
			}
		}
		// Reached only when the loop runs no attempts, that is, when the retry limit is negative.
		throw new RuntimeException("Unable to uploadFileGetManifestContent - " + file.getName());
	}

    public void downloadFile(File file) {
        downloadFile(file, file.getName());
    }

    /**
     * Retries with a fixed delay and uses the retryLimit field, ignoring any props override.
     */
    public void downloadFile(File file, String fileName) { 
    	String premsg = "getFile - " + fileName + " - ";
        URI uri = UriBuilder.fromPath(parUrl).path(fileName).build();
        for (int i = 0 ; i <= this.retryLimit; i++) {
	        try (Response response = webTarget(uri).get()) {
	            InputStream instream = null;
	            try {
	                checkResponseStatus(premsg, response, Response.Status.OK);
	                instream = response.readEntity(InputStream.class);
	                // Streams the body to file; the finally releases the entity stream before
	                // try-with-resources closes the response.
	                OciObjStoreUtil.writeFile(file, instream);
	            } catch (Exception e) {
	                throw new RuntimeException(e.getMessage(), e);
	            } finally {
	                OciObjStoreUtil.free(instream);
	            }
	            return;
	        } catch (RuntimeException e) {
		        String msg = ERROR_ATTEMPT + i + " - " + premsg;
		        logger.error("{}", msg, e);
		        if (i == this.retryLimit) {
		        	throw e;
		        }
		        try {
		            Thread.sleep(this.retryDelayInMillis);
		        } catch (InterruptedException f) {
		        	Thread.currentThread().interrupt();
		        	throw new RuntimeException(f);
		        }
	        }
	    }
		// Reached only when retryLimit is negative and the loop never runs.
		throw new RuntimeException(ERROR + premsg);
    }

    public JSONObject listObjects(String namePrefix) {
        // Asks the store for name, size, creation time, modification time and MD5 of each object;
        // a null prefix lists everything under parUrl.
        UriBuilder builder = UriBuilder.fromPath(parUrl).queryParam("fields", "name,size,timeCreated,timeModified,md5");
        if (namePrefix != null) {
            builder.queryParam("prefix", namePrefix);
        }
        URI uri = builder.build();
        Response response = webTarget(uri).get();
        try {
            String premsg = "listObjects - "+uri.toString()+" - ";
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
     * Collects the "name" of each element in the "objects" array; a missing key or a field of the
     * wrong type raises a JSON exception that is wrapped as a RuntimeException.
     */
    public List<String> listObjectNames(String namePrefix) {
        try {
            JSONObject jsonObj = listObjects(namePrefix);
            if (jsonObj != null) {
                JSONArray objArr = jsonObj.getJSONArray("objects");
                List<String> objNames = new ArrayList<>(objArr.length());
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

    Invocation.Builder webTargetPost(URI uri, Entity<String> entity) {
        String date = newDateFormatted();
        
        String shaOfBody = OciObjStoreUtil.sha256(entity.getEntity());
        String path = uri.getRawPath();
        // When a query is present, path becomes the scheme-specific part from the raw path onward,
        // so the query is kept, for example "//h/p/o?x=1" gives "/p/o?x=1".
        if (uri.getRawQuery() != null) {
            String schemaSpecificPart = uri.getRawSchemeSpecificPart();
            path = schemaSpecificPart.substring(schemaSpecificPart.indexOf(path));
        }
        
        return client.target(uri)
            .request()
            .header(X_DATE, date);
    }

	/**
	 * A value in props overrides the default; a non-numeric value throws NumberFormatException to
	 * the upload caller.
	 */
	private int getRetryLimit() {
		if (props != null && props.get(ExtractUtil.keyOciUploadRetryLimit()) != null) {
			return Integer.parseInt(props.get(ExtractUtil.keyOciUploadRetryLimit()));
		}
		return this.retryLimit;
	}

	private long getRetryDelayInMillis() {
		if (props != null && props.get(ExtractUtil.keyOciUploadRetryDelayInMillis()) != null) {
			return Long.parseLong(props.get(ExtractUtil.keyOciUploadRetryDelayInMillis()));
		}
		return this.retryDelayInMillis;
	}

	private long getRetryLimitInMillis() {
		if (props != null && props.get(ExtractUtil.keyOciUploadRetryLimitInMillis()) != null) {
			return Long.parseLong(props.get(ExtractUtil.keyOciUploadRetryLimitInMillis()));
		}
		return this.retryLimitInMillis;
	}

	/**
	 * Closes the shared client, which ends its use for every method of this instance.
	 */
	@Override
	public void close() throws Exception {
		this.client.close();
	}

}
