/*
 * Reads the source database's application catalog to list its tables and views as data stores,
 * describe their columns, and run the extract query for one data store. The listing methods run a
 * union over fnd_tables and fnd_views, optionally filtered by data store names or by application
 * short names, and map each row to a DataStoreInfo. The column methods run a second union that
 * also brings in audit primary-key columns, and fillDataStoreMeta folds those rows into one
 * DataStoreMeta per data store, with mapped data types and key sequences. All queries go through
 * the inherited dbClient, and the listing and column methods log failures and rethrow them as
 * unchecked exceptions.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.Offering;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance; queryData sets a data store on
 * dbClient, so instances are not meant to serve several extracts at once.
 */
@Component
@Scope("prototype")
public class EBSExtractorImpl extends DBExtractorImpl {
	private static final String EXTRACT_TYPE = "EBS";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * ORD_TYPE 1 sorts tables before views (2) within an application. The all_objects join keeps
	 * only catalog entries that exist as a TABLE object. The correlated subquery keeps only the
	 * most recently updated catalog row per table name, so a name registered more than once
	 * normally yields one row, though rows tied on that date would all remain. IS_EXTENSION is a
	 * constant NULL here.
	 */
	private static final String Q_ALL_DS_TAB_SOURCE =
"select a.application_short_name APP_CODE, 1 ORD_TYPE, TABLE_NAME DATASTORE_NAME, 'T' DS_TYPE, DESCRIPTION, NULL IS_EXTENSION from fnd_tables t join fnd_application a on t.application_id = a.application_id\n JOIN all_objects ab ON t.table_name = ab.object_name\nAND ab.object_type = 'TABLE'\nAND t.last_update_date = ( select max(st.last_update_date) from fnd_tables st\n where st.table_name = t.table_name )";

	/**
	 * Same shape as the table source, with views joined to all_objects rows of type VIEW and
	 * deduplicated by the latest fnd_views update date.
	 */
	private static final String Q_ALL_DS_VIEW_SOURCE =
"select a.application_short_name APP_CODE, 2 ORD_TYPE, VIEW_NAME DATASTORE_NAME, 'V' DS_TYPE, DESCRIPTION, NULL IS_EXTENSION from fnd_views v join fnd_application a on v.application_id = a.application_id\n JOIN all_objects ab ON v.view_name = ab.object_name\nAND ab.object_type = 'VIEW'\nAND v.last_update_date = ( select max(sv.last_update_date) from fnd_views sv\n where sv.view_name = v.view_name )";

	/**
	 * Wrapping the union in derived table t lets the filter clauses appended below use the output
	 * aliases DATASTORE_NAME and APP_CODE across both branches.
	 */
	private static final String Q_ALL_DS =
"select * from (\n"+
	    Q_ALL_DS_TAB_SOURCE +
"UNION ALL\n" +
		Q_ALL_DS_VIEW_SOURCE +
") t \n";

	/**
	 * Orders by APP_CODE, ORD_TYPE, DATASTORE_NAME, so rows come grouped per application, tables
	 * before views, then by name.
	 */
	private static final String Q_DS_ORDER_BY_CLAUSE = " order by 1, 2, 3 ASC\n";

	/**
	 * The placeholder is replaced as text, not bound; callers substitute a quoted comma-separated
	 * list, e.g. names {A, O'B} become 'A','O''B'.
	 */
	private static final String Q_DS_WHERE_CLAUSE_BY_DS_NAME = "\nwhere DATASTORE_NAME in (:dataStoreNames)";
	private static final String Q_OFF_WHERE_CLAUSE_BY_APP_CODE = "\nwhere APP_CODE in (:offeringNames)";

	/**
	 * Each filter sits between the derived table and the ORDER BY, so the WHERE applies to the
	 * combined table and view rows.
	 */
	private static final String QUERY_ALL_DATASTORES = Q_ALL_DS + Q_DS_ORDER_BY_CLAUSE;
	private static final String QUERY_DATASTORES_BY_DS_NAME = Q_ALL_DS + Q_DS_WHERE_CLAUSE_BY_DS_NAME + Q_DS_ORDER_BY_CLAUSE;
	private static final String QUERY_OFFERINGS_BY_APP_CODE = Q_ALL_DS + Q_OFF_WHERE_CLAUSE_BY_APP_CODE + Q_DS_ORDER_BY_CLAUSE;


	/**
	 * The left join fills primary_key_id and primary_key_sequence only for columns in keys whose
	 * audit_key_flag is 'Y' and leaves both null otherwise; a column in several such keys yields
	 * one row per key. IS_EXTENSION is 1 whenever FLEXFIELD_USAGE_CODE is not 'N'.
	 */
	private static final String Q_ALL_DS_COLS_TAB_SOURCE =
"select TABLE_NAME DATASTORE_NAME, COLUMN_NAME, c.DESCRIPTION DESCRIPTION, COLUMN_TYPE, WIDTH, PRECISION, SCALE, case when FLEXFIELD_USAGE_CODE != 'N' then 1 else NULL end IS_EXTENSION\n, pkc.primary_key_sequence, pkc.primary_key_id, a.application_short_name APP_CODE \n" + 
"from fnd_tables t join fnd_application a on t.application_id = a.application_id join fnd_columns c on t.table_id = c.table_id\n" +
" AND t.last_update_date = ( select max(st.last_update_date) from fnd_tables st\n" +
" where st.table_name = t.table_name ) left join (select pkc.* from fnd_primary_keys pk join fnd_primary_key_columns pkc on pk.primary_key_id = pkc.primary_key_id and pk.audit_key_flag = 'Y') \n" +
"pkc on t.table_id = pkc.table_id and c.column_id = pkc.column_id\n";

	/**
	 * View columns come from user_tab_columns, so only views visible in the connected schema get
	 * columns; they carry no description, extension flag or key, and COLUMN_TYPE holds the
	 * database type name rather than a catalog code.
	 */
	private static final String Q_ALL_DS_COLS_VIEW_SOURCE =
"select col.table_name DATASTORE_NAME, col.column_name COLUMN_NAME, NULL DESCRIPTION, col.data_type COLUMN_TYPE, col.data_length WIDTH, col.data_precision PRECISION, col.data_scale SCALE, NULL IS_EXTENSION\n" +
", NULL primary_key_sequence, NULL primary_key_id, a.application_short_name APP_CODE \n" +
"from user_tab_columns col\n" +
"join fnd_views v on col.table_name = v.view_name\n" +
"join fnd_application a on v.application_id = a.application_id\n" +
" AND v.last_update_date = ( select max(sv.last_update_date) from fnd_views sv\n" +
" where sv.view_name = v.view_name ) ";

	private static final String Q_ALL_DS_COLS =
"select * from (\n" +
	    Q_ALL_DS_COLS_TAB_SOURCE +
"union all\n" +
	    Q_ALL_DS_COLS_VIEW_SOURCE +
") t";

	/**
	 * Sorts by DATASTORE_NAME then COLUMN_NAME; fillDataStoreMeta relies on all rows of one data
	 * store arriving together.
	 */
	private static final String Q_DS_COLS_ORDER_BY_CLAUSE= "\norder by 1, 2";

	private static final String Q_DS_COLS_WHERE_CLAUSE_BY_DS_NAME = "\nwhere DATASTORE_NAME in (:dataStoreNames)";
	private static final String Q_DS_COLS_WHERE_CLAUSE_BY_APP_CODE = "\nwhere APP_CODE in (:offeringNames)";

	private static final String QUERY_ALL_DATASTORES_COLUMNS = Q_ALL_DS_COLS + Q_DS_COLS_ORDER_BY_CLAUSE;
	private static final String QUERY_DATASTORES_COLUMNS_BY_DS_NAME = Q_ALL_DS_COLS + Q_DS_COLS_WHERE_CLAUSE_BY_DS_NAME + Q_DS_COLS_ORDER_BY_CLAUSE;
	private static final String QUERY_DATASTORES_COLUMNS_BY_APP_CODE = Q_ALL_DS_COLS + Q_DS_COLS_WHERE_CLAUSE_BY_APP_CODE + Q_DS_COLS_ORDER_BY_CLAUSE;

	/**
	 * Translates both the catalog's COLUMN_TYPE codes and the view data_type names into target
	 * type names; fillDataStoreMeta uses "UNKNOWN" for any value not listed, such as a view column
	 * of type RAW.
	 */
	private static final Map<String, String> columnTypeToDataTypeMap = new HashMap<>();
	private static final Map<Integer, String> sqlTypeToDataTypeMap = new HashMap<>();

	static {
		columnTypeToDataTypeMap.put("V", "VARCHAR2");
		columnTypeToDataTypeMap.put("W", "VARCHAR2");
		columnTypeToDataTypeMap.put("R", "VARCHAR2");
		columnTypeToDataTypeMap.put("U", "VARCHAR2");
		columnTypeToDataTypeMap.put("I", "VARCHAR2");
		columnTypeToDataTypeMap.put("Y", "VARCHAR2");
		columnTypeToDataTypeMap.put("A", "VARCHAR2");
		columnTypeToDataTypeMap.put("D", "TIMESTAMP");
		columnTypeToDataTypeMap.put("B", "BLOB");
		columnTypeToDataTypeMap.put("X", "BLOB");
		columnTypeToDataTypeMap.put("N", "NUMBER");
		columnTypeToDataTypeMap.put("L", "CLOB");
		columnTypeToDataTypeMap.put("E", "CLOB");
		columnTypeToDataTypeMap.put("CHAR", "VARCHAR2");
		columnTypeToDataTypeMap.put("VARCHAR2", "VARCHAR2");
		columnTypeToDataTypeMap.put("DATE", "TIMESTAMP");
		columnTypeToDataTypeMap.put("BLOB", "BLOB");
		columnTypeToDataTypeMap.put("NUMBER", "NUMBER");
		columnTypeToDataTypeMap.put("CLOB", "CLOB");
		// Geometry columns are typed as strings because fillDataStoreMeta extracts them as WKT
		// text.
		columnTypeToDataTypeMap.put("SDO_GEOMETRY", "VARCHAR2");

		sqlTypeToDataTypeMap.put(Types.CHAR, "VARCHAR2");
		sqlTypeToDataTypeMap.put(Types.VARCHAR, "VARCHAR2");
		sqlTypeToDataTypeMap.put(Types.LONGVARCHAR, "VARCHAR2");
		sqlTypeToDataTypeMap.put(Types.NUMERIC, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.DECIMAL, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.BIT, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.TINYINT, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.SMALLINT, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.INTEGER, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.BIGINT, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.FLOAT, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.REAL, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.DOUBLE, "NUMBER");
		sqlTypeToDataTypeMap.put(Types.DATE, "TIMESTAMP");
		sqlTypeToDataTypeMap.put(Types.TIME, "TIMESTAMP");
		sqlTypeToDataTypeMap.put(Types.TIMESTAMP, "TIMESTAMP");
		sqlTypeToDataTypeMap.put(Types.BLOB, "BLOB");
		sqlTypeToDataTypeMap.put(Types.CLOB, "CLOB");
	}

	public EBSExtractorImpl() {
		logger.info("Initializing EBSExtractorImpl");
	}
	
	@Override
	public String getSourceType() {
		return EXTRACT_TYPE;
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStores() {
		final String premsg = "extractDataStores - ";
		List<DataStoreInfo> dataStoreInfos = new ArrayList<>();

		// All rows are copied into a list while the query info is open; try-with-resources then
		// closes it, so the returned iterator holds no database cursor.
		try (DBClient.QueryInfo queryInfo = dbClient.runQuery(premsg, QUERY_ALL_DATASTORES);) {
			ResultSet rs = queryInfo.rs;
			while (rs.next()) {
				final DataStoreInfo dataStoreInfo = new DataStoreInfo();
				dataStoreInfo.setOfferingId(rs.getString("APP_CODE"));
				dataStoreInfo.setName(rs.getString("DATASTORE_NAME"));
				dataStoreInfo.setLabel(rs.getString("DESCRIPTION"));
				// Both query branches select IS_EXTENSION as NULL, so this is false for every data
				// store listed here.
				dataStoreInfo.setIsExtension("1".equals(rs.getString("IS_EXTENSION")));

				dataStoreInfos.add(dataStoreInfo);
			}

			logger.info("{}dataStoreInfos count={}", premsg, dataStoreInfos.size());
		} catch (Exception e) {
			logger.error("{}Error occurred - ", premsg, e);

			// Unchecked exceptions pass through unchanged; checked ones such as SQLException are
			// wrapped because the overridden signature declares none.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new RuntimeException(e);
		}

		return dataStoreInfos.iterator();
	}

	@Override
	public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
		logger.info("Querying data for data store: " + extractDataStore.getName());
		// createQuery and getMissingColumns take no arguments, so they rely on the data store set
		// here and must be called after it.
		dbClient.setDataStore(extractDataStore);
		String query = dbClient.createQuery();

		List<String> missingColumns;

		// With metadata validation turned off the missing-column check is skipped and an empty
		// list is reported; a null inner data store falls through to the check.
		if (extractDataStore.getDataStore() != null && extractDataStore.getDataStore().isSkipMetadataValidation())
			missingColumns = Collections.emptyList();
		else
			missingColumns = dbClient.getMissingColumns();

		// Not opened with try-with-resources: the open result set is handed to
		// DBExtractQueryResult for the caller to read after this method returns.
		DBClient.QueryInfo queryInfo = dbClient.runQuery("Data Extract Query: ", query);

		return new DBExtractQueryResult(queryInfo.rs, missingColumns);
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStoresByName(Set<String> dataStoreNames) {
		final String premsg = "extractDataStoresByName - ";
		List<DataStoreInfo> dataStoreInfos = new ArrayList<>();

		PreparedStatement pstmt = null;
		try {
			// quotes are doubled so each name stays inside its SQL string literal
			final String inValueDataStoreNames = dataStoreNames.stream()
					.map(name -> String.valueOf(name).replace("'", "''"))
					.collect(Collectors.joining("','", "'", "'"));
			// The set's iteration order decides the order of names in the IN list, which does not
			// change the rows returned.
			String query = QUERY_DATASTORES_BY_DS_NAME.replace(":dataStoreNames", inValueDataStoreNames);
			// The query is prepared with no parameters, since the names are already in its text;
			// the statement is freed in the finally block after the query info closes.
			pstmt = dbClient.getConnection().prepareStatement(query);
			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query);) {
				ResultSet rs = queryInfo.rs;
				while (rs.next()) {
					final DataStoreInfo dataStoreInfo = new DataStoreInfo();
					dataStoreInfo.setOfferingId(rs.getString("APP_CODE"));
					dataStoreInfo.setName(rs.getString("DATASTORE_NAME"));
					dataStoreInfo.setLabel(rs.getString("DESCRIPTION"));
					dataStoreInfo.setIsExtension("1".equals(rs.getString("IS_EXTENSION")));

					dataStoreInfos.add(dataStoreInfo);
				}

				logger.info("{}dataStoreInfos count={}", premsg, dataStoreInfos.size());
			}
		} catch (Exception e) {
			logger.error("{}Error occurred - ", premsg, e);

			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new RuntimeException(e);
		} finally {
			// Runs on success and on failure; pstmt is still null if building the query failed
			// before prepareStatement.
			ExtractUtil.free(pstmt);
		}

		return dataStoreInfos.iterator();
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumns() {
		final String premsg = "extractDataStoreColumns - ";
		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();

		try {
			// A one-element array lets fillAllDataStoreColumns add the number of columns it builds
			// as an out-parameter.
			final long[] count = new long[]{0};
			fillAllDataStoreColumns(premsg, dbClient, dataStoreMetas, count);

			logger.info("{}extractDataStoreColumns count={}", premsg, count[0]);
		} catch (Exception e) {
			logger.error("{}Error occurred - ", premsg, e);

			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new RuntimeException(e);
		}

		return dataStoreMetas.iterator();
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dataStoreNames) {
		final String premsg = "extractDataStoreColumnsByName - ";
		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();

		try {
			final long[] count = new long[]{0};
			fillDataStoreColumnsByName(premsg, dbClient, dataStoreNames, dataStoreMetas, count);

			logger.info("{}extractDataStoreColumnsByName count={}", premsg, count[0]);
		} catch (Exception e) {
			logger.error("{}Error occurred - ", premsg, e);

			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new RuntimeException(e);
		}

		return dataStoreMetas.iterator();
	}

	/**
	 * Pairs a column with its key sequence and is held until the whole data store is read, because
	 * its key columns arrive interleaved with other columns in name order.
	 */
	static class ColumnNameToKeySequence {
		final String columnName;
		final String keySequence;

		ColumnNameToKeySequence(String columnName, String keySequence) {
			this.columnName = columnName;
			this.keySequence = keySequence;
		}
	}

	/**
	 * Reads every table and view column in one query; the closing of the query info follows
	 * fillDataStoreMeta, which reads the result set fully.
	 */
	private void fillAllDataStoreColumns(String premsg, DBClient dbClient, List<DataStoreMeta> dataStoreMetas, long[] count) throws SQLException {
		try (final DBClient.QueryInfo queryInfo = dbClient.runQuery(premsg, QUERY_ALL_DATASTORES_COLUMNS)) {
			fillDataStoreMeta(dataStoreMetas, queryInfo.rs, count);
		}
	}

	/**
	 * Same as fillAllDataStoreColumns but limited to the named data stores through the IN list
	 * substituted into the query text.
	 */
	private void fillDataStoreColumnsByName(String premsg, DBClient dbClient, Set<String> dataStoreNames, List<DataStoreMeta> dataStoreMetas, long[] count) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			// quotes are doubled so each name stays inside its SQL string literal
			final String inValueDataStoreNames = dataStoreNames.stream()
					.map(name -> String.valueOf(name).replace("'", "''"))
					.collect(Collectors.joining("','", "'", "'"));
			final String query = QUERY_DATASTORES_COLUMNS_BY_DS_NAME.replace(":dataStoreNames", inValueDataStoreNames);
			pstmt = dbClient.getConnection().prepareStatement(query);

			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query)) {
				fillDataStoreMeta(dataStoreMetas, queryInfo.rs, count);
			}
		} finally {
			ExtractUtil.free(pstmt);
		}
	}

	/**
	 * Offerings are matched by name against APP_CODE, the application short name, so all columns
	 * of those applications' data stores are read.
	 */
	private void fillDataStoreColumnsByOffering(String premsg, DBClient dbClient, Set<Offering> offerings, List<DataStoreMeta> dataStoreMetas, long[] count) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			// quotes are doubled so each name stays inside its SQL string literal
			final String inValueOfferingNames = offerings.stream().map(p -> p.getName())
					.map(name -> String.valueOf(name).replace("'", "''"))
					.collect(Collectors.joining("','", "'", "'"));
			final String query = QUERY_DATASTORES_COLUMNS_BY_APP_CODE.replace(":offeringNames", inValueOfferingNames);
			pstmt = dbClient.getConnection().prepareStatement(query);

			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query)) {
				fillDataStoreMeta(dataStoreMetas, queryInfo.rs, count);
			}
		} finally {
			ExtractUtil.free(pstmt);
		}
	}

	/**
	 * Builds one DataStoreMeta per run of rows sharing a DATASTORE_NAME, dedupes repeated column
	 * rows, records key sequences for one audit key per data store, and adds the number of columns
	 * built to count[0]. An empty result set adds nothing and leaves count unchanged.
	 */
	void fillDataStoreMeta(List<DataStoreMeta> dataStoreMetas, ResultSet rs, long[] count) throws SQLException {
		// Holds at most one name, the current data store, since it is cleared at every switch;
		// rows that were not grouped by name would emit the same data store more than once.
		Set<String> prevDataStoreNameSet = new HashSet<>();
		Map<String, DataStoreColumnMeta> columnMap = new HashMap<>();
		// Keeps entries only for the key with the largest id seen so far in the current data
		// store.
		Map<Long, List<ColumnNameToKeySequence>> pkIdToColMap = new HashMap<>();
		long currPkId = 0;
		List<DataStoreColumnMeta> cols = null;

		while (rs.next()) {
			final String dataStoreName = rs.getString("DATASTORE_NAME");
			if (!prevDataStoreNameSet.contains(dataStoreName)) {
				// A new data store has started, so the previous one's key sequences are applied
				// before its state is cleared.
				if (currPkId > 0) {
					for (ColumnNameToKeySequence colKeySeq: pkIdToColMap.get(currPkId)) {
						final DataStoreColumnMeta columnMeta = columnMap.get(colKeySeq.columnName);
						columnMeta.setKeySequence(colKeySeq.keySequence);
					}
				}

				prevDataStoreNameSet.clear();
				columnMap.clear();
				pkIdToColMap.clear();
				currPkId = 0;

				// Adds the previous data store's column count; cols is null only before the first
				// data store.
				if (cols != null)
					count[0] += cols.size();

				cols = new ArrayList<>();

				DataStoreMeta dataStoreMeta = new DataStoreMeta();
				dataStoreMeta.setName(dataStoreName);
				dataStoreMeta.setColumns(cols);

				dataStoreMetas.add(dataStoreMeta);

				prevDataStoreNameSet.add(dataStoreName);
			}

			final String pkSeq = rs.getString("PRIMARY_KEY_SEQUENCE");
			final String columnName = rs.getString("COLUMN_NAME");
			// getLong returns 0 for SQL NULL, so columns outside an audit key read as 0 and never
			// open a key.
			final long pkId = rs.getLong("PRIMARY_KEY_ID");

			// Example: columns A (key 5), B (key 7), C (key 5) in that order. A opens key 5; B has
			// a larger id, so key 5's list is dropped and key 7 opened; C's key 5 is no longer
			// mapped and is ignored. Only key 7's columns get a sequence.
			if (pkId > currPkId) {
				pkIdToColMap.remove(currPkId);

				currPkId = pkId;
				List<ColumnNameToKeySequence> colSeqs = new ArrayList<>();
				pkIdToColMap.put(pkId, colSeqs);

				colSeqs.add(new ColumnNameToKeySequence(columnName, pkSeq));
			}
			else if ((pkId > 0) && (pkIdToColMap.containsKey(pkId)))
				pkIdToColMap.get(pkId).add(new ColumnNameToKeySequence(columnName, pkSeq));

			// A column in several keys arrives in several rows; only the first builds its
			// metadata, while later rows only add key entries above.
			if (!columnMap.containsKey(columnName)) {
				final String description = rs.getString("DESCRIPTION");
				final String columnType = rs.getString("COLUMN_TYPE");
				String width = rs.getString("WIDTH");
				final String precision = rs.getString("PRECISION");
				final String scale = rs.getString("SCALE");
				final boolean isExtension = "1".equals(rs.getString("IS_EXTENSION"));

				DataStoreColumnMeta columnMeta = new DataStoreColumnMeta();

				// spatial columns are extracted as WKT text with the string type's size
				if (columnType.toUpperCase().contains("SDO_GEOMETRY")) {
					width = String.valueOf(ExtractorUtil.getSize(ExtractorUtil.getStringDataType()));
					columnMeta.setColConversion("SDO_UTIL.TO_WKTGEOMETRY(t." + columnName + ")");
				}

				columnMeta.setName(columnName);
				columnMeta.setLabel(description);
				// Lookup is exact and case-sensitive on the raw COLUMN_TYPE value.
				columnMeta.setDataType(columnTypeToDataTypeMap.getOrDefault(columnType, "UNKNOWN"));
				columnMeta.setSize(width);
				columnMeta.setPrecision(precision);
				columnMeta.setScale(scale);
				columnMeta.setIsExtension(isExtension);
				// Flags the change-tracking column by its exact upper-case name.
				if("LAST_UPDATE_DATE".equals(columnName))
					columnMeta.setIsLastUpdateDate(true);

				columnMap.put(columnName, columnMeta);

				if (cols != null)
					cols.add(columnMeta);
			}
		}

		// The loop applies key sequences only when the data store changes, so the last data
		// store's key is applied here.
		if (currPkId > 0) {
			for (ColumnNameToKeySequence colKeySeq: pkIdToColMap.get(currPkId)) {
				final DataStoreColumnMeta columnMeta = columnMap.get(colKeySeq.columnName);
				columnMeta.setKeySequence(colKeySeq.keySequence);
			}
		}

		// Adds the last data store's column count, completing the total reported to the caller.
		if (cols != null)
			count[0] += cols.size();
	}

	@Override
	public Iterator<DataStoreInfo> extractDataStoresByOfferings(Set<Offering> offerings) {
		final String premsg = "extractDataStoresByOfferings - ";
		List<DataStoreInfo> dataStoreInfos = new ArrayList<>();

		PreparedStatement pstmt = null;
		try {
			// quotes are doubled so each name stays inside its SQL string literal
			final String inValueOfferingNames = offerings.stream().map(p -> p.getName())
					.map(name -> String.valueOf(name).replace("'", "''"))
					.collect(Collectors.joining("','", "'", "'"));
			// Offering names are matched against APP_CODE, so every table and view of those
			// applications is listed.
			String query = QUERY_OFFERINGS_BY_APP_CODE.replace(":offeringNames", inValueOfferingNames);
			pstmt = dbClient.getConnection().prepareStatement(query);
			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query);) {
				ResultSet rs = queryInfo.rs;
				while (rs.next()) {
					final DataStoreInfo dataStoreInfo = new DataStoreInfo();
					dataStoreInfo.setOfferingId(rs.getString("APP_CODE"));
					dataStoreInfo.setName(rs.getString("DATASTORE_NAME"));
					dataStoreInfo.setLabel(rs.getString("DESCRIPTION"));
					dataStoreInfo.setIsExtension("1".equals(rs.getString("IS_EXTENSION")));

					dataStoreInfos.add(dataStoreInfo);
				}

				logger.info("{}dataStoreInfos count={}", premsg, dataStoreInfos.size());
			}
		} catch (Exception e) {
			logger.error("{}Error occurred - ", premsg, e);

			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new RuntimeException(e);
		} finally {
			ExtractUtil.free(pstmt);
		}

		return dataStoreInfos.iterator();
	}

	@Override
	public Iterator<DataStoreMeta> extractDataStoreColumnsByOfferings(Set<Offering> offerings) {
		final String premsg = "extractDataStoreColumnsByOfferings - ";
		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();

		try {
			final long[] count = new long[]{0};
			fillDataStoreColumnsByOffering(premsg, dbClient, offerings, dataStoreMetas, count);

			// The log label reads extractDataStoreColumnsByName even though this method filters by
			// offering.
			logger.info("{}extractDataStoreColumnsByName count={}", premsg, count[0]);
		} catch (Exception e) {
			logger.error("{}Error occurred - ", premsg, e);

			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new RuntimeException(e);
		}

		return dataStoreMetas.iterator();
	}

}
