/*
 * Static helpers for an object storage client: configuration key names and defaults, stream and
 * file copying, loading RSA keys, certificates and fingerprints from files, and bulk upload,
 * download, manifest-driven download and delete. Each bulk method builds its own fixed thread pool
 * sized by the CONCURRENT_THREADS system property and submits one Callable per file or object
 * through an ExecutorCompletionService. It then waits for every task, cancels any leftovers and
 * shuts the pool down with shutdownExecService. Key generation and PEM export run openssl as child
 * processes inside a timestamped working directory, read the files produced, and remove the
 * directory with cleanDir.
 */
package oracle.apps.bi.extractservice.storage.oci;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.apps.bi.extractservice.storage.util.HelperUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OciObjStoreUtil
{
  private static final Logger logger = LoggerFactory.getLogger(OciObjStoreUtil.class);

  /**
   * Configuration key names exposed through the key*() accessors below; nothing else in the class
   * reads them.
   */
  private static final String OCI_OBJSTORE_HOST = "OCI_OBJSTORE_HOST";
  private static final String OCI_OBJSTORE_NAMESPACE = "OCI_OBJSTORE_NAMESPACE";
  private static final String OCI_OBJSTORE_BUCKET = "OCI_OBJSTORE_BUCKET";
  private static final String OCI_OBJSTORE_TENANCY_OCID = "OCI_OBJSTORE_TENANCY_OCID";
  private static final String OCI_OBJSTORE_USER_OCID = "OCI_OBJSTORE_USER_OCID";
  private static final String OCI_OBJSTORE_FINGERPRINT = "OCI_OBJSTORE_FINGERPRINT";

  /**
   * Public property names and the two OSS_AUTH values; none of them are read in this class.
   */
  public static final String OSS_URL = "oss.url";
  public static final String OSS_TENANT_OCID = "oss.tenant.ocid";
  public static final String OSS_USER_OCID = "oss.user.ocid";
  public static final String OSS_USER_FINGERPRINT = "oss.user.fingerprint";
  public static final String OSS_KEY = "oss.key";
  public static final String OSS_AUTH = "oss.auth";
  public static final String OSS_AUTH_USER_KEY = "USER_KEY";
  public static final String OSS_AUTH_TOKEN = "TOKEN";

  private static final String OCI_OBJSTORE_UPLOAD_DIR_PATH = "OCI_OBJSTORE_UPLOAD_DIR_PATH";
  private static final String OCI_OBJSTORE_DOWNLOAD_DIR_PATH = "OCI_OBJSTORE_DOWNLOAD_DIR_PATH";

  private static final String OCI_OBJSTORE_KEYSTORE_NAME = "OCI_OBJSTORE_KEYSTORE_NAME";
  /**
   * Fallback names returned by defaultAppStirpName, defaultKeyStoreName and defaultKeyAliasName.
   */
  private static final String DEFAULT_OCI_OBJSTORE_APP_STRIPE_NAME = "oracle.apps.bi.security";
  private static final String DEFAULT_OCI_OBJSTORE_KEYSTORE_NAME = "biociapikeystore";
  private static final String DEFAULT_OCI_OBJSTORE_KEY_ALIAS_NAME = "biociapikey";

  /**
   * These must run in this order in one working directory, because each command reads a file an
   * earlier one wrote. pvt.pem becomes PKCS#8 DER pvt.der, pvt.der yields the public key pub.der,
   * pub.der is MD5-hashed into fingerprint.out, and pvt.der signs the self-signed cert.der.
   */
  private static final String[] ociApiKeyGenerateCmds = {
      "openssl genrsa -out pvt.pem 2048",
      "openssl pkcs8 -topk8 -inform PEM -outform DER -in pvt.pem -out pvt.der -nocrypt",
      "openssl rsa -pubout -outform DER -inform DER -in pvt.der -out pub.der",
      "openssl md5 -c -out fingerprint.out pub.der",
      "openssl req -x509 -key pvt.der -keyform DER -outform DER -batch -nodes -new -out cert.der",
  };

  /**
   * Converts the DER pub.der written by exportPEMPublicKey into PEM text in pub.pem.
   */
  private static final String EXPORT_PEM_PUBKEY_CMD = "openssl rsa -pubin -inform der -in pub.der -out pub.pem";

  private static final String OCI_OBJSTORE_PAR_URL = "OCI_OBJSTORE_PAR_URL";

  private static final String UTF_8 = "UTF-8";
  /**
   * System property giving the pool size for the bulk methods, defaulting to 5. A non-numeric
   * value makes Integer.parseInt throw before any pool exists.
   */
  private static final String CONCURRENT_THREADS = "CONCURRENT_THREADS";

  /**
   * Only static members; the private constructor prevents instances.
   */
  private OciObjStoreUtil() {
  }

  public static String keyHost() {
    return OCI_OBJSTORE_HOST;
  }

  public static String keyNamespace() {
    return OCI_OBJSTORE_NAMESPACE;
  }

  public static String keyBucket() {
    return OCI_OBJSTORE_BUCKET;
  }

  public static String keyTenancyOcid() {
    return OCI_OBJSTORE_TENANCY_OCID;
  }

  public static String keyUserOcid() {
    return OCI_OBJSTORE_USER_OCID;
  }

  public static String keyFingerprint() {
    return OCI_OBJSTORE_FINGERPRINT;
  }
  public static String keyUploadDirPath() {
    return OCI_OBJSTORE_UPLOAD_DIR_PATH;
  }

  public static String keyDownloadDirPath() {
    return OCI_OBJSTORE_DOWNLOAD_DIR_PATH;
  }

  public static String keyKeyStoreName() {
    return OCI_OBJSTORE_KEYSTORE_NAME;
  }

  public static String defaultAppStirpName() {
    return DEFAULT_OCI_OBJSTORE_APP_STRIPE_NAME;
  }

  public static String defaultKeyStoreName() {
    return DEFAULT_OCI_OBJSTORE_KEYSTORE_NAME;
  }

  public static String defaultKeyAliasName() {
    return DEFAULT_OCI_OBJSTORE_KEY_ALIAS_NAME;
  }

  /**
   * Null-safe close that logs and swallows any exception, so cleanup in finally blocks does not
   * replace the error already in flight.
   */
  public static void free(Closeable closeable) {
    if (closeable == null) {
      return;
    }

    try {
      closeable.close();
    } catch (Exception e) {
      logger.error("{}", "Unable to close", e);
    }
  }

  /**
   * Copies in 32 KB chunks until read returns -1, then flushes dest, but closes neither stream;
   * callers own both. An empty source only flushes.
   */
  public static void copy(final InputStream src, final OutputStream dest) throws IOException {
    byte[] buffer = new byte[32768];
    for (int bytesRead = -1; (bytesRead = src.read(buffer)) != -1; ) {
      dest.write(buffer, 0, bytesRead);
    }
    dest.flush();
  }

  /**
   * Overwrites destFile with the stream's contents. The output is closed by try-with-resources and
   * the input by free, whether or not the copy fails, so the caller gives up instream.
   */
  public static void writeFile(File destFile, InputStream instream) throws Exception {
    try (FileOutputStream fout = new FileOutputStream(destFile)) {
      copy(instream, fout);
    } finally {
      free(instream);
    }
  }

  /**
   * Loads the whole file into memory; 32768 is only the initial capacity and the buffer grows as
   * needed.
   */
  public static byte[] readBytes(File srcFile) throws Exception {
    ByteArrayOutputStream bout = new ByteArrayOutputStream(32768);
    FileInputStream fin = new FileInputStream(srcFile);
    try {
      copy(fin, bout);
    } finally {
      free(fin);
    }
    return bout.toByteArray();
  }

  public static PrivateKey readRSAPrivateKey(String filePath) throws Exception {
    return readRSAPrivateKey(new File(filePath));
  }

  /**
   * Expects PKCS#8 DER bytes such as pvt.der, not PEM text.
   */
  public static PrivateKey readRSAPrivateKey(File file) throws Exception {
    byte[] bytes = readBytes(file);
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    return keyFactory.generatePrivate(keySpec);
  }

  /**
   * Expects X.509 SubjectPublicKeyInfo DER bytes such as pub.der.
   */
  public static PublicKey readRSAPublicKey(File file) throws Exception {
    byte[] bytes = readBytes(file);
    X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
    KeyFactory kf = KeyFactory.getInstance("RSA");
    return kf.generatePublic(spec);
  }

  public static Certificate readX509Certificate(File file) throws Exception {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");

    try (FileInputStream fin = new FileInputStream(file)) {
      return cf.generateCertificate(fin);
    }
  }

  /**
   * Reads only the first line and returns the text after the first "= ", trimmed. An empty file
   * makes line null and throws NullPointerException; a line without "= " gives indexOf -1, so the
   * substring starts at index 1.
   */
  public static String readFingerprint(File file) throws Exception {
    try (FileInputStream fileInputStream = new FileInputStream(file);
         InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, UTF_8);
         BufferedReader br = new BufferedReader(inputStreamReader);
    ) {
      String line = br.readLine();
      // openssl output has the form "MD5(pub.der)= xx:xx:..."
      return line.substring(line.indexOf("= ") + 2).trim();
    }
  }

  /**
   * For an RSA key getEncoded yields X.509 DER, so readRSAPublicKey can read the file back.
   */
  public static void writeDerKey(PublicKey pubKey, File file) throws Exception {
    try (FileOutputStream fout = new FileOutputStream(file)) {
      fout.write(pubKey.getEncoded());
      fout.flush();
    }
  }

  /**
   * Returns the Base64 text of the SHA-256 digest of the UTF-8 bytes of input: 44 characters for
   * the 32-byte hash. Checked exceptions, and a NullPointerException from null input, are rethrown
   * as RuntimeException.
   */
  public static String sha256(String input) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      return DatatypeConverter.printBase64Binary(md.digest(input.getBytes(UTF_8)));
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Uploads every entry listed in dirPath concurrently, one UploadFileTask each. listFiles does
   * not recurse, so subdirectory entries are handed to the client as they are.
   */
  public static void upload (OciObjectStoreClient client, String dirPath) {
    File dir = new File(dirPath);
    File[] files = dir.listFiles();

    // For example CONCURRENT_THREADS=8 gives eight workers, while 0 or a negative value makes
    // newFixedThreadPool throw IllegalArgumentException.
    int threadSize = Integer.parseInt(System.getProperty(CONCURRENT_THREADS, String.valueOf(5)));
    ExecutorService es = Executors.newFixedThreadPool(threadSize);
    ExecutorCompletionService<Void> ecs = new ExecutorCompletionService(es);
    List<Future<Void>> futures = new ArrayList(files.length);

    try {
      for (File file : files) {
        futures.add(ecs.submit(new UploadFileTask(client, file)));
      }

      // take() hands back futures in completion order. The loop runs once per submitted task, and
      // get() rethrows the first failure it meets as ExecutionException.
      for (int i = 0; i < futures.size(); i++) {
        Future<?> future = ecs.take();
        future.get();
      }
    } catch (Exception e) {
      // Any task failure or interruption aborts the whole batch as a RuntimeException.
      logger.error("{}", e.getMessage(), e);
      throw new RuntimeException(e);
    } finally {
      // cancel(true) does nothing to finished futures and interrupts running ones, so shutdown
      // does not wait for every remaining transfer.
      for (Future<Void> future : futures) {
        future.cancel(true);
      }
      shutdownExecService("UploadFiles - ", es);
    }
  }

  /**
   * Downloads every object listed under namePrefix into dirPath, using each object name as a
   * relative path. An empty listing submits nothing and only shuts the pool down.
   */
  public static void download (OciObjectStoreClient client, String dirPath, String namePrefix) {
    List<String> fileNames = client.listObjectNames(namePrefix);

    File dir = new File(dirPath);

    int threadSize = Integer.parseInt(System.getProperty(CONCURRENT_THREADS, String.valueOf(5)));
    ExecutorService es = Executors.newFixedThreadPool(threadSize);
    ExecutorCompletionService<Void> ecs = new ExecutorCompletionService(es);
    List<Future<Void>> futures = new ArrayList(fileNames.size());

    try {
      for (String fileName : fileNames) {
        // resolveInDir runs on the calling thread, so a name that leaves dirPath throws here; the
        // catch below wraps it, and tasks already submitted are cancelled.
        futures.add(ecs.submit(new DownloadFileTask(client, resolveInDir(dir, fileName), fileName)));
      }

      for (int i=0; i < futures.size(); i++) {
        Future<?> future = ecs.take();
        future.get();
      }
    } catch (Exception e) {
      logger.error("{}", e.getMessage(), e);
      throw new RuntimeException(e);
    } finally {
      for (Future<Void> future : futures) {
        future.cancel(true);
      }
      shutdownExecService("DownloadFiles - ", es);
    }
  }

  /**
   * Fetches each manifest object matching namePrefix (the HelperUtil manifest prefix when it is
   * null), then downloads the content named by each of its lines. Manifests are handled one at a
   * time on the calling thread. The pool is shared across manifests, and all tasks from one
   * manifest finish before the next manifest is fetched.
   */
  public static void downloadByMf (OciObjectStoreClient client, String dirPath, String namePrefix) {
    if (namePrefix == null) {
      namePrefix = HelperUtil.getManifestFilePrefixName();
    }
    List<String> mfFileNames = client.listObjectNames(namePrefix);
    // Returns before any pool is created when no manifest matches.
    if (mfFileNames.isEmpty()) return;

    File dir = new File(dirPath);

    int threadSize = Integer.parseInt(System.getProperty(CONCURRENT_THREADS, String.valueOf(5)));
    ExecutorService es = Executors.newFixedThreadPool(threadSize);
    ExecutorCompletionService<Void> ecs = new ExecutorCompletionService(es);

    try {
      for (String mfFileName : mfFileNames) {
        File mfFile = resolveInDir(dir, mfFileName);
        // The object is fetched by its full name, so a manifest listed under a folder keeps it.
        mfFile.getParentFile().mkdirs();
        // This call runs synchronously outside the inner try, so a failed manifest download
        // propagates unwrapped; the outer finally still shuts the pool down.
        client.downloadFile(mfFile, mfFileName);
        List<Future<Void>> futures = new ArrayList();
        try (BufferedReader br = new BufferedReader(new FileReader(mfFile))) {
          // skip the first manifest line
          br.readLine();
          String str = null;

          while ((str = br.readLine()) != null) {
            // Each remaining line becomes one task, blank lines included;
            // downloadFileByManifestContent decides what a line means.
            futures.add(ecs.submit(new DownloadByMfContentTask(client, dir, str)));
          }

          // Waits for exactly this manifest's tasks, because the reused completion service holds
          // none from earlier manifests by now.
          for (int i = 0; i < futures.size(); i++) {
            Future<?> future = ecs.take();
            future.get();
          }
        } catch (Exception e) {
          logger.error("{}", e.getMessage(), e);
          throw new RuntimeException(e);
        } finally {
          for (Future<Void> future : futures) {
            future.cancel(true);
          }
        }
      }
    } finally {
      shutdownExecService("DownloadByManifest - ", es);
    }
  }

  /**
   * Deletes every object listed under namePrefix and returns how many names were listed; for
   * example, 3 listed returns 3. If any delete fails, the method throws instead of returning a
   * count.
   */
  public static int delete (OciObjectStoreClient client, String namePrefix) {
    List<String> fileNames = client.listObjectNames(namePrefix);

    int threadSize = Integer.parseInt(System.getProperty(CONCURRENT_THREADS, String.valueOf(5)));
    ExecutorService es = Executors.newFixedThreadPool(threadSize);
    ExecutorCompletionService<Void> ecs = new ExecutorCompletionService(es);
    List<Future<Void>> futures = new ArrayList(fileNames.size());

    try {
      for (String fileName : fileNames) {
        futures.add(ecs.submit(new DeletFileTask(client, fileName)));
      }

      for (int i=0; i < futures.size(); i++) {
        Future<?> future = ecs.take();
        future.get();
      }
    } catch (Exception e) {
      logger.error("{}", e.getMessage(), e);
      throw new RuntimeException(e);
    } finally {
      for (Future<Void> future : futures) {
        future.cancel(true);
      }
      shutdownExecService("DeleteFiles - ", es);
    }

    return fileNames.size();
  }

  /**
   * Resolves name under dir and rejects it unless its canonical path stays inside dir's canonical
   * path. For dir /data and name ../etc/x, /etc/x does not start with /data, so
   * IllegalArgumentException is thrown. Path.startsWith compares whole elements, so /data2/x is
   * also rejected. IOException from canonicalizing becomes UncheckedIOException.
   */
  private static File resolveInDir(File dir, String name) {
    File file = new File(dir, name);
    try {
      File base = new File(dir, "").getCanonicalFile();
      if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
        throw new IllegalArgumentException("Object name resolves outside of directory: " + name);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return file;
  }

  /**
   * Two-stage shutdown: stop taking work and wait up to one minute, then interrupt with
   * shutdownNow and wait another minute, logging premsg if threads remain. If the waiting thread
   * is interrupted, it forces shutdownNow and restores the interrupt flag for callers.
   */
  static void shutdownExecService (String premsg, ExecutorService execService) {
    execService.shutdown();
    try {
      if (!execService.awaitTermination(1, TimeUnit.MINUTES)) {
        execService.shutdownNow();

        if (!execService.awaitTermination(1, TimeUnit.MINUTES)) {
          logger.error("{} ExecService pool did not terminate", premsg);
        }
      }
    } catch (InterruptedException ie) {
      execService.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
  /**
   * Uploads one file and discards the value returned by uploadFileGetManifestContent.
   */
  static class UploadFileTask implements Callable<Void> {
    OciObjectStoreClient client;
    File file;
    UploadFileTask(OciObjectStoreClient client, File file) {
      this.client = client;
      this.file = file;
    }

    @Override
    public Void call() throws Exception {
      client.uploadFileGetManifestContent(file);
      return null;
    }
  }

  static class DownloadFileTask implements Callable<Void> {
    OciObjectStoreClient client;
    File file;
    String fileName;
    DownloadFileTask(OciObjectStoreClient client, File file, String fileName) {
      this.client = client;
      this.file = file;
      this.fileName = fileName;
    }

    @Override
    public Void call() throws Exception {
      // Object names containing '/' map to nested paths, so missing parent folders are created
      // first. A false result from mkdirs, as when they already exist, is ignored.
      file.getParentFile().mkdirs();
      client.downloadFile(file, fileName);
      return null;
    }
  }

  /**
   * Hands one manifest line and the root directory to the client, which chooses the target files.
   */
  static class DownloadByMfContentTask implements Callable<Void> {
    OciObjectStoreClient client;
    File dir;
    String mfContent;
    DownloadByMfContentTask(OciObjectStoreClient client, File dir, String mfContent) {
      this.client = client;
      this.dir = dir;
      this.mfContent = mfContent;
    }

    @Override
    public Void call() throws Exception {
      client.downloadFileByManifestContent(dir, mfContent);
      return null;
    }
  }

  static class DeletFileTask implements Callable<Void> {
    OciObjectStoreClient client;
    String name;
    DeletFileTask(OciObjectStoreClient client, String name) {
      this.client = client;
      this.name = name;
    }

    @Override
    public Void call() throws Exception {
      client.deleteObject(name);
      return null;
    }
  }

  /**
   * Runs cmd as a child process in dir with the parent's environment and returns its exit code.
   * Runtime.exec splits cmd on whitespace without a shell, so paths with spaces, quoting and
   * globbing do not work. destroy in finally ends the process when waitFor is interrupted by a
   * cancelled future.
   */
  static class ProcessTask implements Callable<Integer> {
    File dir;
    String cmd;
    ProcessTask(File dir, String cmd) {
      this.dir = dir;
      this.cmd = cmd;
    }

    @Override
    public Integer call() throws Exception {
      Process proc = Runtime.getRuntime().exec(cmd, null, dir);
      try {
        return proc.waitFor();
      } catch (Exception e) {
        logger.error("{}", e.getMessage());
        throw e;
      } finally {
        proc.destroy();
      }
    }
  }

  /**
   * Removes dir by running "rm -R <name>" from its parent directory, making up to five attempts of
   * five seconds each. Exit 0 returns at once, and a nonzero exit logs and sleeps one second
   * before retrying. A timeout or exception cancels that attempt and retries without sleeping.
   * After five failures the method returns quietly, so callers never see a cleanup error.
   */
  static void cleanDir(ExecutorService es, File dir) {
    String cmd = "rm -R " + dir.getName();
    for (int i=0; i < 5; i++) {
      ProcessTask procTask = new ProcessTask(new File(dir.getParent()), cmd);
      Future<Integer> future = es.submit(procTask);
      try {
        Integer exitVal = future.get(5, TimeUnit.SECONDS);
        logger.info("exitVal={}", exitVal + ", cmd=" + cmd);
        if (exitVal == 0) return;
        String msg = "Command failure - attempt=" + i + ", exitVal=" + exitVal + ", cmd=" + cmd;
        logger.error("{}", msg);
        Thread.sleep(1000);
      } catch (Exception e) {
        String msg = "Command failure - attempt=" + i + ", cmd=" + cmd;
        logger.error("{}", msg, e);
        future.cancel(true);
      }
    }
  }

  /**
   * Runs one command and waits at most five seconds. A nonzero exit, a timeout or a task failure
   * is logged, the future is cancelled to interrupt it, and the exception is rethrown to the
   * caller.
   */
  static void executeCmd(ExecutorService es, File dir, String cmd) throws Exception {
    ProcessTask procTask = new ProcessTask(dir, cmd);
    Future<Integer> future = es.submit(procTask);
    try {
      Integer exitVal = future.get(5, TimeUnit.SECONDS);
      logger.info("exitVal={}", exitVal + ", cmd=" + cmd);
      if (exitVal != 0) {
        String msg = "Command failure - exitVal=" + exitVal + ", cmd=" + cmd;
        logger.error("{}", msg);
        throw new RuntimeException(msg);
      }
    } catch (Exception e) {
      String msg = "Command failure - cmd=" + cmd;
      logger.error("{}", msg, e);
      future.cancel(true);
      throw e;
    }
  }

  /**
   * Creates baseDirPath/oci/oci_<current millis>, runs the openssl commands there, loads the
   * private key, public key, certificate and fingerprint into an OciApiKey, and removes the
   * directory. Any failure, including openssl being absent or a command exceeding five seconds,
   * surfaces as RuntimeException "Error generateOciApiKey".
   */
  public static OciApiKey generateOciApiKey(String baseDirPath) {
    OciApiKey ociApiKey = new OciApiKey();
    try {
      File baseDir = new File(baseDirPath, "oci");
      String dirName = "oci_" + System.currentTimeMillis();
      File dir = new File(baseDir, dirName);
      dir.mkdirs();
      // A single thread keeps the commands strictly ordered, and cleanDir reuses it before
      // shutdown.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      try {
        for (String cmd : ociApiKeyGenerateCmds) {
          executeCmd(executor, dir, cmd);
        }
        ociApiKey.setPrivateKey(readRSAPrivateKey(new File(dir, "pvt.der")));
        ociApiKey.setPublicKey(readRSAPublicKey(new File(dir, "pub.der")));
        ociApiKey.setCertificate(readX509Certificate(new File(dir, "cert.der")));
        ociApiKey.setFingerprint(readFingerprint(new File(dir, "fingerprint.out")));
        cleanDir(executor, dir);
      } finally {
        shutdownExecService("generateOciApiKey - ", executor);
      }
      return ociApiKey;
    } catch (Exception e) {
      throw new RuntimeException("Error generateOciApiKey", e);
    }
  }

  /**
   * Writes pubKey as DER to baseDirPath/oci_<current millis>/pub.der, converts it with openssl,
   * and returns the text of pub.pem decoded as UTF-8. Unlike generateOciApiKey, it adds no "oci"
   * subdirectory.
   */
  public static String exportPEMPublicKey(String baseDirPath, PublicKey pubKey) {
    String pemPubKey = null;
    try {
      File baseDir = new File(baseDirPath);
      String dirName = "oci_" + System.currentTimeMillis();
      File dir = new File(baseDir, dirName);
      dir.mkdirs();
      writeDerKey(pubKey, new File(dir, "pub.der"));
      ExecutorService executor = Executors.newSingleThreadExecutor();
      try {
        executeCmd(executor, dir, EXPORT_PEM_PUBKEY_CMD);
        pemPubKey = new String(readBytes(new File(dir, "pub.pem")), UTF_8);
        cleanDir(executor, dir);
      } finally {
        shutdownExecService("exportPEMPublicKey - ", executor);
      }
      return pemPubKey;
    } catch (Exception e) {
      throw new RuntimeException("Error exportPEMPublicKey", e);
    }
  }

  public static String keyParUrl() {
    return OCI_OBJSTORE_PAR_URL;
  }
}
