/*
 * Extracts table and column metadata from a MySQL database and hands off data queries to the base
 * extractor, always within the database named in its properties. init or verifyConnection must run
 * first: they fill the inherited properties and dbClient fields that every later method reads.
 * Column metadata takes two queries, each bound to the database name: foreign-key rows become
 * table links keyed by table name followed by column name, then column rows are grouped into one
 * DataStoreMeta per table. A column is built from its first row and marked as a primary key by any
 * of its primary-key rows. verifyConnection also sorts connection failures into a sub-status on
 * the task summary.
 */
package oracle.apps.bi.extractservice.extract.impl;

import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_DATA_TYPE;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_KEY_SEQUENCE;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_KEY_TYPE;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_LABEL;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_NAME;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_PRECISION;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_SCALE;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_SIZE;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.COL_TBL;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.DATABASE_PROPERTY;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.EXTRACT_TYPE;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.Q_SEL_COLS;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.Q_SEL_F_KEYS;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.Q_SEL_TBLS;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.impl.client.MySqlClient;
import oracle.apps.bi.extractservice.extract.impl.constant.DBExtractConstant;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.Offering;
import oracle.apps.bi.extractservice.model.TableLink;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own instance, so the per-instance properties and
 * dbClient set by init are not shared between extractions.
 */
@Component
@Scope("prototype")
public class MySqlExtractorImpl extends DBExtractorImpl {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * The next three substrings are searched for in the exception message and root-cause stack
	 * trace that updateSubStatus builds, to classify a failed connection.
	 */
	private static final String INVALID_CREDENTIALS_MESSAGE = "Access denied for user";
	private static final String UNKNOWN_DATABASE = "Unknown database";
	private static final String COMMUNICATION_LINK_FAILURE = "Communications link failure";
	
	// Map to associate MySQL data types with their corresponding Oracle data types.
	private static final Map<String, String> columnToDataTypeMap = new HashMap<>();

	// Utility class for extracting and processing database metadata.
	@Autowired
	private DbExtractorUtil dbExtractorUtil;

	// Static block to populate the mapping between MySQL data types and their Oracle equivalents.
	static {
		columnToDataTypeMap.put("tinyint", "NUMBER");
		columnToDataTypeMap.put("smallint", "NUMBER");
		columnToDataTypeMap.put("int", "NUMBER");
		columnToDataTypeMap.put("bigint", "NUMBER");
		columnToDataTypeMap.put("decimal", "NUMBER");
		columnToDataTypeMap.put("float", "NUMBER");
		columnToDataTypeMap.put("double", "NUMBER");
		columnToDataTypeMap.put("char", "VARCHAR2");
		columnToDataTypeMap.put("varchar", "VARCHAR2");
		columnToDataTypeMap.put("tinytext", "VARCHAR2");
		columnToDataTypeMap.put("enum", "VARCHAR2");
		columnToDataTypeMap.put("set", "VARCHAR2");
		columnToDataTypeMap.put("json", "VARCHAR2");
		columnToDataTypeMap.put("uuid", "VARCHAR2");
		columnToDataTypeMap.put("mediumint", "NUMBER");
		columnToDataTypeMap.put("numeric", "NUMBER");
		columnToDataTypeMap.put("year", "NUMBER");
		columnToDataTypeMap.put("bit", "BOOLEAN");
		columnToDataTypeMap.put("date", "DATE");
		columnToDataTypeMap.put("datetime", "TIMESTAMP");
		columnToDataTypeMap.put("time", "VARCHAR2");
		columnToDataTypeMap.put("timestamp", "TIMESTAMP");
		columnToDataTypeMap.put("boolean", "NUMBER");
	}

	/**
	 * Only logs; no connection exists until init or verifyConnection runs.
	 */
	public MySqlExtractorImpl() {
		logger.info("Initializing MySqlExtractorImpl");
	}

	@Override
	public String getSourceType() {
		return EXTRACT_TYPE;
	}

	@Override
	public void init(ExtractorConfig extractorConfig) {
		// A fresh Properties on each call, so keys from an earlier init do not carry over; the
		// adhoc config is merged after the base config.
		properties = new Properties();

		ExtractUtil.putAllMap(properties, extractorConfig.getConfig());
		ExtractUtil.putAllMap(properties, extractorConfig.getAdhocConfig());

		// Job and request ids go into the same properties the client is built from, so the client
		// receives them.
		properties.put(ExtractUtil.keyJobId(), extractorConfig.getJobId());
		properties.put(ExtractUtil.keyRequestId(), extractorConfig.getRequestId());
		dbClient = new MySqlClient(properties);

		// Column names are left unquoted for this client.
		dbClient.setQuoteColumnNames(false);

		try {
			// Any connection failure is wrapped in DataExtractException with the same message and
			// the original as its cause.
			dbClient.createConnection("CreateConn");
		} catch (Exception e) {
			logger.error("Error in CreateConn", e);
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	@Override
	public void verifyConnection(ExtractorConfig extractorConfig, TaskExecutionSummary taskExecutionSummary) {
		properties = new Properties();

		ExtractUtil.putAllMap(properties, extractorConfig.getConfig());
		ExtractUtil.putAllMap(properties, extractorConfig.getAdhocConfig());
		// Unlike init, the retry limit is set to "0" and no job or request id is added, since this
		// call only checks that a connection can be made.
		properties.put(ExtractUtil.keyDBConnRetryLimit(), "0");
		try {
			// The client is built inside the try, so errors from building it are classified and
			// reported the same way as errors from connecting.
			dbClient = new MySqlClient(properties);

			dbClient.createConnection("CreateConn");
		} catch (Exception e) {
			logger.error("Error in CreateConn", e);
			// The sub-status is recorded before rethrowing, so the caller's summary carries the
			// classification even though the call fails.
			updateSubStatus(e, taskExecutionSummary);
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the version of the MySQL database and driver.
	 *
	 * @return A map containing the release and version of the MySQL database.
	 */
	@Override
	public Map<String, String> getVersion() {
		logger.info("MySQL getVersion");
		Map<String, String> mySqlRelease = new HashMap<>();
		try {
			// Reads the connection opened by init or verifyConnection; without one of them first,
			// dbClient is null here.
			DatabaseMetaData databaseMetaData = dbClient.getConnection().getMetaData();
			logger.info("MySQL driver version ---> {} major {}  minor {}", databaseMetaData.getDriverVersion(), databaseMetaData.getDriverMajorVersion(), databaseMetaData.getDriverMinorVersion());

			// Only database major and minor numbers are used, e.g. major 8 and minor 0 give "8.0",
			// stored under both keys; driver versions are only logged.
			String version = databaseMetaData.getDatabaseMajorVersion() + "." + databaseMetaData.getDatabaseMinorVersion();
			mySqlRelease.put("release", version);
			mySqlRelease.put("version", version);
		} catch (SQLException e) {
			logger.error("Error in getVersion ", e);
			throw new RuntimeException(e);
		}
		return mySqlRelease;
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStoresByOfferings(Set<Offering> offerings) {
		return null;
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByOfferings(Set<Offering> offerings) {
		return null;
	}

	@Override
	public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
		// Qualifies the store by database before the base query runs, e.g. database "sales" and
		// store "orders" give the alias "sales.orders".
		String fullName = properties.getProperty(DATABASE_PROPERTY) + "." + extractDataStore.getName();
		extractDataStore.getDataStore().setAlias(fullName);
		return super.queryData(extractDataStore);
	}

	/**
	 * This method will extract all the table names from the given schema=DATABASE.
	 * 
	 * @return an iterator over {@link DataStoreInfo} objects representing the extracted
	 *         table names.
	 * 
	 */
	@Override
	public Iterator<DataStoreInfo> extractDataStores() {
		// A null name set means no filter, so every table of the database is returned.
		return extractDataStoresByName(null);
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStoresByName(Set<String> dataStoreNames) {
		String premsg = "extractDataStoresByName - ";	
		
		// The table query, the database name and the optional name filter all go to the shared
		// utility, which builds the list.
		List<DataStoreInfo> dataStoreInfos = dbExtractorUtil.extractDataStores(premsg, Q_SEL_TBLS,
				properties.getProperty(DATABASE_PROPERTY), dbClient, dataStoreNames);

		return dataStoreInfos.iterator();

	}
	
	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumns() {
		// A null name set means columns of every table are returned.
		return extractDataStoreColumnsByName(null);
	}
	
	/**
	 * This method will extract all the table and column metadata from the given
	 * schema=DATABASE.
	 * 
	 * @return an iterator over DataStoreMeta objects
	 */
	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dataStoreNames) {
		String premsg = "extractDataStoreColumnsByName - ";
		int numRows = 0;
		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();
		Map<String, List<TableLink>> columnToTableLinksMap = new HashMap<>();

		// Foreign keys are read first because the column pass below looks up each column's table
		// links in the map built here.
		try (PreparedStatement fkeyPstmt = dbClient.getConnection().prepareStatement(Q_SEL_F_KEYS)) {
			// Bind the schema/database name.
			fkeyPstmt.setString(1, properties.getProperty(DATABASE_PROPERTY));
			try (DBClient.QueryInfo fkeyQueryInfo = dbClient.runPreparedStatementQuery(premsg, fkeyPstmt, Q_SEL_F_KEYS)) {
				// The map's keys are looked up below as table name followed by column name.
				columnToTableLinksMap = dbExtractorUtil.populateTableLinks(fkeyQueryInfo.rs, dataStoreNames);
			
				logger.info("{}extractDataStoreColumns count={}", premsg, numRows);
			}
		} catch (Exception e) {
			// Errors from either query are handed to the utility with the same message prefix.
			dbExtractorUtil.throwException(premsg, e);
		}

		// A second statement for the column rows, again with the database name as its only
		// parameter.
		try (PreparedStatement colPstmt = dbClient.getConnection().prepareStatement(Q_SEL_COLS)) {
			colPstmt.setString(1, properties.getProperty(DATABASE_PROPERTY));
			try (DBClient.QueryInfo colQueryInfo = dbClient.runPreparedStatementQuery(premsg, colPstmt, Q_SEL_COLS)) {
				
				// numRows is 0 at this point, so the logged and returned count is the number of
				// column rows that passed the name filter.
				numRows = populateDataStoreMeta(dataStoreMetas, colQueryInfo.rs, numRows, columnToTableLinksMap, dataStoreNames);
				logger.info("{}extractDataStoreColumns count={}", premsg, numRows);
			}
		} catch (Exception e) {
			dbExtractorUtil.throwException(premsg, e);
		}
		return dataStoreMetas.iterator();
	}

	/**
	 * Adds to dataStoreMetas in place and returns numRows plus the number of rows processed;
	 * currTableName holds at most one name, the table whose rows are being read.
	 */
	private int populateDataStoreMeta(List<DataStoreMeta> dataStoreMetas, ResultSet rs, int numRows,
			Map<String, List<TableLink>> columnToTableLinksMap, Set<String> dataStoreNames) throws SQLException {
		Set<String> currTableName = new HashSet<>();
		List<DataStoreColumnMeta> dataStoreColumnMeta = null;
		// Maps to temporarily store column metadata as you iterate through the result set.
		Map<String, DataStoreColumnMeta> columnMap = new HashMap<>();
		
		// Both patterns are read from properties on each call, converted to Java regular
		// expressions and stored in inherited fields that populateColumnMetadata reads for every
		// column.
		PATTERN_LUD = properties.getProperty(DBExtractConstant.LAST_UPDATED_DATE_PATTERN, null);
		PATTERN_LUD = ExtractUtil.sqlToJavaPattern(PATTERN_LUD);

		PATTERN_IED = properties.getProperty(DBExtractConstant.INITIAL_CREATION_DATE_PATTERN, null);
		PATTERN_IED = ExtractUtil.sqlToJavaPattern(PATTERN_IED);

		while (rs.next()) {
			String tableName = rs.getString(COL_TBL);
			// Rows of tables outside the filter are skipped and not counted.
			if (dataStoreNames != null&& !dataStoreNames.contains(tableName)) {
				continue;
			}
			// Clear the map when the table changes. Rows of one table need not come together (the
			// query has no ORDER BY), so a table seen before goes on in its own DataStoreMeta, its
			// column map refilled from the columns it has.
			if (!currTableName.contains(tableName)) {
				currTableName.clear();
				columnMap.clear();
				
				// Linear search over the tables gathered so far, so a table whose rows reappear
				// keeps a single entry.
				DataStoreMeta dataStoreMeta = dataStoreMetas.stream().filter(m -> m.getName().equals(tableName)).findFirst().orElse(null);
				if (dataStoreMeta == null) {
					dataStoreMeta = new DataStoreMeta();
					dataStoreMeta.setName(tableName);
					dataStoreMeta.setColumns(new ArrayList<DataStoreColumnMeta>());
					dataStoreMetas.add(dataStoreMeta);
				}
				dataStoreColumnMeta = dataStoreMeta.getColumns();
				// Refilling the map from existing columns stops a reappearing table from getting a
				// second copy of a column it already has.
				dataStoreColumnMeta.forEach(c -> columnMap.put(c.getName(), c));

				currTableName.add(tableName);
			}
			
			// dataStoreColumnMeta is always set here, because the branch above runs for the first
			// row that passes the filter.
			populateColumnMetadata(rs, columnToTableLinksMap, columnMap, dataStoreColumnMeta);
			numRows++;
		}
		return numRows;
	}

	/**
	 * columnMap and dataStoreColumnMeta both belong to the current table, so a new column is added
	 * to both to keep them in step.
	 */
	private void populateColumnMetadata(ResultSet rs, Map<String, List<TableLink>> columnToTableLinksMap,
			Map<String, DataStoreColumnMeta> columnMap, List<DataStoreColumnMeta> dataStoreColumnMeta) throws SQLException {
		String tableName = rs.getString(COL_TBL);
		String columnName = rs.getString(COL_NAME);

		// The key joins can return one row per constraint a column belongs to, in any order: the
		// first row for each column builds its metadata, and its primary-key row, whichever it is,
		// marks it as a primary key (see the else branch).
		if (!columnMap.containsKey(columnName)) {
			DataStoreColumnMeta columnMeta = new DataStoreColumnMeta();

			columnMeta.setName(columnName);
			// Only the first row seen for a column supplies its label, type, size, scale and
			// precision.
			columnMeta.setLabel(rs.getString(COL_LABEL));

			String dataType = rs.getString(COL_DATA_TYPE);
			String size = rs.getString(COL_SIZE);
			String scale = rs.getString(COL_SCALE);
			String precision = rs.getString(COL_PRECISION);
			// The type is mapped using both the static table above and the client's own type map.
			ExtractUtil.setFawDataTypeAndSize(columnMeta, size, scale, precision, dataType, columnToDataTypeMap,
					((MySqlClient) dbClient).getJmcColumnTypeToOracleTypeMap());

			// String.valueOf turns a null key type into "null", so columns in no constraint
			// compare as not primary without a null check.
			String keyType = String.valueOf(rs.getString(COL_KEY_TYPE));
			columnMeta.setIsPrimaryKey(keyType.equals("PRIMARY KEY"));

			if (columnMeta.isIsPrimaryKey()) {
				columnMeta.setKeySequence(rs.getString(COL_KEY_SEQUENCE));
			}

			// Both sides are lowercased so matching ignores case. The fallback applies whenever
			// the configured pattern is unset or fails to match. matches needs the whole name to
			// fit, so "LAST_UPDATE_DATE" qualifies but "last_update_date_tz" does not.
			if (PATTERN_LUD != null && columnName.toLowerCase().matches(PATTERN_LUD.toLowerCase())) {
				columnMeta.setIsLastUpdateDate(true);
			} else if (columnName.toLowerCase().matches(".*last.*update.*date")) {
				columnMeta.setIsLastUpdateDate(true);
			}

			// Creation date has no fallback pattern; it is set only when the configured pattern
			// exists and matches.
			if ((PATTERN_IED != null) && (columnName.toLowerCase().matches(PATTERN_IED.toLowerCase()))) {
				columnMeta.setIsCreationDate(true);
			}
			
			// Links use the same table-plus-column key as the foreign-key map; a column with no
			// foreign key gets null.
			columnMeta.setTableLink(columnToTableLinksMap.get(tableName + columnName));
			columnMap.put(columnName, columnMeta);
			dataStoreColumnMeta.add(columnMeta);
		} else if (String.valueOf(rs.getString(COL_KEY_TYPE)).equals("PRIMARY KEY")) {
			// A column read before, e.g. from its foreign-key row, is a primary key too when this
			// is its primary-key row, with this row's key sequence.
			DataStoreColumnMeta columnMeta = columnMap.get(columnName);
			columnMeta.setIsPrimaryKey(true);
			columnMeta.setKeySequence(rs.getString(COL_KEY_SEQUENCE));
		}
	}
	
	/**
	 * Appending the root cause's stack trace lets driver messages nested inside wrapper exceptions
	 * be found. Credentials are checked first, so a message with both an access-denied text and a
	 * link-failure text gives "InvalidCredentials".
	 */
	private void updateSubStatus(Exception e, TaskExecutionSummary taskExecutionSummary) {
		
		String eMessage = e.getMessage();
		Throwable rootCause = ExceptionUtils.getRootCause(e);
		if (rootCause != null) {
			eMessage = eMessage + "," + ExceptionUtils.getStackTrace(rootCause);
		}
		String subStatus = "";
		if (isInvalidCredential(eMessage)){
			subStatus = "InvalidCredentials";
		}else if (isNotReachable(eMessage)){
			subStatus = "NotReachable";
		}else {
			// Any failure matching neither text is reported as an internal error.
			subStatus = "InternalServerError";
		}
		taskExecutionSummary.setSubStatus(subStatus);
		// The summary's message is the combined text, not just the top-level message.
		taskExecutionSummary.setMessage(eMessage); 
	}
	
	private static boolean isNotReachable(String eMessage) {
		return eMessage.contains(COMMUNICATION_LINK_FAILURE);
	}
	
	private static boolean isInvalidCredential(String eMessage) {
		// An unknown database name is classed with bad credentials rather than as unreachable.
		return (eMessage.contains(INVALID_CREDENTIALS_MESSAGE) || eMessage.contains(UNKNOWN_DATABASE));
	}

	@Override
	public void close() throws Exception {
		// Base cleanup runs first; this class only adds a log line.
		super.close();

		logger.info("Closing MySqlExtractorImpl");
	}

}
