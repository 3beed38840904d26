/*
 * Opens an SSH session to an SFTP server with a password or a private key, lists a remote folder's
 * files and subfolders, and downloads one remote file to a local path, renaming it on the server
 * before and after the download if asked. Callers set the connection details and properties, call
 * initializeSSH, then use the listing, test or extract methods, and finally call closeResources,
 * which frees the channel, session and client and deletes the temporary key file. When virus
 * scanning is on for the source type, the download goes through a stage bucket upload, a scan, and
 * a read back from a clean bucket. Remote calls are retried with growing delays, bounded by an
 * attempt count and an elapsed-time budget taken from the properties.
 */
package oracle.apps.bi.extractservice.extract.impl;

import com.oracle.bmc.objectstorage.responses.PutObjectResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import oracle.apps.bi.extractservice.exception.ExtVirusScanException;
import oracle.apps.bi.extractservice.factory.VirusScanHandlerFactory;
import oracle.apps.bi.extractservice.storage.oci.OciObjectStoreSdkClient;
import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.util.VirusScanUtil;
import oracle.apps.bi.extractservice.virusscan.VirusScanHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.loader.KeyPairResourceLoader;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.util.GenericUtils;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.fs.SftpClientDirectoryScanner;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection a fresh instance, which matters because the client, session
 * and SFTP channel are mutable per-instance state.
 */
@Component
@Scope(value = "prototype")
@Getter
@Setter
@NoArgsConstructor
public class SFTPHelper {

  private final Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Must be set before initializeSSH, since getSession reads it without a null check; getSession
   * also writes the temporary key path back into it.
   */
  private SFTPDetails sftpDetails;
  /**
   * client owns session, which owns sftpClient; closeResources frees them in the reverse of that
   * order.
   */
  private SshClient client;
  private ClientSession session;
  private SftpClient sftpClient;
  /**
   * Retry, timeout, bucket and scan settings; the retry getters fall back to defaults when this is
   * null, but extractDataUsingSFTP reads it directly.
   */
  private Properties properties;
  public static final int DEFAULT_REMOTE_PORT = 22;
  /**
   * Returned by getSessionTimeOut when the property is absent; getSession itself takes its timeout
   * from sftpDetails instead.
   */
  private final int DEFAULT_SESSION_TIMEOUT_MS = 10000;
  private String SFTP_EXTRACT_RETRY = "sftp.extract.query.retryLimit";
  private String SFTP_EXTRACT_RETRY_TIMELIMIT = "sftp.extract.query.retryTimeLimitMs";
  private String SFTP_EXTRACT_RETRY_DELAY = "sftp.extract.query.retryDelayMs";
  private String SFTP_EXTRACT_SESSION_TIMEOUT = "sftp.extract.sessionTimeout";
  /**
   * Built in initializeSSH from the properties; when it is null the extract path downloads without
   * scanning.
   */
  private VirusScanHandler virusScanHandler;

  public void initializeSSH() throws IOException {
    // FIPS mode is set before any key is parsed or session opened, so both use the FIPS-restricted
    // security providers.
    SecurityUtils.setFipsMode();
    session = getSession();
    final SftpClientFactory factory = SftpClientFactory.instance();
    // getSession throws rather than returning null on failure, so in practice the channel is
    // created whenever this method returns.
    if (session != null) {
      sftpClient = factory.createSftpClient(session);
    }
    virusScanHandler = VirusScanHandlerFactory.createHandler(properties);
  }

  public ClientSession getSession() {
    try {
      // A new client is built on every call and replaces the field, so calling this twice without
      // closeResources leaves the first client unreferenced.
      client = SshClient.setUpDefaultClient();
      // One NIO worker thread is enough because each helper drives a single session.
      client.setNioWorkers(1);
      AcceptAllServerKeyVerifier verifier = AcceptAllServerKeyVerifier.INSTANCE;
      Collection<KeyPair> keys = null;
      if (!StringUtils.isBlank(sftpDetails.getSshKey())) {
        KeyPairResourceLoader loader = SecurityUtils.getKeyPairResourceParser();
        // The key text is written to a file named by a random UUID and then parsed from disk; the
        // write stores the path in sftpDetails, which the next line reads back.
        writeAndGetSSHKeyPath(sftpDetails.getSshKey(), String.valueOf(UUID.randomUUID()));
        String keyPathValid = sftpDetails.getSshKeyPath();
        // The password provider supplies the passphrase only if the key is encrypted; the null
        // first argument means no session context is given to the loader.
        keys = loader.loadKeyPairs(
            null,
            Paths.get(keyPathValid),
            FilePasswordProvider.of(sftpDetails.getPassPhrase()));
        // An empty result with a blank passphrase is reported as an encrypted key without its
        // passphrase; with a passphrase present, an empty result continues with no key loaded.
        if (keys.isEmpty() && (StringUtils.isBlank(sftpDetails.getPassPhrase()))) {
          throw new RuntimeException("Provided SSH Key is encrypted and passphrase is empty for same. Please update SFTP configuration with correct passphrase.");
        }
        client.setKeyIdentityProvider(KeyIdentityProvider.wrapKeyPairs(keys));
      }

      // The empty resolver stops any local SSH config file from changing the host, port or user
      // given here.
      client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
      client.start();
      // The connect future waits at most the session timeout, read as milliseconds, before
      // failing.
      session = client.connect(sftpDetails.getUsername(), sftpDetails.getRemoteHost(), sftpDetails.getRemotePort())
          .verify(Duration.ofMillis(sftpDetails.getSessionTimeOut())).getSession();
      // Password login wins only when no key is given; a given key always makes keys non-null, and
      // with neither a key nor a password the method fails.
      if (isPasswordBasedAuth()) {
        session.addPasswordIdentity(sftpDetails.getPassword());
      } else if (keys != null) {
        // The client-level provider set above is overridden here, so only the first loaded key
        // pair is offered during authentication.
        session.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        session.addPublicKeyIdentity(GenericUtils.head(keys));
      } else {
        throw new RuntimeException("No authentication specified for SFTP");
      }

      session.setServerKeyVerifier(verifier);
      // Authentication also waits up to the session timeout; a rejection throws and is wrapped
      // below.
      session.auth().verify(sftpDetails.getSessionTimeOut());
      logger.info("Successfully connected to channelSftp");

    } catch (Exception e){
      // Every failure becomes a RuntimeException, and the client started above stays in its field
      // for closeResources to free.
      logger.error("Error connecting to channelSftp", e);
      throw new RuntimeException(e);
    }
    return session;
  }

  /**
   * Cleanup errors on the key file are only logged, so closing never fails the caller.
   */
  public void closeResources() {
    ExtractUtil.free(sftpClient);
    ExtractUtil.free(session);
    ExtractUtil.free(client);
    if(sftpDetails != null){
      try {
        cleanupSSHFile(sftpDetails.getSshKeyPath());
      } catch (Exception e) {
        logger.error("Error cleanupSSHFile",e);
      }
    }
  }

  /**
   * Maps each file name to its full path. The loop makes up to retryLimit + 1 attempts and waits
   * delay × (attempt + 1) between them: with a 15000 ms delay it waits 15000 ms after attempt 0
   * and 30000 ms after attempt 1.
   */
  public Map<String,String> listAllFileNames(String remoteHostDir) throws IOException {
    long time = System.currentTimeMillis();
    Map<String, String> files = new HashMap<>();
    for (int i = 0; i <= getRetryLimit(properties); i++) {
      try {
        // The "*" pattern matches every entry, and the scanner also walks subfolders.
        SftpClientDirectoryScanner ds = new SftpClientDirectoryScanner(remoteHostDir, "*");
        Collection<SftpClientDirectoryScanner.ScanDirEntry> matches = ds.scan(sftpClient);
        if (matches != null && !matches.isEmpty()) {
          // Names without a dot are left out as well, so "README" is skipped while "data.csv" is
          // kept.
          matches.forEach(file-> {
            // The scan walks subfolders too: only the folder's own entries are taken.
            if (file.getFilename().contains(".") && !file.getRelativePath().contains("/")) {
              files.put(file.getFilename(), file.getFullPath());
              logger.info("On Remote SFTP server, size of {}, is {} bytes.", file.getFilename(), file.getAttributes().getSize());
              logger.info("On Remote SFTP server, {} was modified on {} and it's file permission is {}.",
                      file.getFilename(), file.getAttributes().getModifyTime(), file.getAttributes().getPermissions());
            }
          });
        }
        // Success ends the retries, including when the folder is empty and an empty map is
        // returned.
        break;
      } catch (Exception e) {
        logger.error("Unable to getFileName - attempt=" + i + " - {}", "Folder Not Found", e);
        if (i == getRetryLimit(properties) ||
            (System.currentTimeMillis() - time > getRetryLimitInMillis(properties))) {
          // Only the last failure reaches the caller; earlier ones are logged. It ends either on
          // the final attempt or once the elapsed time passes the time budget.
          throw e;
        }
        try {
          // After an interrupt the flag is restored and the original listing error is thrown, not
          // the interrupt.
          TimeUnit.MILLISECONDS.sleep(getRetryDelayInMillis(properties) * (i + 1));
        } catch (InterruptedException ex) {
          logger.error("Error waiting while retry");
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
    return files;
  }

  /**
   * Returns the names of the folder's immediate subfolders, using the same retry and delay scheme
   * as listAllFileNames.
   */
  public Set<String> listAllDirectories(String remoteHostDir) throws IOException {
    Set<String> fileList = new HashSet<>();
    long time = System.currentTimeMillis();
    for (int i = 0; i <= getRetryLimit(properties); i++) {
      try {
        SftpClientDirectoryScanner ds = new SftpClientDirectoryScanner(remoteHostDir, "*");
        Collection<SftpClientDirectoryScanner.ScanDirEntry> matches = ds.scan(sftpClient);
        if (matches != null && !matches.isEmpty()) {
          for (SftpClientDirectoryScanner.ScanDirEntry name : matches) {
            // Excluding names with a dot drops the "." and ".." entries, and also any folder whose
            // name contains a dot, such as "v1.2".
            if (name.getAttributes().isDirectory() && !name.getFilename().contains(".") && !name.getFilename().contains("..")
                && !name.getRelativePath().contains("/")) {
              fileList.add(name.getFilename());
            }
          }
        }
        break;
      } catch (Exception e) {
        logger.error("Unable to listAllDirectories - attempt=" + i + " - {} " , "Unable to get DataStore names", e);
        if (i == getRetryLimit(properties) ||
            (System.currentTimeMillis() - time > getRetryLimitInMillis(properties))) {
          throw e;
        }
        try {
          TimeUnit.MILLISECONDS.sleep(getRetryDelayInMillis(properties) * (i + 1));
        } catch (InterruptedException ex) {
          logger.error("Error waiting while retry");
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    } return fileList;
  }

  /**
   * A null path means no key file was written; the result of delete is not checked.
   */
  private void cleanupSSHFile(String sshKeyFilePath){
    if(sshKeyFilePath == null){
      return;
    }
    File sshFile = new File(sshKeyFilePath);
    if(sshFile.exists()){
      sshFile.delete();
    }
  }

  public void setSftpDetails(SFTPDetails sftpDetails) {
    this.sftpDetails = sftpDetails;
  }

  /**
   * Opens the connection and checks that the configured remote folder exists and is a folder; a
   * missing path makes stat throw, which is wrapped. The connection stays open, so the caller
   * still has to call closeResources.
   */
  public void testConnection() {
    try{
      initializeSSH();
      if (session != null && sftpClient != null) {
        // canonicalPath lets the server resolve a relative folder name, usually against the login
        // user's home folder.
        String remoteDir = sftpClient.canonicalPath(sftpDetails.getRemoteHostDir());
        SftpClient.Attributes attrs = sftpClient.stat(remoteDir);
        if (!attrs.isDirectory()) throw new RuntimeException("SFTP remote directory doesn't exist");
      }

    }
    catch(Exception e){
      logger.error("Error connecting to remote host", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Needs initializeSSH first. It checks that the source exists, optionally renames it, copies it
   * locally with retries, and renames it again only after a successful copy.
   */
  public void extractDataUsingSFTP() throws IOException {
    logger.info("extractDataUsingSFTP params remote host {} remote port {} local file {} fileToExtract {} fileNameBeforeDownload {} fileNameAfterDownload {}",
                sftpDetails.getRemoteHost(), sftpDetails.getRemotePort(), sftpDetails.getLocalFile(), sftpDetails.getFileToExtract(),
                sftpDetails.getFileNameBeforeDownload(), sftpDetails.getFileNameAfterDownload());
    try {
        // stat works as an existence check; a missing file raises an SftpException that the outer
        // handler logs as not found.
        sftpClient.stat(sftpDetails.getFileToExtract());
        // The file is renamed only when the pre-download name differs; otherwise that name is set
        // to the source path, so the read below always uses fileNameBeforeDownload.
        if (sftpDetails.getFileNameBeforeDownload() != null && !sftpDetails.getFileNameBeforeDownload().equals(sftpDetails.getFileToExtract())) {
            renameFile(sftpDetails.getFileToExtract(), sftpDetails.getFileNameBeforeDownload());
        } else {
            sftpDetails.setFileNameBeforeDownload(sftpDetails.getFileToExtract());
        }
        String fileNameBeforeDownload = sftpDetails.getFileNameBeforeDownload();
        long time = System.currentTimeMillis();
        int retryLimit = getRetryLimit(properties);
        long downloadToLocalTime;
        long startUploadToStageTime;
        long endUploadToStageTime;
        String finalFileName;
        String fileName;
        String fileNameWithRequestId;
        final String stageBucketName = ExtractUtil.getStageBucketName(properties);
        final String cleanBucketName = ExtractUtil.getCleanBucketName(properties);
        // The key is built from the lower-cased source type; for example, type "SFTP" gives
        // "sftp.extract.virus_scan.enable", and a missing key means scanning is off.
        String vsEnableKey =
                MessageFormat.format("{0}.extract.virus_scan.enable",
                        properties.getProperty(ExtractUtil.keySourceType()).toLowerCase());
        boolean isVSEnable =
                Boolean.parseBoolean(properties.getProperty(vsEnableKey, "false"));

        // Each attempt opens a new remote stream, and try-with-resources closes it whether the
        // attempt succeeds or fails.
        for (int i = 0; i <= retryLimit; i++) {
            long startReadFileFromSFTPServerTime = System.currentTimeMillis();
            try (InputStream fileServer = sftpClient.read(fileNameBeforeDownload)) {

                /*
                    When VS is enabled -
                        - Object is uploaded to stage bucket a/c to request_id
                        object is parsed through VS API
                        - if VS is CLEAN, Object is read from clean bucket
                        - else error thrown, process terminated
                    When VS is Disabled, object is read directly from source
                */

                if ( isVSEnable && this.virusScanHandler != null ) {
                    // check for staging / virus scan bucket if vs is enabled
                    if (StringUtils.isBlank(stageBucketName) || StringUtils.isBlank(cleanBucketName)) {
                        // Both buckets are required, because the file is written to the stage
                        // bucket and read back from the clean bucket.
                        String msg = "For Virus Scanning, Stage Bucket is: " +
                                stageBucketName + " and Clean Bucket is: " + cleanBucketName + ", hence skipping the Extraction";
                        logger.error(msg);
                        throw new ExtVirusScanException(msg);
                    }

                    logger.info("Starting virus scan of file {}, before downloading to local.", sftpDetails.getFileNameBeforeDownload());
                    assert fileNameBeforeDownload != null;
                    // Only the last path segment is kept, e.g. "/in/data/a.csv" gives "a.csv".
                    fileName = Paths.get(fileNameBeforeDownload).getFileName().toString();
                    // With request id "42" this gives "42-a.csv", and the object name becomes
                    // "EXTRACT_SERVICE/42-a.csv", the same name later read from the clean bucket.
                    fileNameWithRequestId = properties.getProperty(ExtractUtil.keyRequestId()) + "-" + fileName;
                    finalFileName = "EXTRACT_SERVICE" + "/" + fileNameWithRequestId;
                    startUploadToStageTime = System.currentTimeMillis();
                    // The SFTP stream goes straight to the stage bucket; the length comes from a
                    // separate stat call, whose failure counts as a retryable error.
                    PutObjectResponse putObjResponse = VirusScanUtil.uploadFileToStageBucket(stageBucketName, fileServer, finalFileName,
                            getFileSize(fileNameBeforeDownload));
                    endUploadToStageTime = System.currentTimeMillis();
                    logger.info("Upload file {} to Stage Bucket {}, it took {} ms.", fileName, stageBucketName,
                            endUploadToStageTime - startUploadToStageTime);

                    // The MD5 reported by the upload is passed to the scanner, or null when there
                    // is no response.
                    String checksum = putObjResponse != null ? putObjResponse.getOpcContentMd5() : null;
                    String scanResponse = virusScanHandler.scanDataFile(checksum, properties, fileNameWithRequestId);

                    assert scanResponse != null;
                    logger.info("scanResponse of file {} is: {}", fileName, scanResponse);

                    // Any status other than CLEAN, in any letter case, stops the extraction.
                    if (!scanResponse.equalsIgnoreCase("CLEAN")) {
                        String msg = "Scan status of file " +
                                fileName + " is " + scanResponse + " hence skipping the Extraction";
                        logger.error(msg);
                        throw new ExtVirusScanException(msg);
                    }

                    // Both the store client and its stream are closed by this try block before the
                    // next step.
                    try (OciObjectStoreSdkClient client = VirusScanUtil.createOciObjectStoreSdkClient(cleanBucketName);
                            InputStream sftpFileStream = client.getInputStream(finalFileName)) {

                        logger.info("Downloading sftp file {}, to local compute after virus scanning.",
                                sftpDetails.getFileNameBeforeDownload());
                        // REPLACE_EXISTING lets a retry overwrite a partial local file left by an
                        // earlier attempt.
                        Files.copy(sftpFileStream, Paths.get(sftpDetails.getLocalFile()),
                                StandardCopyOption.REPLACE_EXISTING);
                    }

                    logger.info("File name {} is clean", fileNameBeforeDownload);
                } else {
                    logger.info("Downloading sftp file {}, to local compute.", sftpDetails.getFileNameBeforeDownload());
                    Files.copy(fileServer, Paths.get(sftpDetails.getLocalFile()), StandardCopyOption.REPLACE_EXISTING);
                }
                downloadToLocalTime = System.currentTimeMillis();
                logger.info("Total time taken to download file {} from SFTP server to local is {} ms",
                            sftpDetails.getFileNameBeforeDownload(), (downloadToLocalTime - startReadFileFromSFTPServerTime));
                break;
            } catch (ExtVirusScanException e) {
                // Scan failures are caught before the generic handler, so they are never retried.
                throw new ExtVirusScanException(e);
            } catch (Exception e) {
                // Other failures are retried; an SftpException thrown on the final attempt also
                // reaches the outer handler below.
                logger.error("Unable to downloadFile - attempt=" + i + " - ", e);
                if (i == getRetryLimit(properties) ||
                        (System.currentTimeMillis() - time > getRetryLimitInMillis(properties))) {
                    throw e;
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(getRetryDelayInMillis(properties) * (i + 1));
                } catch (InterruptedException ex) {
                    logger.error("Error waiting while retry");
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    } catch (SftpException sftpe) {
        // A missing file is logged separately from other SFTP errors, but both are rethrown.
        if (sftpe.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
            logger.error("File not found", sftpe);
        } else {
            logger.error("SFTP Exception in extractDataUsingSFTP", sftpe);
        }
        throw sftpe;
    }
    // Reached only after a successful copy, because every failure above throws; an error from this
    // rename is only logged.
    if (sftpDetails.getFileNameAfterDownload() != null) {
        renameFile(sftpDetails.getFileNameBeforeDownload(), sftpDetails.getFileNameAfterDownload());
    }
}

  /**
   * Unlike the other retry loops, running out of attempts or being interrupted only logs and
   * returns, so a failed rename never reaches the caller.
   */
  private void renameFile(String remoteFileName, String newFileName) {
    long time = System.currentTimeMillis();
    // Only the last path segment of each name is logged.
    logger.info("Renaming file {} to {}", remoteFileName.substring(remoteFileName.lastIndexOf("/") + 1),
                newFileName.substring(newFileName.lastIndexOf("/") + 1));
    for (int i = 0; i <= getRetryLimit(properties); i++) {
      try {
        if (newFileName != null) {
            sftpClient.rename(remoteFileName, newFileName);
        }
        break;
      } catch (Exception e) {
        logger.error("Unable to rename file - attempt=" + i + " - ", e);
        if (i == getRetryLimit(properties) || (System.currentTimeMillis() - time > getRetryLimitInMillis(properties))) {
          logger.error("Error during renaming file - Max number of attempts reached");
          break;
        }
        try {
          TimeUnit.MILLISECONDS.sleep(getRetryDelayInMillis(properties) * (i + 1));
        } catch (InterruptedException ex) {
          logger.error("Error waiting while retry during renaming file");
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
  }

  /**
   * Password based auth is only used if ssh key isn't provided
   */
  private boolean isPasswordBasedAuth() {
    // When both are blank this returns false, so getSession uses a loaded key or fails with no
    // authentication.
    return !StringUtils.isBlank(sftpDetails.getPassword()) && StringUtils.isBlank(sftpDetails.getSshKey());
  }

  public void setProperties(Properties props) {
    this.properties = props;
  }

  /**
   * @return the session timeout from config file
   */
  public int getSessionTimeOut(Properties props) {
    // A value that is not a number throws NumberFormatException rather than falling back to the
    // default.
    if(props != null && props.getProperty(SFTP_EXTRACT_SESSION_TIMEOUT) != null){
      return Integer.parseInt(props.getProperty(SFTP_EXTRACT_SESSION_TIMEOUT));
    }
    return DEFAULT_SESSION_TIMEOUT_MS;
  }

  /**
   * @return the retry from config file
   */
  public int getRetryLimit(Properties props) {
    // The count of retries after the first attempt: 0 gives one attempt, 3 gives four.
    if(props != null && props.getProperty(SFTP_EXTRACT_RETRY) != null){
      return Integer.parseInt(props.getProperty(SFTP_EXTRACT_RETRY));
    }
    return ExtractUtil.RETRY_LIMIT;
  }

  /**
   * @return getRetryDelayInMillis from config file
   */
  public long getRetryDelayInMillis(Properties props) {
    // This base delay is multiplied by the attempt number plus one before each retry.
    if(props != null && props.getProperty(SFTP_EXTRACT_RETRY_DELAY) != null){
      return Long.parseLong(props.getProperty(SFTP_EXTRACT_RETRY_DELAY));
    }
    return ExtractUtil.RETRY_DELAY_IN_MILLIS; //15 sec
  }

  /**
   * @return getRetryLimitInMillis from config file
   */
  public long getRetryLimitInMillis(Properties props) {
    // The budget is measured from the start of the operation but checked only after a failure, so
    // a single slow attempt can run past it.
    if(props != null && props.getProperty(SFTP_EXTRACT_RETRY_TIMELIMIT) != null){
      return Long.parseLong(props.getProperty(SFTP_EXTRACT_RETRY_TIMELIMIT));
    }
    return ExtractUtil.RETRY_LIMIT_IN_MILLIS; // 3 min
  }

  /**
   * The folder is created if it is missing, and the path is stored in sftpDetails only after the
   * key is written; write errors become a RuntimeException.
   */
  public void writeAndGetSSHKeyPath(String sshKey, String randomId) {
    String tempFileDir = ExtractUtil.getExtractDir(properties);
    File sftpDir = new File(tempFileDir);
    if (!sftpDir.exists()) {
      sftpDir.mkdirs();
    }
    // The random name stops helpers running at the same time from overwriting each other's key
    // files.
    String sshFilePath = tempFileDir + "/" + randomId;
    File sshFile = new File(sshFilePath);
    try (FileWriter fileWriter = new FileWriter(sshFile);
         PrintWriter printWriter = new PrintWriter(fileWriter)) {
      printWriter.print(sshKey);
      sftpDetails.setSshKeyPath(sshFilePath);
    } catch (IOException e) {
      logger.error("Error writing ssh key for SFTP connection ", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Costs one extra stat round trip, and failures are rethrown unchecked so the extract loop
   * treats them as retryable.
   */
  protected long getFileSize(String remoteFilePath) {
    try {
      SftpClient.Attributes fileDetails = sftpClient.stat(remoteFilePath);
      return fileDetails.getSize();
    } catch (Exception e) {
      logger.error("Error in determining file size for remote file - {}", remoteFilePath, e);
      throw new RuntimeException(e);
    }
  }
}
