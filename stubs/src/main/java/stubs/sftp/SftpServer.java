// Stands in for the SFTP server that the SFTP extractor (extractor-sftp, SFTPHelper) reads its files
// from: Apache SSHD serving one local folder on 127.0.0.1 to one user with a password.
package stubs.sftp;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpServer {

    private final SshServer server;

    /**
     * Port 0 takes an ephemeral port. The folder is the root ("/") the user sees.
     */
    public SftpServer(int port, Path folder, String user, String password) {
        // The extractor's client turns FIPS mode on; it must be on before the server is built
        // when both share one JVM.
        SecurityUtils.setFipsMode();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toAbsolutePath()));
    }

    public SftpServer start() throws IOException {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    /**
     * Arguments: port folder user password. Serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: SftpServer <port|0> <folder> <user> <password>");
            System.exit(2);
        }
        SftpServer sftp = new SftpServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]).start();
        System.out.println("SFTP server on 127.0.0.1:" + sftp.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }
}
