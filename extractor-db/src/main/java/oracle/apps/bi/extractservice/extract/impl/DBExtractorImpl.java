/*
 * Implements the extractor contract for a relational database source, with a DBClient doing the
 * SQL work. init (or verifyConnection) merges the config into properties and opens the connection.
 * init also parses an optional JSON map of flashback version columns and gives dbClient its
 * flashback and stream column alias maps. Metadata methods run queries through dbClient and copy
 * each row into DataStoreInfo or DataStoreMeta lists, along with incremental flags, column flags
 * and foreign key links. Data methods point dbClient at one data store, choose a query form and
 * return the open ResultSet wrapped in DBExtractQueryResult, which the caller must close. Most
 * methods read dbClient or properties, so one of those setup calls has to come first.
 */
package oracle.apps.bi.extractservice.extract.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.exception.ExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.Extractor;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.extract.impl.DBClient.QueryInfo;
import oracle.apps.bi.extractservice.extract.impl.constant.DBExtractConstant;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.Offering;
import oracle.apps.bi.extractservice.model.RuntimeLogicalDataStoreMapInfo;
import oracle.apps.bi.extractservice.model.TableLink;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Prototype scope gives every bean lookup a new instance, so dbClient, properties and the cached
 * list of data stores belong to one extractor.
 */
@Component
@Scope("prototype")
public class DBExtractorImpl implements Extractor {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	protected static final String LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
	/**
	 * Stays null until init, verifyConnection or setProperties runs; fillDataStoreCols and the
	 * flag setters read it without a null check.
	 */
	protected Properties properties = null;
	protected DBClient dbClient;
	/**
	 * Property key whose value, when not blank, is parsed as JSON into
	 * jmcFlashbackVersionColumnsMap during init.
	 */
	private static final String EXRTSVC_DB_FLASHBACK_VERSION_COLUMNS="EXRTSVC_DB_FLASHBACK_VERSION_COLUMNS";
	/**
	 * These message fragments are matched with contains against the exception message plus the
	 * root cause stack trace in updateSubStatus.
	 */
	private static final String INVALID_CREDENTIALS_MESSAGE = "ORA-01017: invalid username/password";
	private static final String HOST_NOT_REACHABLE_MESSAGE = "IO Error: Unknown host specified";
	private static final String HOST_NOT_REACHABLE_MESSAGE1 = "IO Error: The Network Adapter could not establish the connection";
	private static final String INVALID_SID_MESSAGE = "ORA-12505, TNS:listener does not currently know of SID given in connect descriptor";
	private static final String INVALID_SERVICE_MESSAGE = "ORA-12514, TNS:listener does not currently know of service requested in connect descriptor";
	/**
	 * Matches any character that is not an ASCII letter or digit; fillDataStoreCols replaces each
	 * one with an underscore, so "ORDER-ID" becomes "ORDER_ID".
	 */
	private static final Pattern PATTERN_COL_NAME_NON_ALPHA_NUMERIC = Pattern.compile("[^a-zA-Z0-9]");
	/**
	 * Both patterns are reassigned on every fillDataStoreCols call from properties and converted
	 * by ExtractUtil.sqlToJavaPattern; they are checked for null before use.
	 */
	String PATTERN_LUD, PATTERN_IED;

	/**
	 * Lazy cache of the data store list, filled on the first
	 * getFlashbackIncrementalDataStoresExceptionList call and never reset afterwards, even when
	 * properties is replaced.
	 */
	Set<String> flashbackIncrementalDataStores;

	@Autowired
	protected DbExtractorUtil dbExtractorUtil;

	/**
	 * Set by init; holds an empty map when the flashback version columns property is blank.
	 */
	Map<String, DataStoreColumnMeta> jmcFlashbackVersionColumnsMap;

	public DBExtractorImpl() {
		logger.info("Initializing DBExtractorImpl");
	}

	public String getSourceType() {
		return "ORACLE_DB";
	}

	@Override
	public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
		logger.info("Querying data for data store: " + extractDataStore.getName());
		// createQuery, getMissingColumns and the other dbClient builders used here take no data
		// store argument, so this call must come before them.
		dbClient.setDataStore(extractDataStore);

		String query = buildQuery(extractDataStore);
		// Read before the query runs and returned with its result, so callers can see which
		// expected columns the source lacked.
		List<String> missingColumns = dbClient.getMissingColumns();

		QueryInfo queryInfo = dbClient.runQuery("Data Extract Query: ", query);
		// The ResultSet is left open for the caller to read; DBExtractQueryResult.close releases
		// it together with its statement.
		return new DBExtractQueryResult(queryInfo.rs, missingColumns);
	}



	/**
	 * Picks the query form. Logical stores go straight to dbClient with a "1" or "0" incremental
	 * flag and skip every check below. Other stores first validate flashback or stream version
	 * columns, then may have their flashback and ROWSCN flags cleared, and finally take the first
	 * matching branch in the order flashback, ROWSCN, stream, plain.
	 */
	private String buildQuery(ExtractDataStore extractDataStore) {
		if (extractDataStore.isLogicalDataStore()) {
			String incremental = "0";
			if (extractDataStore.isIncrementalExtract()) {
				incremental = "1";
			}
			return dbClient.buildQueryForLogicalDataStore(incremental);
		}

		// This validation runs before the override below, so it still happens when the flags end
		// up cleared.
		if(extractDataStore.getDataStore().getIsFlashbackIncremental()){
			dbClient.validateVersionColumnsAvailability(jmcFlashbackVersionColumnsMap);
		}
		if(extractDataStore.getDataStore().getIsStreamIncremental()){
      dbClient.checkIfStreamIncrVersionColumnsAvailable(extractDataStore);
    }
    
		// The flags are cleared on the DataStore object the store holds, so the change outlasts
		// this call. For example, a store marked flashback that has a last extract date and a LUD
		// column gets both flags cleared here.
		if(extractDataStore.hasLastExtractDate() && extractDataStore.hasLastUpdateColumns()){
			logger.info("Setting the isFlashbackIncremental and isRowScnIncremental flag as false as LUD is passed" +
					" and datastore has LUD columns");
			extractDataStore.getDataStore().setIsFlashbackIncremental(false);
			extractDataStore.getDataStore().setIsRowScnIncremental(false);
		}

		String query;
		if (extractDataStore.isFlashbackIncrementalExtract()){
			logger.info("isFlashbackIncrementalExtract: {}",true);
			query = dbClient.createFlashBackIncrQuery();
		}else if(extractDataStore.isRowScnIncrementalExtract()){
			logger.info("isRowScnIncrementalExtract: {}",true);
			query = dbClient.createRowScnIncrQuery();
		}else if (extractDataStore.isStreamIncrementalExtract()){
      logger.info("isStreamIncrementalExtract: {}",true);
      // No query is built for stream incremental extracts
      return null;
    }else {
			logger.info("Creating query");
			query = dbClient.createQuery();
		}

		return query;
	}

	/**
	 * Maps each version column name actually used to its default name. With a null or empty input
	 * every default maps to itself. If the JSON maps default key K to a column meta named N, the
	 * result holds N -> K, and any default without a JSON entry keeps K -> K.
	 */
	public Map<String, String> populateFlashbackVersionsColumnAliasMap(final Map<String, DataStoreColumnMeta> jmcFlashbackVersionColumns) {
		final Map<String, String> flashbackVersionsColumnAliasMap;

		if(CollectionUtils.isEmpty(jmcFlashbackVersionColumns)){
			flashbackVersionsColumnAliasMap = getDefaultFlashbackColumnAliasMap();
			logger.info("populating default flashbackVersionColumnAliasMap: {}", flashbackVersionsColumnAliasMap);
		} else{
			flashbackVersionsColumnAliasMap = getJMCFlashbackColumnAliasMap(jmcFlashbackVersionColumns);
			logger.info("populating jmcFlashbackVersionColumnAliasMap: {}", flashbackVersionsColumnAliasMap);

		}

		return flashbackVersionsColumnAliasMap;
	}

	private static Map<String, String> getJMCFlashbackColumnAliasMap(Map<String, DataStoreColumnMeta> jmcFlashbackVersionColumns) {
		// Only keys of the default map are kept, so extra JSON entries are ignored.
		// Collectors.toMap throws IllegalStateException when two defaults resolve to the same
		// name.
		return DBExtractConstant.DEFAULT_FLASHBACK_VERSION_COLUMN_MAP.entrySet().stream()
			.collect(Collectors.toMap(e -> jmcFlashbackVersionColumns.containsKey(e.getKey()) ? jmcFlashbackVersionColumns.get(e.getKey()).getName() : e.getKey(), Map.Entry::getKey));
	}

	private static Map<String, String> getDefaultFlashbackColumnAliasMap() {
		return DBExtractConstant.DEFAULT_FLASHBACK_VERSION_COLUMN_MAP.entrySet().stream()
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getKey));
	}

	/**
	 * Stream alias map is always the identity map of the default stream version columns; no
	 * property overrides it.
	 */
	private static Map<String, String> getDefaultStreamColumnAliasMap() {
		return DBExtractConstant.DEFAULT_STREAM_INCR_VERSION_COLUMN_MAP.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getKey));
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStores() {
		return extractDataStoresByName(null);
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumns() {
		return extractDataStoreColumnsByName(null);
	}

	/**
	 * Blank or null input gives an empty mutable map. Malformed JSON makes Gson throw, and init
	 * wraps that in DataExtractException.
	 */
	private Map<String, DataStoreColumnMeta> parseJmcFlashbackVersionColumns(final String versionColumnsFlashback) {
		if(StringUtils.isBlank(versionColumnsFlashback)){
			return new HashMap<>();
		}

		Gson gson = new Gson();
		return gson.fromJson(versionColumnsFlashback,
				new TypeToken<Map<String, DataStoreColumnMeta>>() {
				}.getType());
	}

	/**
	 * Builds the full list before returning, so the result set is closed by the time the caller
	 * iterates. Rows for FDI_LOGICAL_QUERIES_TABLE are skipped, and each kept store gets its
	 * incremental flags from the instance properties.
	 */
	public Iterator<DataStoreInfo> extractDataStoresByName(final Set<String> dataStoreNames) {
		final String query = dbClient.createExtractDataStoresQuery(dataStoreNames, false);
		QueryInfo queryInfo = dbClient.runQuery("Meta Data Query by Name: ", query);

		final ArrayList<DataStoreInfo> dataStoreInfoList = new ArrayList<>();
		// try-with-resources closes the QueryInfo on both success and failure; any error,
		// including a null DATA_STORE_NAME reaching equals, is rethrown as ExtractException.
		try (QueryInfo qryInfo = queryInfo) {
			while (qryInfo.rs.next()) {
				final String tableName = qryInfo.rs.getString("DATA_STORE_NAME");
				final String label = qryInfo.rs.getString("DATA_STORE_LABEL");
				if(tableName.equals(DBExtractConstant.FDI_LOGICAL_QUERIES_TABLE)) continue;
				final DataStoreInfo dataStoreInfo = new DataStoreInfo();
				dataStoreInfo.setName(tableName);
				dataStoreInfo.setLabel(label);

				setFlashbackRowScnAndStream(dataStoreInfo, properties);
				dataStoreInfoList.add(dataStoreInfo);
			}
		} catch (Exception e) {
			String msg = "Error extractDataStoresByName";
			logger.error(msg, e);
			throw new ExtractException(msg, e);
		}

		return dataStoreInfoList.iterator();
	}

	/**
	 * Rows must arrive grouped by DATA_STORE_NAME. A new DataStoreMeta starts whenever the name
	 * differs from the previous row's. Inside one group, the first row for each sanitized column
	 * name wins and later duplicates are dropped. Foreign key links are added afterwards by a
	 * second query.
	 */
	public void fillDataStoreCols(final Set<String> dataStoreNames, final List<DataStoreMeta> dataStoreMetas, final ResultSet rs)
			throws SQLException {
		// Never holds more than the current group's name, so it acts as a previous-name check
		// rather than a set of all names seen.
		final Set<String> prevDataStoreNameSet = new HashSet<>();
		final Map<String, DataStoreColumnMeta> columnMap = new HashMap<>();
		List<DataStoreColumnMeta> cols = null;
		final Map<String, DataStoreMeta> dataStoreNameToMetaMap = new HashMap<>();

		// Default pattern match
		PATTERN_LUD = properties.getProperty(DBExtractConstant.LAST_UPDATED_DATE_PATTERN, null);
		PATTERN_LUD = ExtractUtil.sqlToJavaPattern(PATTERN_LUD);
		PATTERN_IED = properties.getProperty(DBExtractConstant.INITIAL_CREATION_DATE_PATTERN, null);
		PATTERN_IED = ExtractUtil.sqlToJavaPattern(PATTERN_IED);

		// populate dataStore columns
		while (rs.next()) {
			final String tableName = rs.getString("DATA_STORE_NAME");
			// Rows A, A, B give two metas. Rows A, B, A give three, and dataStoreNameToMetaMap
			// ends up pointing at the last A, so links go only to that one.
			if (!prevDataStoreNameSet.contains(tableName)) {
				prevDataStoreNameSet.clear();
				columnMap.clear();
				cols = new ArrayList<>();
				final DataStoreMeta dataStoreMeta = new DataStoreMeta();
				dataStoreMeta.setName(tableName);
				dataStoreMeta.setColumns(cols);
				dataStoreMetas.add(dataStoreMeta);
				prevDataStoreNameSet.add(tableName);
				dataStoreNameToMetaMap.put(tableName, dataStoreMeta);
			}

			final String isPrimaryKey = rs.getString("IS_PRIMARY_KEY");
			final String isLastUpdateDate = rs.getString("IS_LAST_UPDATE_DATE");
			final String keySequence = rs.getString("KEY_SEQUENCE");

			final String aliasName = rs.getString("COLUMN_NAME");
			// The dedupe key is the sanitized name, so "A-B" and "A B" both become "A_B" and only
			// the first is kept.
			String columnName = PATTERN_COL_NAME_NON_ALPHA_NUMERIC.matcher(aliasName).replaceAll("_");
			if (!columnMap.containsKey(columnName)) {
				final String comments = rs.getString("COLUMN_LABEL");
				String dataType = rs.getString("DATA_TYPE");
				String dataLength = rs.getString("WIDTH");
				String dataPrecision = rs.getString("PRECISION");
				String dataScale = rs.getString("SCALE");
				final String primaryKey = rs.getString("pk");

				// Any type containing TIMESTAMP, such as one carrying a fractional precision or a
				// time zone, is reduced to plain TIMESTAMP with no precision or scale.
				if(dataType.toUpperCase().contains("TIMESTAMP")){
					dataType = "TIMESTAMP";
					dataPrecision = null;
					dataScale = null;
				}

				final DataStoreColumnMeta dataStoreColumnMeta = new DataStoreColumnMeta();

				// Geometry columns are reported as the extractor's string type with its size. The
				// conversion expression wraps the sanitized column name under the table alias t.
				if(dataType.toUpperCase().contains("SDO_GEOMETRY")){
					dataType = ExtractorUtil.getStringDataType();
					dataLength = String.valueOf(ExtractorUtil.getSize(ExtractorUtil.getStringDataType()));
					dataPrecision=null;
					dataScale=null;
					dataStoreColumnMeta.setColConversion("SDO_UTIL.TO_WKTGEOMETRY(t."+columnName+")");
				}
				dataStoreColumnMeta.setName(columnName);
				dataStoreColumnMeta.setLabel(comments);
				dataStoreColumnMeta.setDataType(dataType);
				dataStoreColumnMeta.setSize(dataLength);
				dataStoreColumnMeta.setPrecision(dataPrecision);
				dataStoreColumnMeta.setScale(dataScale);

				// The alias keeps the raw source name only when sanitizing changed it; otherwise
				// it stays unset.
				if (!aliasName.equals(columnName))
					dataStoreColumnMeta.setAlias(aliasName);

				// Either a non-null pk value or IS_PRIMARY_KEY equal to "1" marks the key, and a
				// key sequence is recorded only in that case.
				if (primaryKey != null || "1".equals(isPrimaryKey)) {
					dataStoreColumnMeta.setIsPrimaryKey(true);
					dataStoreColumnMeta.setKeySequence(keySequence);
				}

				// Matching is whole-string and case-insensitive because both sides are lowercased.
				// The fallback needs a name ending in "date": "last_update_date" matches but
				// "last_update_date_x" does not.
				if (PATTERN_LUD != null && columnName.toLowerCase().matches(PATTERN_LUD.toLowerCase())) {
					dataStoreColumnMeta.setIsLastUpdateDate(true);
				} else if (columnName.toLowerCase().matches(".*last.*update.*date"))
					dataStoreColumnMeta.setIsLastUpdateDate(true);

				// The flags are only ever set to true, so the source flag, the pattern and the
				// fallback combine as an OR.
				if ("1".equals(isLastUpdateDate))
					dataStoreColumnMeta.setIsLastUpdateDate(true);

				// Creation date has no fallback pattern; without the property, no column is
				// flagged.
				if (PATTERN_IED != null && columnName.toLowerCase().matches(PATTERN_IED.toLowerCase())) {
					dataStoreColumnMeta.setIsCreationDate(true);
				}

				columnMap.put(columnName, dataStoreColumnMeta);
				cols.add(dataStoreColumnMeta);
			}
		}
		// Skips the links query when the result set had no rows.
		if (!dataStoreNameToMetaMap.isEmpty())
			fillDataStoreColumnLinks(dataStoreNames, dataStoreNameToMetaMap);
	}

	private void fillDataStoreColumnLinks(final Set<String> dataStoreNames,
			final Map<String, DataStoreMeta> dataStoreNameToMetaMap) {
		// Any failure here is logged and swallowed, so the metadata is still returned, just
		// without links.
		try {
			final String query = dbClient.createExtractDataStoreColumnLinksQuery(dataStoreNames);

			try (QueryInfo queryInfo = dbClient.runQuery("DataStoreColumnLinks - ", query);) {
				ResultSet rs = queryInfo.rs;

				// populate dataStore column links
				while (rs.next()) {
					final String tableName = rs.getString("TABLE_NAME");
					DataStoreMeta dataStoreMeta = dataStoreNameToMetaMap.get(tableName);
					// Link rows for tables or columns not collected by fillDataStoreCols are
					// ignored; each match appends one TableLink of type "keys".
					if (dataStoreMeta == null)
						continue;

					final String columnName = rs.getString("COLUMN_NAME");
					DataStoreColumnMeta dataStoreColumnMeta = dataStoreMeta.getDataStoreColumnMetaByName(columnName);
					if (dataStoreColumnMeta == null)
						continue;

					final TableLink tableLink = new TableLink();
					tableLink.setFktable_name(rs.getString("FK_TABLE_NAME"));
					tableLink.setFkcolumn_name(rs.getString("FK_COLUMN_NAME"));
					tableLink.setFk_name(rs.getString("CONSTRAINT_NAME"));
					tableLink.setType("keys");
					dataStoreColumnMeta.getOrCreateTableLink().add(tableLink);
				}
			}
		} catch (Exception e) {
			logger.error("Error fillDataStoreColumnLinks", e);
		}
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dataStoreNames) {
		final String query = dbClient.createExtractDataStoreColumnsQuery(dataStoreNames);
		QueryInfo queryInfo = dbClient.runQuery("Meta Data Query for Column by Name : ", query);

		final ArrayList<DataStoreMeta> dataStoreMetaList = new ArrayList<>();

		// qryInfo and queryInfo are the same object; the QueryInfo is closed after the columns and
		// links are filled, and a SQLException is rethrown unchecked.
		try (QueryInfo qryInfo = queryInfo;) {
			fillDataStoreCols(dataStoreNames, dataStoreMetaList, queryInfo.rs);
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}

		return dataStoreMetaList.iterator();
	}

	public Map<String, String> getVersion() {
		return ExtractUtil.getDefaultVersionMap();
	}

	/**
	 * Returns null rather than an empty iterator, so callers must check for null.
	 */
	@Override
	public Iterator<DataStoreInfo> extractDataStoresByOfferings(Set<Offering> offerings) {
		// Not Supported
		return null;
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByOfferings(Set<Offering> offerings) {
		// Not Supported
		return null;
	}

	/**
	 * Only logs; it does not stop a query already running on dbClient.
	 */
	public void cancel() {
		logger.info("Extractor cancel invoked");
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Replaces properties and dbClient, opens the connection and then installs both alias maps.
	 * Any failure in these steps, including JSON parsing, surfaces as DataExtractException.
	 */
	@Override
	public void init(ExtractorConfig config) {
		properties = new Properties();
		ExtractUtil.putAllMap(properties, config.getConfig());
		ExtractUtil.putAllMap(properties, config.getAdhocConfig());

		dbClient = new DBClient(properties);
		try {
			dbClient.createConnection("CreateConn");

			final String jmcFlashbackVersionColumns = properties.getProperty(EXRTSVC_DB_FLASHBACK_VERSION_COLUMNS);
			jmcFlashbackVersionColumnsMap = parseJmcFlashbackVersionColumns(jmcFlashbackVersionColumns);


			dbClient.setFlashbackColumnAliasMap(populateFlashbackVersionsColumnAliasMap(jmcFlashbackVersionColumnsMap));
			dbClient.setStreamColumnAliasMap(getDefaultStreamColumnAliasMap());

		} catch (Exception e) {
			logger.error("Error in CreateConn", e);
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	public void setDBClient(DBClient client) {
		dbClient = client;
	}

	@Override
	public void close() throws Exception {
		logger.info("Closing DBExtractorImpl");
		ExtractUtil.free(dbClient);
	}

	/**
	 * Always reports that the data store and its columns exist; only the missing column list
	 * varies. missingColumns must be non-null. getMissingColumns returns a new HashSet, so
	 * duplicates collapse and order is lost.
	 */
	static class DBExtractQueryResult implements ExtractQueryResult {
		private final ResultSet resultSet;
		final List<String> missingColumns;

		DBExtractQueryResult(final ResultSet resultSet, final List<String> missingColumns) {
			this.resultSet = resultSet;
			this.missingColumns = missingColumns;
		}

		@Override
		public ResultSet getResultSet() {
			return resultSet;
		}

		@Override
		public boolean isMissingDataStore() {
			return false;
		}

		@Override
		public boolean isMissingAllColumns() {
			return false;
		}

		@Override
		public boolean hasMissingColumns() {
			return !missingColumns.isEmpty();
		}

		@Override
		public Set<String> getMissingColumns() {
			return new HashSet<>(missingColumns);
		}

		@Override
		public void close() throws Exception {
			// The statement that made the result set is closed with it, freeing its cursor; a result
			// set a writer already closed no longer names it.
			try (Statement statement = resultSet.isClosed() ? null : resultSet.getStatement()) {
				// The result set closes first; the statement closes as the try block ends, and
				// try-with-resources skips it when it is null.
				resultSet.close();
			}
		}
	}

	/**
	 * Sets the connection retry limit property to 0 before connecting and classifies any failure
	 * into the summary before rethrowing. It does not set the alias maps that init sets.
	 */
	public void verifyConnection(ExtractorConfig config, TaskExecutionSummary taskExecutionSummary){
		properties = new Properties();
		ExtractUtil.putAllMap(properties, config.getConfig());
		ExtractUtil.putAllMap(properties, config.getAdhocConfig());
		properties.put(ExtractUtil.keyDBConnRetryLimit(), "0");

		dbClient = new DBClient(properties);
		try {
			dbClient.createConnection("CreateConn");
		} catch (Exception e) {
			logger.error("Error in CreateConn", e);
			updateSubStatus(e, taskExecutionSummary);
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	/**
	 * Appends the root cause stack trace to the message, so the text stored on the summary can be
	 * long. The checks run in a fixed order: credentials, SID, service, host, with
	 * InternalServerError for anything else. A root cause carrying the credentials fragment
	 * therefore yields "InvalidCredentials" even if the outer message differs.
	 */
	private void updateSubStatus(Exception e, TaskExecutionSummary taskExecutionSummary) {
		String eMessage = e.getMessage();
		Throwable rootCause = ExceptionUtils.getRootCause( e );

		if(rootCause != null){
			eMessage = eMessage + "," + ExceptionUtils.getStackTrace( rootCause );
		}

		String subStatus = null;
		if(eMessage.contains(INVALID_CREDENTIALS_MESSAGE)){
			subStatus = "InvalidCredentials";
		} else if(eMessage.contains(INVALID_SID_MESSAGE)){
			subStatus = "InvalidSid";
		} else if(eMessage.contains(INVALID_SERVICE_MESSAGE)){
			subStatus = "InvalidServiceName";
		} else if(eMessage.contains(HOST_NOT_REACHABLE_MESSAGE)||eMessage.contains(HOST_NOT_REACHABLE_MESSAGE1)){
			subStatus = "NotReachable";
		} else {
			subStatus = "InternalServerError";
		}
		taskExecutionSummary.setSubStatus(subStatus);
		taskExecutionSummary.setMessage(eMessage);
	}

	/**
	 * Writes zero retry limits into the caller's config map before init, so the connection and
	 * query fail on the first error. A failure inside init is not caught here, so no sub status is
	 * set for it.
	 */
	@Override
	public void testExtract(ExtractorConfig config, ExtractDataStore extractDataStore, TaskExecutionSummary taskExecutionSummary) {
		config.getConfig().put(ExtractUtil.keyDBConnRetryLimit(), "0");
		config.getConfig().put(ExtractUtil.keyDBExtractQueryRetryLimit(), "0");

		init(config);

		// Prefixing 1=2 keeps the query valid but returns no rows. For example, the filter
		// STATUS='A' becomes "1=2 AND (STATUS='A')". The change is made on the caller's data store
		// object.
		if(extractDataStore.hasFilters()) {
			extractDataStore.setFilters("1=2 AND (" + extractDataStore.getFilters() +")");
		} else {
			extractDataStore.setFilters("1=2");
		}
		// The result is closed as soon as the query succeeds; no rows are read.
		try (ExtractQueryResult result = queryData(extractDataStore);){
			taskExecutionSummary.setStatus("SUCCEEDED");
			logger.info("DBExtractorImpl Test Extract is a success");
		} catch(Exception e) {
			logger.error("Error in testExtract", e);
			updateSubStatus(e, taskExecutionSummary);
			throw new DataExtractException(e.getMessage(), e);
		}
	}

  /**
   * Get List of flashbackIncrementalDataStores exception list from Properties
   */
  public Set<String> getFlashbackIncrementalDataStoresExceptionList() {
    // Cached after the first call; later property changes have no effect.
    if (flashbackIncrementalDataStores != null) {
      return flashbackIncrementalDataStores;
    }


    if (properties == null) {
      flashbackIncrementalDataStores = Collections.emptySet();
      return flashbackIncrementalDataStores;
    }

	  String listOfFbaIncrDatastoresStr = getFbaDatastoreList();

    if (StringUtils.isBlank(listOfFbaIncrDatastoresStr)) {
      flashbackIncrementalDataStores = Collections.emptySet();
      return flashbackIncrementalDataStores;
    }

    // The -1 limit keeps trailing empty entries, so "A, b ," gives "A", "b" and "" after
    // stripping. The case-insensitive TreeSet then makes "a" match "A".
    String[] dataStoreNames = listOfFbaIncrDatastoresStr.split(",", -1);
    flashbackIncrementalDataStores = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    flashbackIncrementalDataStores.addAll(Arrays.asList(StringUtils.stripAll(dataStoreNames)));
    return flashbackIncrementalDataStores;
  }

	private String getFbaDatastoreList() {
		String listOfFbaIncrDatastoresStr;

		// When INCREMENTAL_STRATEGY is present, the general list is used; otherwise the flashback
		// exception list is used.
		if(properties.containsKey("INCREMENTAL_STRATEGY")){
			listOfFbaIncrDatastoresStr = properties.getProperty("INCR_DATASTORES_LIST");
		} else {
			listOfFbaIncrDatastoresStr = properties.getProperty("FBA_INCR_DATASTORES_EXCEPTION_LIST");
		}
		return listOfFbaIncrDatastoresStr;
	}

	/**
	 * True when the name is absent from the list; with an empty list every store counts as
	 * flashback incremental.
	 */
	public boolean isFlashbackIncrementalDataStore(String dataStoreName) {
    return !getFlashbackIncrementalDataStoresExceptionList().contains(dataStoreName);
  }

    /**
     * Sets the flashback, ROWSCN or stream incremental flag of the data store according to
     * INCREMENTAL_STRATEGY; without that property, uses ENABLE_FLASHBACK_INCREMENTAL and the
     * ROWSCN settings instead.
     */
	public void setFlashbackRowScnAndStream(DataStoreInfo dataStoreInfo, Properties properties) {
		// Strategy values are compared case-insensitively. Only FBA, ROWSCN and GG set a flag, and
		// any other value leaves all three flags untouched.
		if(properties.containsKey("INCREMENTAL_STRATEGY")){

			if (StringUtils.equalsIgnoreCase(properties.getProperty("INCREMENTAL_STRATEGY"), "FBA")){
				setFlashBackIncrementalFlag(dataStoreInfo);
			}

			if(StringUtils.equalsIgnoreCase(properties.getProperty("INCREMENTAL_STRATEGY"), "ROWSCN")){
				setRowscnIncrementalFlag(dataStoreInfo);
			}

			if(StringUtils.equalsIgnoreCase(properties.getProperty("INCREMENTAL_STRATEGY"),"GG")){
				setGoldenGateIncrementalFlag(dataStoreInfo);
			}

		}else{

			if (StringUtils.equalsIgnoreCase(properties.getProperty("ENABLE_FLASHBACK_INCREMENTAL"),"true")) {
				dataStoreInfo.setFlashbackIncremental(isFlashbackIncrementalDataStore(dataStoreInfo.getName()));
			}

			// Reads the instance properties field here, while the membership check reads the
			// parameter.
			if (dbExtractorUtil.isOraRowScnEnabled(this.properties)) {
				dataStoreInfo.setRowScnIncremental(dbExtractorUtil.isOraRowScnIncrementalDataStore(dataStoreInfo.getName(),
						properties));
			}
		}

	}

	/**
	 * Sets nothing when IS_INCLUSION_LIST is absent. With "false" in any case, the util result is
	 * used as is; with any other value, its negation is used.
	 */
	private void setGoldenGateIncrementalFlag(DataStoreInfo dataStoreInfo) {
		if(properties.containsKey("IS_INCLUSION_LIST")) {

			if (StringUtils.equalsIgnoreCase(properties.getProperty("IS_INCLUSION_LIST"), "false")){
        dataStoreInfo.setStreamIncremental(dbExtractorUtil.isStreamIncrementalDataStore(dataStoreInfo.getName(),
            properties));
			}else{
        dataStoreInfo.setStreamIncremental(!dbExtractorUtil.isStreamIncrementalDataStore(dataStoreInfo.getName(),
            properties));
			}
		}
	}

	private void setRowscnIncrementalFlag(DataStoreInfo dataStoreInfo) {
		if(properties.containsKey("IS_INCLUSION_LIST")) {

			if (StringUtils.equalsIgnoreCase(properties.getProperty("IS_INCLUSION_LIST"), "false")){
				dataStoreInfo.setRowScnIncremental(dbExtractorUtil.isOraRowScnIncrementalDataStore(dataStoreInfo.getName(),
						properties));
			}else{
				dataStoreInfo.setRowScnIncremental(!dbExtractorUtil.isOraRowScnIncrementalDataStore(dataStoreInfo.getName(),
						properties));
			}
		}
	}

	/**
	 * With the list "A,B" and IS_INCLUSION_LIST "true", A gets true and C gets false because
	 * membership is negated twice. With "false", the listing excludes: A gets false and C gets
	 * true.
	 */
	private void setFlashBackIncrementalFlag(DataStoreInfo dataStoreInfo) {
		if(properties.containsKey("IS_INCLUSION_LIST")) {

			if (StringUtils.equalsIgnoreCase(properties.getProperty("IS_INCLUSION_LIST"), "false")){
				dataStoreInfo.setFlashbackIncremental(isFlashbackIncrementalDataStore(dataStoreInfo.getName()));
			}else{
				dataStoreInfo.setFlashbackIncremental(!isFlashbackIncrementalDataStore(dataStoreInfo.getName()));
			}
		}
	}


	@Override
	public Timestamp[] getMinMaxDate(final ExtractDataStore extractDataStore) {
		try {
			// The store name plus a dash prefixes dbClient's log messages; any failure is rethrown
			// as DataExtractException.
			final String premsg = extractDataStore.getName() + "-";
			dbClient.setDataStore(extractDataStore);
			return dbClient.getMinMaxDate(premsg);
		} catch (Exception e) {
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	@Override
	public ExtractQueryResult queryChunkByPkSeq(ExtractDataStore extractDataStore, String pkColumn, long fromVal,
			long toVal) {
		try {
			final String premsg = extractDataStore.getName() + "-";
			dbClient.setDataStore(extractDataStore);
			final QueryInfo queryInfo = dbClient.queryChunkByPkSeq(premsg, pkColumn, fromVal, toVal);

			List<String> missingColumns;
			// Missing columns are computed unless the store asks to skip metadata validation; a
			// null DataStore still gets them computed.
			if (extractDataStore.getDataStore() == null || !extractDataStore.getDataStore().isSkipMetadataValidation())
				missingColumns = dbClient.getMissingColumns();
			else
				missingColumns = Collections.emptyList();

			return new DBExtractQueryResult(queryInfo.rs, missingColumns);
		} catch (Exception e) {
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	@Override
	public ExtractQueryResult queryChunkByDateRange(ExtractDataStore extractDataStore, String fromDate,
			String toDate) {
		try {
			final String premsg = extractDataStore.getName() + "-";
			dbClient.setDataStore(extractDataStore);
			// The from and to dates are passed to dbClient as the strings received.
			final QueryInfo queryInfo = dbClient.queryChunkByDateRange(premsg, fromDate, toDate);

			List<String> missingColumns;
			if (extractDataStore.getDataStore() == null || !extractDataStore.getDataStore().isSkipMetadataValidation())
				missingColumns = dbClient.getMissingColumns();
			else
				missingColumns = Collections.emptyList();

			return new DBExtractQueryResult(queryInfo.rs, missingColumns);
		} catch (Exception e) {
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	@Override
	public long[] getMinMaxNumber(final ExtractDataStore extractDataStore, final String pkColumn) {
		try {
			final String premsg = extractDataStore.getName() + "-";
			dbClient.setDataStore(extractDataStore);
			return dbClient.getMinMaxNumber(premsg, pkColumn);
		} catch (Exception e) {
			throw new DataExtractException(e.getMessage(), e);
		}
	}

	@Override
	public boolean shouldPkChunkExtract(String sourceType, String chunkType, ExtractDataStore extractDataStore) {
		// Needs the exact, case-sensitive "PkSeqIncr" and at least one primary key column;
		// sourceType is not used.
		return "PkSeqIncr".equals(chunkType) && extractDataStore.hasPkColumns();
	}

	@Override
	public boolean shouldDateChunkExtract(String sourceType, String chunkType, ExtractDataStore extractDataStore) {
		// Needs the exact, case-sensitive "DateSeqIncr" and a creation date column, which comes
		// from the IED pattern in fillDataStoreCols.
		return "DateSeqIncr".equals(chunkType) && extractDataStore.hasCreationDateColumns();
	}

  @Override
  public Iterator<RuntimeLogicalDataStoreMapInfo> extractRuntimeLogicalDataStores() {
    return extractRuntimeLogicalDataStoresByName(null);
  }

	/**
	 * When the builder returns null or an empty string, no query runs and an empty iterator comes
	 * back. Each row is tagged with the "ORACLE_DB_DATA_EXTRACT" extract type.
	 */
	public Iterator<RuntimeLogicalDataStoreMapInfo> extractRuntimeLogicalDataStoresByName(final Set<String> dataStoreNames) {
		final String logicalDataStoresQuery = dbClient.createExtractDataStoresQuery(dataStoreNames, true);

		final ArrayList<RuntimeLogicalDataStoreMapInfo> runtimeLogicalDataStoreInfoList = new ArrayList<>();
		if(logicalDataStoresQuery != null && logicalDataStoresQuery.length() > 0){
			QueryInfo logicalQueryInfo = dbClient.runQuery("Logical Queries Metadata: ", logicalDataStoresQuery);
			try (QueryInfo qryInfo = logicalQueryInfo) {
				while (qryInfo.rs.next()) {
					final String logicalDataStoreName = qryInfo.rs.getString("LOGICAL_DATASTORE_NAME");
					final String sourceTableName = qryInfo.rs.getString("SOURCE_TABLE_NAME");
					final RuntimeLogicalDataStoreMapInfo runtimeLogicalDataStoreInfo = new RuntimeLogicalDataStoreMapInfo();
					runtimeLogicalDataStoreInfo.setLogicalName(logicalDataStoreName);
					runtimeLogicalDataStoreInfo.setSourceTableName(sourceTableName);
					runtimeLogicalDataStoreInfo.setExtractType(getSourceType() + "_DATA_EXTRACT");
					runtimeLogicalDataStoreInfoList.add(runtimeLogicalDataStoreInfo);
				}
			} catch (Exception e) {
				String msg = "Error extractDataStoresByName";
				logger.error(msg, e);
				throw new ExtractException(msg, e);
			}
		}

		return runtimeLogicalDataStoreInfoList.iterator();
	}
}
