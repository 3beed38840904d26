package oracle.apps.bi.extractservice.extract.impl.util;

import java.util.Properties;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Naming rules of the remote files of the file extractors.
 * <p>
 * A data extract renames each file it has read to
 * {@code FAW_PROCESSED_<stem>_<jobId>.<extension>}, so later extracts leave it alone while a
 * rerun of the same job takes it again. A metadata extract marks each file it has read with
 * {@code _MD_<jobId>} before the extension: the name still starts with the data store's name and
 * keeps its file type, so the next data extract still finds it.
 */
public final class FileExtractorUtil {

	private static final Logger logger = LoggerFactory.getLogger(FileExtractorUtil.class);

	public static final String PROCESSED_PREFIX = "FAW_PROCESSED_";
	public static final String META_EXTRACT_MARK = "_MD_";
	public static final String GUARD_RAIL_DISABLED = "EXRTSVC_FILE_SIZE_GUARDRAIL_DISABLED";
	public static final String MAX_FILE_SIZE_LIMIT_IN_MB = "EXRTSVC_MAX_FILE_SIZE_LIMIT_IN_MB";
	public static final long DEFAULT_MAX_FILE_SIZE_LIMIT_IN_MB = 1024;

	private FileExtractorUtil() {
	}

	/**
	 * True for a file that this job has already renamed as processed, e.g.
	 * FAW_PROCESSED_ORDERS_1_42.csv for job 42 and prefix FAW_PROCESSED_ORDERS.
	 */
	public static boolean isReProcessFile(String fileName, String jobId, String processedPrefix) {
		// The job id is matched with "_" before it and "." after it, so job 4 does not take
		// FAW_PROCESSED_ORDERS_1_42.csv: "_4." is not in the name, though "4" is.
		return fileName.startsWith(processedPrefix) && fileName.contains("_" + jobId + ".");
	}

	/**
	 * True for a data file that this metadata job has already marked, e.g. ORDERS_1_MD_42.csv for
	 * job 42.
	 */
	public static boolean isDataFileReProcessInMetaExtract(String fileName, String jobId) {
		// As in isReProcessFile, the "." after the job id keeps job 4 from matching
		// ORDERS_1_MD_42.csv.
		return fileName.contains(META_EXTRACT_MARK + jobId + ".");
	}

	/**
	 * The file type is the extension, case aside; a gzip file of that type counts too.
	 */
	public static boolean checkFileType(String fileType, String fileName) {
		String name = fileName.toLowerCase();
		String extension = "." + fileType.toLowerCase();
		// Both sides are lower-cased, so ORDERS_1.CSV matches csv. ORDERS_1.csv.bak matches
		// neither suffix and is rejected.
		return name.endsWith(extension) || name.endsWith(extension + ".gz");
	}

	/**
	 * Null: the file is read under its own name (SFTPHelper reads the file itself when this is
	 * null).
	 */
	public static String getRenameBeforeDownload(String remoteDir, String fileName, String jobId, String jobType,
			String fileType) {
		return null;
	}

	/**
	 * The full remote path the file takes once read, or null for a job type that renames nothing.
	 */
	public static String getRenameAfterDownload(String remoteDir, String fileName, String jobId, String jobType,
			String fileType) {
		// The name is split at its first dot, so ORDERS_1.csv.gz gives stem ORDERS_1 and extension
		// .csv.gz, and the job id lands before the whole extension. A name without a dot gives -1
		// here, and substring throws.
		int dot = fileName.indexOf('.');
		String stem = fileName.substring(0, dot);
		String extension = fileName.substring(dot);
		if (ExtractUtil.keyDataExtractType().equals(jobType)) {
			return remoteDir + "/" + PROCESSED_PREFIX + stem + "_" + jobId + extension;
		}
		if (ExtractUtil.keyMetadataExtractType().equals(jobType)) {
			// A mark left by an earlier metadata extract is replaced, not added to.
			int mark = stem.indexOf(META_EXTRACT_MARK);
			// With mark > 0, a stem that starts with _MD_ is kept whole. ORDERS_1_MD_7.csv.gz for
			// job 8 gives ORDERS_1_MD_8.csv.gz.
			return remoteDir + "/" + (mark > 0 ? stem.substring(0, mark) : stem) + META_EXTRACT_MARK + jobId + extension;
		}
		return null;
	}

	public static boolean isGuardRailDisabled(Properties props) {
		// Any value other than "true", in any case, leaves the guard rail on.
		return Boolean.parseBoolean(props.getProperty(GUARD_RAIL_DISABLED, "false"));
	}

	public static long jmcMaxFileSizeLimitInMb(Properties props) {
		String limit = props.getProperty(MAX_FILE_SIZE_LIMIT_IN_MB);
		// A value that is not a whole number makes parseLong throw NumberFormatException, which is
		// not caught here.
		return limit == null ? DEFAULT_MAX_FILE_SIZE_LIMIT_IN_MB : Long.parseLong(limit);
	}

	/**
	 * A file over the limit is left out and noted on the data store, unless the guard rail is
	 * disabled.
	 */
	public static boolean isValidFileSize(boolean isGuardRailDisabled, long maxFileSizeLimitInMb, long fileSizeInMb,
			String fileName, ExtractDataStore extractDataStore) {
		// The limit is inclusive: a 5 MB file passes a 5 MB limit. A file let through because the
		// guard rail is disabled is not noted on the data store.
		if (isGuardRailDisabled || fileSizeInMb <= maxFileSizeLimitInMb) {
			return true;
		}
		logger.warn("File {} of {} MB exceeds the limit of {} MB and is left out", fileName, fileSizeInMb,
				maxFileSizeLimitInMb);
		extractDataStore.addFileExceedingSizeLimit(fileName);
		return false;
	}
}
