/*
 * Holds connection, credential, directory and file-name settings as mutable fields; Lombok
 * supplies a no-argument constructor plus a getter and setter for each field, so callers build it
 * empty and fill fields one by one.
 */
package oracle.apps.bi.extractservice.extract.impl;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SFTPDetails {

    private String remoteHost;
    private String username;
    private String password;
    private String sshKey;
    private String sshKeyPath;
    private String passPhrase;
    private String remoteHostDir;
    private String datastoreName;
    private String keyFileName;
    private String localFile;
    private String jobId;
    private String metadataFileName;
    private String fileToExtract;
    private String fileNameBeforeDownload;
    private String fileNameAfterDownload;
    private String metadataColFileName;
    /**
     * Like sessionTimeOut, this int reads as 0 until a setter assigns it.
     */
    private int remotePort;
    private int sessionTimeOut;
    private String jobType;
    private String fileType;

}
