/*
 * Downloads files from a remote SFTP server into a local extract directory, then hands the work to
 * the file-based parent extractor to read them. init or verifyConnection must run first:
 * initializeSFTP builds the merged properties and the single sftpDetails object that every later
 * listing and download method reads and changes. Each query or metadata method first downloads the
 * matching remote files and records their local paths with setDataFiles or setMetaFiles. Data
 * files come from remoteHostDir/<datastore>, the datastore metadata file from remoteHostDir
 * itself, and column metadata from each datastore folder; only after that download does the method
 * call the parent. Before each download, the per-file values (key name, remote location, local
 * path, rename targets) are written into sftpDetails, and the rename targets are cleared
 * afterwards. Connection failures are sorted into a task sub status by searching the exception
 * message for known substrings.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.exception.ExtVirusScanException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.impl.util.FileExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own instance, so the sftpDetails and properties state
 * set up here is not shared between extractor beans.
 */
@Component
@Scope("prototype")
public class SFTPExtractorImpl extends FileExtractorImpl {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private SFTPHelper sftpHelper;

	
	/**
	 * Null until initializeSFTP runs. Every listing and download method dereferences it, so init
	 * or verifyConnection must be called before any of them.
	 */
	private SFTPDetails sftpDetails;
	
	private static final String REMOTE_HOST = "REMOTE_HOST";
	private static final String SSH_KEY_V2 = "SSH_KEY_V2";
	private static final String SSH_KEY = "SSH_KEY";
	private static final String PASS_PHRASE = "PASS_PHRASE";
	private static final String REMOTE_PORT = "REMOTE_PORT";
	/**
	 * The constants from here down are substrings searched for anywhere in an exception message.
	 * For example, any message containing the word authentication counts as a credentials failure
	 * in isInvalidCredentialMessage.
	 */
	private static final String INVALID_CREDENTIALS_MESSAGE = "authentication";
	private static final String EMPTY_PASSPHRASE_MESSAGE = "Provided SSH Key is encrypted and passphrase is empty for same";
	/**
	 * Also used by the download methods to log a missing datastore folder differently from other
	 * failures.
	 */
	private static final String INVALID_REMOTE_HOST_DIRECTORY = "SSH_FX_NO_SUCH_FILE";
	private static final String HOST_NOT_REACHABLE_MESSAGE = "UnresolvedAddressException";
	private static final String NO_TARGET_HOST = "No target host";
	private static final String NW_ISSUE_GET_HOST = "ConnectException";
	private static final String REFUSED_NW_CONNECTION_MSG= "The remote computer refused the network connection";
	private static final String SSH_EXCEPTION= "SshException";
	private static final String INCORRECT_IDENTIFICATION_MSG= "Incorrect Identification";
	private static final String WRONG_HOST_WITH_TIMEOUT_ERROR_MSG="Failed to get operation result within specified timeout";
	private static final String INVALID_HOST_PATTERN = "Invalid host pattern";
	private static final String INVALID_KEY_OR_PASSPHRASE = "StreamCorruptedException";
	private static final String NW_ISSUE_GET_KEY = "No key-pair to add";
	private static final String WRONG_OR_SHORT_KEY = "EOFException" ;
	private static final String WRONG_OR_SHORT_RSA_KEY = "Last unit does not have enough valid bits";
	private static final String SSH_KEY_SIGNATURE_EXP = "SignatureException";
	private static final String SSH_KEY_INVALID_DER = "Invalid DER";
	
	public String getSourceType() {
		return ExtractUtil.keySFTP();
	}

	/**
	 * Reads only the base config, not the adhoc config that initializeSFTP merges in. A host
	 * supplied only as an adhoc value is therefore not reported here.
	 */
	public String getSourceConfigHost(ExtractorConfig extractorConfig) {
		return getRemoteHost(extractorConfig.getConfig());
	}

	/**
	 * A missing port gives the helper's default. A non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public String getSourceConfigPort(ExtractorConfig extractorConfig) {
		return String.valueOf(getRemotePort(extractorConfig.getConfig()));
	}

	public Map<String, String> getVersion() {
		return ExtractUtil.getDefaultVersionMap();
	}
	
	/**
	 * Details must be built and passed to the helper before initializeSSH runs. Only IOException
	 * is wrapped in DataExtractException; runtime exceptions pass through unchanged.
	 */
	public void init(ExtractorConfig extractorConfig) {
		try {			
			initializeSFTP(extractorConfig);
			sftpHelper.initializeSSH();
		} catch (IOException e) {
			logger.error("Unable to initialize SFTP", e);
			throw new DataExtractException(e);
		}
	}

	public void close() {
		sftpHelper.closeResources();
	}

	
	/**
	 * The download runs first, so the files recorded by setDataFiles are on local disk before the
	 * parent implementation runs.
	 */
	@Override
	public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
		logger.info("SFTP queryData");
		downloadDataFiles(extractDataStore);
		return super.queryData(extractDataStore);
	}
	
	@Override
	public List<String> queryFiles(ExtractDataStore extractDataStore) {
		logger.info("SFTP queryFiles");
		downloadDataFiles(extractDataStore);
		return super.queryFiles(extractDataStore);
	}

	/**
	 * Builds the details and tests the connection without calling initializeSSH. Any failure,
	 * including one inside initializeSFTP, first sets the sub status and is then rethrown with e's
	 * text folded into the message.
	 */
	public void verifyConnection(ExtractorConfig extractorConfig, TaskExecutionSummary taskExecutionSummary) {
		try {
			logger.info("SFTP verifyConnection");
			initializeSFTP(extractorConfig);
			sftpHelper.testConnection();			
		}
		catch(Exception e) {			
			updateSubStatus(e,taskExecutionSummary);
			throw new DataExtractException("Unable to connect to sftp source. Response - " + e);
		}
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByName(final Set<String> dataStoreNames) {
		logger.info("SFTP extractDataStoreColumnsByName");
		downloadMetaDataColFiles(dataStoreNames);
		return super.extractDataStoreColumnsByName(dataStoreNames);
	}
	
	/**
	 * When no metadata file was downloaded, a plain entry is built for each requested name, with
	 * name and label both set to that name; the parent is skipped.
	 */
	@Override
	public Iterator<DataStoreInfo> extractDataStoresByName(final Set<String> dataStoreNames) {
		logger.info("SFTP extractDataStoresByName");
		downloadMetaDataStoreFile();
		if(metaFiles==null || metaFiles.isEmpty()) {
			List<DataStoreInfo> dataStoreInfos = new ArrayList<>();
			for (String datastore : dataStoreNames) {
				DataStoreInfo info = new DataStoreInfo();
				info.setName(datastore);
				info.setLabel(datastore);
				dataStoreInfos.add(info);
			}
			return dataStoreInfos.iterator();
		}
		return super.extractDataStoresByName(dataStoreNames);
	}

	/**
	 * Datastore names are the directory names found directly under the remote extract directory.
	 */
	public Iterator<DataStoreInfo> extractDataStores() {
		logger.info("SFTP extractDataStores");
		Set<String> dataStoreNames = getAllDataStores();
		return extractDataStoresByName(dataStoreNames);
	}
	
	public Iterator<DataStoreMeta> extractDataStoreColumns() {
		logger.info("SFTP extractDataStoreColumns");
		Set<String> dataStoreNames = getAllDataStores();
		return extractDataStoreColumnsByName(dataStoreNames);
	}
	
	
	/**
	 * The raw Map lets both config maps and the merged Properties be passed in. A non-String value
	 * would fail the cast.
	 */
	private String getRemoteHost(Map sourceConfig) {
		return (String) sourceConfig.get(REMOTE_HOST);
	}
	
	/**
	 * For example, "2222" becomes 2222, and an absent key gives SFTPHelper.DEFAULT_REMOTE_PORT.
	 */
	private int getRemotePort(Map sourceConfig) {
		return sourceConfig.get(REMOTE_PORT) != null ? Integer.parseInt((String) sourceConfig.get(REMOTE_PORT)) : SFTPHelper.DEFAULT_REMOTE_PORT;
	}
	
	/**
	 * Initializes values based on configuration and sets SFTPDetails object
	 *
	 * @param extractorConfig
	 * @throws IOException
	 */
	private void initializeSFTP(ExtractorConfig extractorConfig) throws IOException {
		// Base config goes in first and adhoc config second. Job and request ids are put last, and
		// Properties rejects null values, so a null id throws NullPointerException here.
		properties = new Properties();
		ExtractUtil.putAllMap(properties, extractorConfig.getConfig());
		ExtractUtil.putAllMap(properties, extractorConfig.getAdhocConfig());
		properties.put(ExtractUtil.keyJobId(), extractorConfig.getJobId());
		properties.put(ExtractUtil.keyRequestId(), extractorConfig.getRequestId());
		sftpHelper.setProperties(properties);

		String remoteHost = getRemoteHost(properties);
		String username = properties.getProperty(ExtractUtil.keyUserName());
		String password = properties.getProperty(ExtractUtil.keyPassword());
		String sshKeyV2 = properties.getProperty(SSH_KEY_V2);
		String sshKey;
		// A non-blank SSH_KEY_V2 takes priority. An empty or whitespace-only value falls back to
		// SSH_KEY.
		if (StringUtils.isNotBlank(sshKeyV2)) {
			logger.debug("Using {}", SSH_KEY_V2);
			sshKey = sshKeyV2;
		} else {
			sshKey = properties.getProperty(SSH_KEY);
		}
		String passPhrase = properties.getProperty(PASS_PHRASE);
		String jobId = properties.get(ExtractUtil.keyJobId()).toString();
		String jobType = extractorConfig.getJobType();
		// If no file type is configured, csv is used.
		String fileType = Optional.ofNullable(properties.getProperty(ExtractUtil.keyFileType())).orElse("csv");
		String remoteHostDir = ExtractUtil.getRemoteHostExtractFilesDir(properties);
		// Only one trailing slash is removed, so "/in/" becomes "/in" and later joins with "/"
		// give single separators. "/in//" would become "/in/".
		if (remoteHostDir.endsWith("/")) {
			remoteHostDir = StringUtils.chop(remoteHostDir);
		}
		int remotePort = getRemotePort(properties);
		int sessionTimeOut = sftpHelper.getSessionTimeOut(properties);
		
		// A new details object replaces any earlier one, and it is then handed to the helper, so a
		// repeated init starts from clean per-file state.
		sftpDetails = new SFTPDetails();
		sftpDetails.setRemoteHost(remoteHost);
		sftpDetails.setRemotePort(remotePort);
		sftpDetails.setUsername(username);
		sftpDetails.setPassword(password);
		sftpDetails.setSshKey(sshKey);
		sftpDetails.setPassPhrase(passPhrase);
		sftpDetails.setRemoteHostDir(remoteHostDir);
		sftpDetails.setJobId(jobId);
		sftpDetails.setSessionTimeOut(sessionTimeOut);
		sftpDetails.setJobType(jobType);
		sftpDetails.setFileType(fileType);

		sftpHelper.setSftpDetails(sftpDetails);

	}

	
	/**
	 * Downloads all data files from sFTP corresponding to data store and stores
	 * them in local directory depending upon extract type
	 *
	 * @param extractDataStore
	 */
	private void downloadDataFiles(ExtractDataStore extractDataStore) {
		// Lists remoteHostDir/<datastore>, downloads each matching file into the extract
		// directory, and records their absolute local paths. Any single download failure stops the
		// whole method.
		List<String> files = new ArrayList<>();
		String dataStoreName = extractDataStore.getName();
		// The datastore name is written into the details and the details are handed to the helper
		// again before listing starts.
		sftpDetails.setDatastoreName(dataStoreName);
		sftpHelper.setSftpDetails(sftpDetails);

		String fileType = sftpDetails.getFileType();
		try {
			// Keys are used as file names and values as full remote locations.
			Map<String, String> remoteFiles = sftpHelper.listAllFileNames(sftpDetails.getRemoteHostDir() +"/"+dataStoreName);
			for (Map.Entry<String, String> remoteFile : remoteFiles.entrySet()) {
				String fileName = remoteFile.getKey();
				String fileLocation = remoteFile.getValue();
				String extractDir = properties.get(ExtractUtil.keyExtractOutputDir()).toString();
				// A reprocess file is recognised from its name, the job id, and the processed
				// prefix joined to the datastore name.
				boolean isReProcessFile = FileExtractorUtil.isReProcessFile(fileName,
							sftpDetails.getJobId(), FileExtractorUtil.PROCESSED_PREFIX
									+ dataStoreName);
				// && binds tighter than ||, so reprocess files are taken whatever their type. For
				// example, with type csv, ORDERS_1.csv and ORDERS_1.txt are judged by name and
				// type, while a reprocess match is always taken.
				if (fileName.startsWith(dataStoreName)
						&& FileExtractorUtil.checkFileType(fileType, fileName) || isReProcessFile) {
					logger.info("Remote file matching datastore --> {}", fileName);
					sftpDetails.setKeyFileName(fileName);
					sftpDetails.setFileToExtract(fileLocation);
					String localFile = extractDir + "/" + fileName;
					sftpDetails.setLocalFile(localFile);
					// Rename targets are set only for first-time files. Reprocess files are
					// downloaded under their current names, not under the names left by the file
					// before them.
					if (!isReProcessFile) {
						setRenameForFiles(fileLocation,fileName,sftpDetails.getFileType());
					} else {
						sftpDetails.setFileNameBeforeDownload(null);
						sftpDetails.setFileNameAfterDownload(null);
					}
					
					try {
						// The call takes no arguments. The file to fetch and the local target are
						// given only by the sftpDetails fields set just above.
						sftpHelper.extractDataUsingSFTP();
						File file = new File(localFile);
						logger.info("Data File: {}, downloaded from SFTP Server of size {} bytes.", fileName, file.length());
						files.add(file.getAbsolutePath());
					} catch (ExtVirusScanException e) {
						throw new ExtVirusScanException(e);
					} catch (Exception e) {
						logger.error("Error downloading {} data file using SFTP", fileName, e);
						throw new DataExtractException(e);
					}
				}
			}
			// Set once after the loop, so an empty folder leaves no files of another data store.
			this.setDataFiles(files);
		} catch (ExtVirusScanException e) {
			throw new ExtVirusScanException(e);
		} catch (Exception e) {
			// A message containing SSH_FX_NO_SUCH_FILE is logged as a missing datastore folder.
			// Both branches still throw.
			if (e.getMessage().contains(INVALID_REMOTE_HOST_DIRECTORY)) {
				logger.error("DataStore-" + dataStoreName + " folder not found", e);
			}
			else {
				logger.error("Unable to Download Datafiles", e);
			}
			throw new DataExtractException(e);
		}
		finally {
			// Rename targets are cleared whatever the outcome, so a later download on the same
			// details cannot reuse them.
			sftpDetails.setFileNameBeforeDownload(null);
			sftpDetails.setFileNameAfterDownload(null);
		}
	}
	
	private Set<String> getAllDataStores(){
		try {
			// Any listing failure is wrapped in an unchecked RuntimeException.
			return sftpHelper.listAllDirectories(sftpDetails.getRemoteHostDir());
		}catch (Exception e) {
			logger.error("Error getting List of DataStore names from Remote Directory", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Downloads metadata file from sFTP corresponding to data store and
	 * stores them in local directory
	 */
	private void downloadMetaDataStoreFile() {
		// Downloads the first top-level file that qualifies as the datastore metadata file and
		// records it under the META_DATASTORES key.
		String requestId = properties.get(ExtractUtil.keyRequestId()).toString();
		Map<String, String> metadataFiles = new HashMap<>();
		// The return value is ignored. The directory used below is read back from properties under
		// the output-dir key.
		ExtractUtil.getExtractOutputDir(properties, requestId);
		String extractDir = properties.get(ExtractUtil.keyExtractOutputDir()).toString();
		
		try {
			Map<String, String> remoteFiles = sftpHelper.listAllFileNames(sftpDetails.getRemoteHostDir());
			for (Map.Entry<String, String> remoteFile : remoteFiles.entrySet()) {
				String fileName = remoteFile.getKey();
				String fileLocation = remoteFile.getValue();
				// The reprocess prefix here is the literal FAW_PROCESSED, not PROCESSED_PREFIX
				// plus a datastore name.
				boolean isReProcessFile = FileExtractorUtil.isReProcessFile(fileName, sftpDetails.getJobId(), "FAW_PROCESSED");
				// A file is kept if its name starts with META_DATASTORES, or if it is a reprocess
				// file whose name contains it. Any name containing COL is skipped even when it
				// would otherwise match.
				if (!(fileName.startsWith(META_DATASTORES) || (isReProcessFile && fileName.contains(META_DATASTORES)))
						|| fileName.contains("COL")) {
					continue;
				}
				if (!isReProcessFile) {
					setRenameForFiles(fileLocation,fileName,sftpDetails.getFileType());
				}
				String localFile = extractDir + "/" + fileName;
				sftpDetails.setMetadataFileName(fileName);
				sftpDetails.setKeyFileName(fileName);
				sftpDetails.setLocalFile(localFile);
				downloadMetaFile(META_DATASTORES, fileLocation, metadataFiles,
						sftpDetails);
				break; // Only the first matching metadata file is downloaded
			}			
		} catch (ExtVirusScanException e) {
			throw new ExtVirusScanException(e);
		}catch (Exception e) {
			logger.error("Error downloading metadata file using SFTP", e);
			throw new DataExtractException(e);
		}
		// Called even when nothing matched. The empty map then triggers the fallback in
		// extractDataStoresByName.
		this.setMetaFiles(metadataFiles);
	}

	/**
	 * Downloads metadata column file and data file from sFTP corresponding to
	 * data store and stores them in local directory
	 *
	 * @param dataStoreNames
	 */
	private void downloadMetaDataColFiles(final Set<String> dataStoreNames) {
		// For each datastore folder, downloads the column metadata files. If the folder has none,
		// its data files are downloaded instead as the column source.
		String requestId = properties.get(ExtractUtil.keyRequestId()).toString();
		Map<String, String> metadataFiles = new HashMap<>();
		ExtractUtil.getExtractOutputDir(properties, requestId);
		String extractDir = properties.get(ExtractUtil.keyExtractOutputDir()).toString();
		String fileType = sftpDetails.getFileType();

		try {
			for (String dataStore : dataStoreNames) {
				String metadataFilePrefix = getMetadataColFileNamePrefix(dataStore);
				Map<String, String> remoteFiles = sftpHelper
						.listAllFileNames(sftpDetails.getRemoteHostDir()+"/"+dataStore);
				// Looks for the prefix anywhere in a name, so a reprocess copy of the metadata
				// file also counts as having metadata.
				boolean hasMeta = remoteFiles.keySet().stream().anyMatch(key -> key.contains(metadataFilePrefix));
				for (Map.Entry<String, String> remoteFile : remoteFiles.entrySet()) {
					String fileName = remoteFile.getKey();
					String fileLocation = remoteFile.getValue();
					boolean isReProcessFile = FileExtractorUtil.isReProcessFile(fileName, sftpDetails.getJobId(),
							FileExtractorUtil.PROCESSED_PREFIX + metadataFilePrefix);
					// Each match is stored under the prefix key. If several files match, each put
					// replaces the previous one and the last downloaded path is kept.
					if (fileName.startsWith(metadataFilePrefix) || isReProcessFile) {
						if (!isReProcessFile) {
							setRenameForFiles(fileLocation,fileName,sftpDetails.getFileType());
						}
						String localFile = extractDir + "/" + fileName;
						sftpDetails.setMetadataColFileName(fileName);
						sftpDetails.setKeyFileName(fileName);
						sftpDetails.setLocalFile(localFile);
						downloadMetaFile(metadataFilePrefix, fileLocation, metadataFiles, sftpDetails);
					}
								
					// Only used when the folder has no metadata file.
					boolean isDataFileReProcessInMetaExtract = FileExtractorUtil.isDataFileReProcessInMetaExtract(fileName, sftpDetails.getJobId());
					// The file must start with the datastore name and not contain MD, or be a
					// reprocess data file, and must also pass the type check. The path is stored
					// under the datastore name, so the last matching file wins.
					if (!hasMeta && (fileName.startsWith(dataStore) && !fileName.contains("MD") || isDataFileReProcessInMetaExtract) && FileExtractorUtil.checkFileType(fileType, fileName)) {
						if (!isDataFileReProcessInMetaExtract) {
							setRenameForFiles(fileLocation, fileName, sftpDetails.getFileType());
						}
						String localFile = extractDir + "/" + fileName;
						sftpDetails.setMetadataColFileName(fileName);
						sftpDetails.setKeyFileName(fileName);
						sftpDetails.setLocalFile(localFile);
						downloadMetaFile(dataStore, fileLocation, metadataFiles, sftpDetails);
					}
				}
			}
		} catch (ExtVirusScanException e) {
			throw new ExtVirusScanException(e);
		} 
		  catch (Exception e) { 
		  logger.error("Error downloading metadata file for DataStore using SFTP", e);
		  throw new DataExtractException(e);
		  }
		// Recorded once, after every datastore has been processed.
		this.setMetaFiles(metadataFiles);
	}

	/**
	 * Downloads metadata file from sFTP and stores downloaded file location
	 * with prefix as key in a HashMap
	 *
	 * @param metadataFilePrefix
	 * @param metadataFileLocation
	 * @param metadataFiles
	 * @param sftpDetails
	 */
	private void downloadMetaFile(String metadataFilePrefix, String metadataFileLocation,
			Map<String, String> metadataFiles, SFTPDetails sftpDetails) {
		// The caller must set the key file name and local file on the details first. This method
		// adds the remote location and records the absolute local path under the given prefix.
		try {
			sftpDetails.setFileToExtract(metadataFileLocation);
			logger.info("Downloading metadata file {}", sftpDetails.getKeyFileName());
			sftpHelper.extractDataUsingSFTP();
			File file = new File(sftpDetails.getLocalFile());
			metadataFiles.put(metadataFilePrefix, file.getAbsolutePath());
			logger.info("MetaData File: {}, downloaded from SFTP Server of size {} bytes.", sftpDetails.getKeyFileName(), file.length());
		}
		catch (ExtVirusScanException e) {
			throw new ExtVirusScanException(e);
		}catch (Exception e) {
			logger.error("Error downloading file {} using SFTP", sftpDetails.getKeyFileName(), e);
			throw new DataExtractException(e);
		}finally {
			// Clears the rename targets set by the caller, as in downloadDataFiles.
			sftpDetails.setFileNameBeforeDownload(null);
			sftpDetails.setFileNameAfterDownload(null);
		}
	}
	
	/**
	 * Sets rename of files before and after downloading
	 *
	 * @param fileLocation
	 * @param fileName
	 * @param fileType
	 */
	private void setRenameForFiles(String fileLocation,String fileName,String fileType) {
		// The remote directory is found by removing "/"+fileName from the location. For example,
		// "/in/ORDERS/ORDERS_1.csv" becomes "/in/ORDERS", and both the before and after names are
		// worked out from that directory.
		String jobType = sftpDetails.getJobType();
		String jobId = sftpDetails.getJobId();
		String dataFileNameBeforeDownload = FileExtractorUtil.getRenameBeforeDownload(fileLocation.replace("/"+fileName,""), fileName, jobId,
				jobType,fileType);
		sftpDetails.setFileNameBeforeDownload(dataFileNameBeforeDownload);
		String dataFileNameAfterDownload = FileExtractorUtil.getRenameAfterDownload(fileLocation.replace("/"+fileName,""), fileName, jobId,
				jobType,fileType);
		sftpDetails.setFileNameAfterDownload(dataFileNameAfterDownload);
	}
	
	/**
	 * Sets the failure sub status on the task execution summary
	 *
	 * @param e is the exception caught while testing connection to data source
	 * @param taskExecutionSummary
	 */
	private void updateSubStatus(Exception e,TaskExecutionSummary taskExecutionSummary) {
			// A null message becomes "". The credentials check runs first, so a message containing
			// both SshException and ConnectException gives InvalidCredentials, not
			// HostNotReachable.
			String subStatus = null;
			String eMessage = StringUtils.defaultString(e.getMessage());
			boolean isInvalidCredentialMessage = isInvalidCredentialMessage(eMessage);
			if (isInvalidCredentialMessage) {
				subStatus = "InvalidCredentials";
			} else if (eMessage.contains(HOST_NOT_REACHABLE_MESSAGE)
					|| eMessage.contains(NW_ISSUE_GET_HOST)
					|| eMessage.contains(WRONG_HOST_WITH_TIMEOUT_ERROR_MSG)) {
				subStatus = "HostNotReachable";
			} else {
				subStatus = "InternalServerError";
			}
			taskExecutionSummary.setSubStatus(subStatus);
	}
	
	/**
	 * 
	 * @param eMessage is the message of the exception caught while testing connection to data source
	 * @return true if connection failed due to incorrect credentials
	 * 
	 */
	private boolean isInvalidCredentialMessage(String eMessage) {
		// A match on any one of these substrings counts, including the ones for refused
		// connections, host patterns and missing directories.
		return eMessage.contains(NO_TARGET_HOST) || eMessage.contains(INVALID_CREDENTIALS_MESSAGE)
				|| eMessage.contains(INVALID_HOST_PATTERN) || eMessage.contains(INVALID_KEY_OR_PASSPHRASE)
				|| eMessage.contains(WRONG_OR_SHORT_KEY) || eMessage.contains(WRONG_OR_SHORT_RSA_KEY)
				|| eMessage.contains(SSH_KEY_INVALID_DER) || eMessage.contains(SSH_KEY_SIGNATURE_EXP)
				|| eMessage.contains(REFUSED_NW_CONNECTION_MSG) || eMessage.contains(SSH_EXCEPTION)
				|| eMessage.contains(INCORRECT_IDENTIFICATION_MSG) || eMessage.contains(INVALID_REMOTE_HOST_DIRECTORY)
				|| eMessage.contains(NW_ISSUE_GET_KEY) || eMessage.contains(EMPTY_PASSPHRASE_MESSAGE);
	}

	// Method overrides from parent to set values specific to sftp based
	// implementation
	public boolean supportsFileChunkDownload() {
		// Reports chunked download support. listAllDataFiles supplies the remote paths, and
		// chunkQueryData downloads one path at a time.
		return true;
	}
	
	/**
	 * Returns remote paths, not local ones, for files that pass the name test and the size limit.
	 * The alias, when set, is used in place of the datastore name.
	 */
	public List<String> listAllDataFiles(ExtractDataStore extractDataStore) {
		String remoteHostDir = sftpDetails.getRemoteHostDir();
		String dataStoreName = extractDataStore.getDataStore().getAlias() != null
				? extractDataStore.getDataStore().getAlias()
				: extractDataStore.getName();
		boolean isGuardRailDisabled = FileExtractorUtil.isGuardRailDisabled(properties);
		long maxFileSizeLimitInMb = FileExtractorUtil.jmcMaxFileSizeLimitInMb(properties);
		List<String> fileNames = new ArrayList<>();
		try {
			Map<String, String> remoteFiles = sftpHelper
					.listAllFileNames(remoteHostDir + "/" + dataStoreName);
			for (Map.Entry<String, String> remoteFile : remoteFiles.entrySet()) {
				String fileName = remoteFile.getKey();
				String fileLocation = remoteFile.getValue();
				// Integer division gives whole megabytes, so 1,572,864 bytes counts as 1. The size
				// is fetched for every file, even ones the name test then rejects.
				long chunkFileSizeInMb = sftpHelper.getFileSize(fileLocation) / (1024 * 1024);
				// Unlike the download path, there is no file-type check here. The name test is
				// followed by the guard-rail size check.
				if ((fileName.startsWith(dataStoreName) || FileExtractorUtil.isReProcessFile(fileName,
						sftpDetails.getJobId(), FileExtractorUtil.PROCESSED_PREFIX + dataStoreName))
						&& FileExtractorUtil.isValidFileSize(isGuardRailDisabled, maxFileSizeLimitInMb,
								chunkFileSizeInMb, fileName, extractDataStore)) {
					fileNames.add(fileLocation);
				}
			}
			return fileNames;
		} catch (Exception e) {
			logger.error("SFTP listAllDataFiles - ", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public ExtractQueryResult chunkQueryData(ExtractDataStore extractDataStore, String files) {
		logger.info("SFTP chunkQueryData");
		// Downloads only the one given path before the parent reads it.
		downloadChunkDataFiles(extractDataStore,files);
		return super.chunkQueryData(extractDataStore, files);
	}
	
	/**
	 * Downloads data file chunk from sFTP corresponding to data store and
	 * stores them in local directory
	 *
	 * @param extractDataStore
	 * @param chunkDataFilePath
	 */
	private void downloadChunkDataFiles(ExtractDataStore extractDataStore,String chunkDataFilePath) {
		List<String> files = new ArrayList<>();
		// The alias, when set, names the folder and file prefix, as in listAllDataFiles, which
		// gives the path.
		String dataStoreName = extractDataStore.getDataStore().getAlias() != null
				? extractDataStore.getDataStore().getAlias()
				: extractDataStore.getName();
		sftpDetails.setDatastoreName(dataStoreName);
		sftpHelper.setSftpDetails(sftpDetails);

		String fileType = sftpDetails.getFileType();
		try {
			String remoteHostDir = sftpDetails.getRemoteHostDir();
			String extractDir = properties.get(ExtractUtil.keyExtractOutputDir()).toString();
			
			// With no remote directory the prefix is just the datastore name. Otherwise it is, for
			// example, "/in/ORDERS", and the list prefix is "/in/ORDERS/".
			String namePrefix = dataStoreName;
			if(remoteHostDir != null) {
				namePrefix = remoteHostDir+"/"+namePrefix;
			}
			String listPrefix = namePrefix + "/";
			// A blank path downloads nothing, and the recorded data files are left unchanged.
			if(StringUtils.isNotBlank(chunkDataFilePath)) {
				// Strips the folder prefix, so "/in/ORDERS/ORDERS_1.csv" gives "ORDERS_1.csv". A
				// path shorter than the prefix throws, and the error is wrapped in
				// DataExtractException below.
				String fileName = chunkDataFilePath.substring(listPrefix.length());
				logger.debug("File name {}", fileName);
				boolean isReProcessFile = FileExtractorUtil.isReProcessFile(fileName,
						sftpDetails.getJobId(), FileExtractorUtil.PROCESSED_PREFIX
								+ dataStoreName);
				if (fileName.startsWith(dataStoreName)
						&& FileExtractorUtil.checkFileType(fileType, fileName) || isReProcessFile) {
					logger.info("Remote file matching datastore --> {}", fileName);
					sftpDetails.setKeyFileName(fileName);
					sftpDetails.setFileToExtract(chunkDataFilePath);
					String localFile = extractDir + "/" + fileName;
					sftpDetails.setLocalFile(localFile);
					if (!isReProcessFile) {
						setRenameForFiles(chunkDataFilePath,fileName,sftpDetails.getFileType());
					}
					
					try {
						sftpHelper.extractDataUsingSFTP();
						File file = new File(localFile);
						logger.info("Data File: {}, downloaded from SFTP Server of size {} bytes.", fileName, file.length());
						files.add(file.getAbsolutePath());
					} catch (ExtVirusScanException e) {
						throw new ExtVirusScanException(e);
					} catch (Exception e) {
						logger.error("Error downloading {} data file using SFTP", fileName, e);
						throw new DataExtractException(e);
					}
				}
					
				// Records a list of one file, or an empty list if the name did not match.
				this.setDataFiles(files);
			}
		} catch (ExtVirusScanException e) {
			throw new ExtVirusScanException(e);
		} catch (Exception e) {
			if (e.getMessage().contains(INVALID_REMOTE_HOST_DIRECTORY)) {
				logger.error("DataStore-" + dataStoreName + " folder not found", e);
			}
			else {
				logger.error("Unable to Download Datafiles", e);
			}
			throw new DataExtractException(e);
		}
		finally {
			// Clears the rename targets, as in downloadDataFiles.
			sftpDetails.setFileNameBeforeDownload(null);
			sftpDetails.setFileNameAfterDownload(null);
		}
	}
}
