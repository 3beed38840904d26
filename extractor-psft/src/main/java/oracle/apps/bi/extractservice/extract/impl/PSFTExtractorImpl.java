/*
 * Reads record and field definitions from PSRECDEFN and related catalog tables and turns them into
 * data store and column metadata. It also makes data extraction read each record's physical table.
 * Metadata methods either run a fixed query or expand an IN-list token into one bind marker per
 * value, then bind the values, run the statement through dbClient, and map the rows into
 * DataStoreInfo or DataStoreMeta lists returned as iterators. The data-query overrides first look
 * up the physical table name and store it as the data store's alias, then hand off to the parent.
 * Failures are logged and rethrown as RuntimeException.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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
 * Prototype scope makes Spring build a new instance for each injection or lookup rather than
 * sharing one.
 */
@Component
@Scope("prototype")
public class PSFTExtractorImpl extends DBExtractorImpl {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String LAST_MODIFIED_DATE_PREFIX = "LAST_MODIFIED_DATE";
	private static final String LAST_UPDATE_PREFIX = "LAST_UPDATE_";

	/**
	 * Looks up the physical table name of one record; setSqlTableName binds the record name to the
	 * single marker.
	 */
	private static final String Q_SQL_MAPPING = "SELECT recname AS NAME, sqltablename AS SQL_NAME FROM PSRECDEFN WHERE recname=?";

	/**
	 * Lists every record whose rectype is 0 or 1 and whose objectownerid starts with HCR, sorted
	 * by record name; IS_EXTENSION is a constant null.
	 */
	private static final String Q_SEL_TBL_NAME =
			"SELECT objectownerid AS APP_CODE, recname AS DATASTORE_NAME, nvl(descrlong, recname) AS DESCRIPTION, null AS IS_EXTENSION "+
					"FROM PSRECDEFN " +
					"WHERE rectype IN (0,1) "+
					"AND objectownerid LIKE 'HCR%' " +
					"ORDER BY recname";

	/**
	 * The :dataStoreNames token is replaced textually by one ? per requested name and the names
	 * are then bound; unlike the listing query, there is no rectype or owner filter.
	 */
	private static final String Q_SEL_BY_TBL_NAME =
			"SELECT objectownerid AS APP_CODE, recname AS DATASTORE_NAME, nvl(descrlong, recname) AS DESCRIPTION, null AS IS_EXTENSION "+
					"FROM PSRECDEFN " +
					"WHERE recname IN (:dataStoreNames) "+
					"ORDER BY recname";

	/**
	 * Same as the listing query, but the owner filter is an IN list whose :appCodes token is
	 * expanded to one marker per offering name.
	 */
	private static final String Q_SEL_BY_APP_CODE =
			"SELECT objectownerid AS APP_CODE, recname AS DATASTORE_NAME, nvl(descrlong, recname) AS DESCRIPTION, null AS IS_EXTENSION "+
					"FROM PSRECDEFN " +
					"WHERE rectype IN (0,1) "+
					"AND objectownerid IN (:appCodes) " +
					"ORDER BY recname";

	/**
	 * LEFT joins keep a field even when it has no default label or key entry, so KEY_POS is null
	 * for non-key fields. The fieldtype filter drops codes 1, 8 and 9, which the type map turns
	 * into CLOB or BLOB. Ordering by record then field is what lets fillDataStoreMeta group
	 * columns.
	 */
	private static final String Q_SEL_COLS =
			"SELECT fa.recname DATASTORE_NAME, fa.fieldname COLUMN_NAME, label.longname, type.fieldtype COLUMN_TYPE, " +
					"type.length WIDTH, type.decimalpos PRECISION, key.fieldnum AS KEY_POS " +
					"FROM PSRECFIELDALL fa " +
					"LEFT OUTER JOIN PSRECFIELD F ON fa.USEEDIT=F.USEEDIT AND fa.RECNAME=F.RECNAME AND fa.FIELDNAME=F.FIELDNAME "+
					"LEFT OUTER JOIN PSDBFIELD TYPE ON fa.fieldname=type.fieldname "+
					"LEFT OUTER JOIN PSDBFLDLABL LABEL ON label.fieldname=fa.fieldname AND label.DEFAULT_LABEL=1 "+
					"LEFT JOIN PSRECFLDDBKEYVW key ON fa.RECNAME = key.RECNAME AND fa.FIELDNAME = key.FIELDNAME "+
					"WHERE fa.recname IN " +
					"(SELECT recname FROM PSRECDEFN "+
					"WHERE rectype IN (0,1) "+
					"AND objectownerid LIKE 'HCR%') "+
					" and type.fieldtype not in (1,8,9) "+
					"ORDER BY fa.recname, fa.fieldname";

	/**
	 * Same columns as Q_SEL_COLS, limited to the named records with no rectype, owner or fieldtype
	 * filter, so fields of types 1, 8 and 9 can appear here.
	 */
	private static final String Q_SEL_COLS_BY_TBL_NAME =
			"SELECT fa.recname DATASTORE_NAME, fa.fieldname COLUMN_NAME, label.longname, type.fieldtype COLUMN_TYPE, "+
					"type.length WIDTH, type.decimalpos PRECISION, key.fieldnum AS KEY_POS "+
					"FROM PSRECFIELDALL fa "+
					"LEFT OUTER JOIN PSRECFIELD F ON fa.USEEDIT=F.USEEDIT AND fa.RECNAME=F.RECNAME AND fa.FIELDNAME=F.FIELDNAME "+
					"LEFT OUTER JOIN PSDBFIELD TYPE ON fa.fieldname=type.fieldname "+
					"LEFT OUTER JOIN PSDBFLDLABL LABEL ON label.fieldname=fa.fieldname AND label.DEFAULT_LABEL=1 "+
					"LEFT JOIN PSRECFLDDBKEYVW key ON fa.RECNAME = key.RECNAME AND fa.FIELDNAME = key.FIELDNAME "+
					"WHERE fa.recname IN (:dataStoreNames) " +
					"ORDER BY fa.recname, fa.fieldname";

	/**
	 * Same as Q_SEL_COLS, except the owner filter is an IN list over the requested offering names
	 * instead of the HCR prefix.
	 */
	private static final String Q_SEL_COLS_BY_APP_CODE =
			"SELECT fa.recname DATASTORE_NAME, fa.fieldname COLUMN_NAME, label.longname, type.fieldtype COLUMN_TYPE, "+
					"type.length WIDTH, type.decimalpos PRECISION, key.fieldnum AS KEY_POS "+
					"FROM PSRECFIELDALL fa "+
					"LEFT OUTER JOIN PSRECFIELD F ON fa.USEEDIT=F.USEEDIT AND fa.RECNAME=F.RECNAME AND fa.FIELDNAME=F.FIELDNAME "+
					"LEFT OUTER JOIN PSDBFIELD TYPE ON fa.fieldname=type.fieldname "+
					"LEFT OUTER JOIN PSDBFLDLABL LABEL ON label.fieldname=fa.fieldname AND label.DEFAULT_LABEL=1 "+
					"LEFT JOIN PSRECFLDDBKEYVW key ON fa.RECNAME = key.RECNAME AND fa.FIELDNAME = key.FIELDNAME "+
					"WHERE fa.recname IN " +
					"(SELECT recname FROM PSRECDEFN "+
					"WHERE rectype IN (0,1) "+
					"AND objectownerid in (:appCodes)) "+
					"and type.fieldtype not in (1,8,9) "+
					"ORDER BY fa.recname, fa.fieldname";

	/**
	 * Maps the fieldtype code, read as a string, to a data type name; a code not listed here, such
	 * as 7, yields null.
	 */
	private static final Map<String, String> columnToDataTypeMap = new HashMap<>();

	static {
		columnToDataTypeMap.put("0", "VARCHAR2");
		columnToDataTypeMap.put("1", "CLOB");
		columnToDataTypeMap.put("2", "NUMBER");
		columnToDataTypeMap.put("3", "NUMBER");
		columnToDataTypeMap.put("4", "DATE");
		columnToDataTypeMap.put("5", "TIMESTAMP");
		columnToDataTypeMap.put("6", "TIMESTAMP");
		columnToDataTypeMap.put("8", "BLOB");
		columnToDataTypeMap.put("9", "CLOB");
	}

	public PSFTExtractorImpl() {
		logger.info("Initializing PSFTExtractorImpl");
	}

	public String getSourceType() {
		return "PSFT";
	}

	// Builds the bind markers for an IN list with the given number of values
	private static String placeholders(int count) {
		// With zero values the list becomes NULL, so IN (NULL) matches no row and nothing is
		// bound; three values give "?,?,?".
		return count == 0 ? "NULL" : String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * JDBC parameter indexes start at 1, so list index i goes to marker i+1. Callers pass the same
	 * list whose size built the markers, keeping count and order aligned.
	 */
	private static void bindValues(PreparedStatement pstmt, List<String> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			pstmt.setString(i + 1, values.get(i));
		}
	}

	/**
	 * Resolves the physical table name into the data store's alias before the parent runs the data
	 * query.
	 */
	@Override
	public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
		setSqlTableName(extractDataStore);
		return super.queryData(extractDataStore);
	}

	// A chunked extract asks for its bounds before any chunk, so they read the physical table too.
	@Override
	public long[] getMinMaxNumber(ExtractDataStore extractDataStore, String pkColumn) {
		setSqlTableName(extractDataStore);
		return super.getMinMaxNumber(extractDataStore, pkColumn);
	}

	@Override
	public Timestamp[] getMinMaxDate(ExtractDataStore extractDataStore) {
		// Same alias step as the other overrides, applied before the date-range bounds are read.
		setSqlTableName(extractDataStore);
		return super.getMinMaxDate(extractDataStore);
	}

	/**
	 * Runs one lookup on every call, so queryData and each min/max call repeat it; any failure
	 * leaves through throwException as a RuntimeException.
	 */
	private void setSqlTableName(ExtractDataStore extractDataStore) {
		String premsg = "SQLTableName - ";
		PreparedStatement pstmt = null;
		try {
			pstmt = dbClient.getConnection().prepareStatement(Q_SQL_MAPPING);
			pstmt.setString(1, extractDataStore.getName());
			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, Q_SQL_MAPPING)) {
				ResultSet rs = queryInfo.rs;

				if (rs.next()) {
					String sqlName = rs.getString("SQL_NAME");
					// A blank SQL_NAME falls back to PS_ plus the record name; for example, record
					// JOB with a blank name gets alias PS_JOB.
					if (sqlName.trim().isEmpty()) {
						sqlName = "PS_" + extractDataStore.getName();
					}
					// The alias must be set before the parent builds a query, since the parent
					// query reads the data store it was given. If no row matches, the alias is
					// left unchanged.
					extractDataStore.getDataStore().setAlias(sqlName);
				}
			}
		} catch (Exception e) {
			throwException(premsg, e);
		} finally {
			// Runs after try-with-resources has already closed the QueryInfo, so the statement is
			// released last.
			ExtractUtil.free(pstmt);
		}
	}


	/**
	 * Loads all matching records into a list before returning an iterator over it; throwException
	 * always throws, so a failure never returns a partial list.
	 */
	public Iterator<DataStoreInfo> extractDataStores() {
		String premsg = "extractDataStores - ";
		List<DataStoreInfo> dataStoreInfos = new ArrayList<>();
		try (DBClient.QueryInfo queryInfo = dbClient.runQuery(premsg, Q_SEL_TBL_NAME)) {
			fillDataStore(dataStoreInfos, queryInfo.rs);
			logger.info("{}dataStoreInfos count={}",premsg, dataStoreInfos.size());
		} catch (Exception e) {
			throwException(premsg, e);
		}

		return dataStoreInfos.iterator();
	}


	public Iterator<DataStoreInfo> extractDataStoresByName(Set<String> dataStoreNames) {
		String premsg = "extractDataStoreColumnsByName - ";
		List<DataStoreInfo> dataStoreInfos = new ArrayList<>();
		PreparedStatement pstmt = null;
		try {
			// The set is copied to a list once, so the marker count and the bind order come from
			// the same sequence; an empty set yields IN (NULL) and an empty iterator.
			final List<String> names = new ArrayList<>(dataStoreNames);
			final String query = Q_SEL_BY_TBL_NAME.replace(":dataStoreNames", placeholders(names.size()));

			pstmt = dbClient.getConnection().prepareStatement(query);
			bindValues(pstmt, names);

			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query)) {
				fillDataStore(dataStoreInfos, queryInfo.rs);
				logger.info("{}dataStoreInfos count={}",premsg, dataStoreInfos.size());
			}
		} catch (Exception e) {
			throwException(premsg, e);
		} finally {
			ExtractUtil.free(pstmt);
		}
		return dataStoreInfos.iterator();
	}

	public Iterator<DataStoreMeta> extractDataStoreColumns() {
		String premsg = "extractDataStoreColumns - ";
		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();
		int numRows = 0;
		// numRows counts result rows, which can exceed the number of distinct columns when the
		// joins repeat a field.
		try (DBClient.QueryInfo queryInfo = dbClient.runQuery(premsg, Q_SEL_COLS)) {
			numRows = fillDataStoreMeta(dataStoreMetas, queryInfo.rs, numRows);
			logger.info("{}extractDataStoreColumns count={}",premsg, numRows);
		} catch (Exception e) {
			throwException(premsg, e);
		}

		return dataStoreMetas.iterator();
	}

	public Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dataStoreNames) {
		String premsg = "extractDataStoreColumnsByName - ";
		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();
		PreparedStatement pstmt = null;
		int numRows = 0;
		try {
			// Same list copy and marker expansion as extractDataStoresByName, applied to the
			// column query.
			final List<String> names = new ArrayList<>(dataStoreNames);
			final String query = Q_SEL_COLS_BY_TBL_NAME.replace(":dataStoreNames", placeholders(names.size()));

			pstmt = dbClient.getConnection().prepareStatement(query);
			bindValues(pstmt, names);

			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query)) {
				numRows = fillDataStoreMeta(dataStoreMetas, queryInfo.rs, numRows);
				logger.info("{}extractDataStoreColumns count={}",premsg, numRows);
			}
		} catch (Exception e) {
			throwException(premsg, e);
		} finally {
			ExtractUtil.free(pstmt);
		}
		return dataStoreMetas.iterator();
	}

	private void fillDataStore(List<DataStoreInfo> dataStoreInfos, ResultSet rs)
			throws SQLException {
		while(rs.next()) {
			DataStoreInfo dataStoreInfo = new DataStoreInfo();

			dataStoreInfo.setOfferingId(rs.getString("APP_CODE"));
			dataStoreInfo.setName(rs.getString("DATASTORE_NAME"));
			dataStoreInfo.setLabel(rs.getString("DESCRIPTION"));
			// isExtension is set to false for every row, whatever the IS_EXTENSION column holds.
			dataStoreInfo.setIsExtension(false);

			dataStoreInfos.add(dataStoreInfo);
		}
	}

	/**
	 * Builds one DataStoreMeta per record and relies on rows arriving ordered by record name, as
	 * all three column queries do; a record reappearing after another would get a second entry.
	 * Within a record, the first row for a column wins, and later duplicates only add to the
	 * count. Returns the starting count plus every row read.
	 */
	private int fillDataStoreMeta(List<DataStoreMeta> dataStoreMetas, ResultSet rs, int numRows) throws SQLException {
		// Holds at most one name, the record currently being filled; it is used only for the
		// contains check.
		Set<String> currTableName = new HashSet<String>();
		List<DataStoreColumnMeta> dataStoreColumnMeta = null;
		Map<String, DataStoreColumnMeta> columnMap = new HashMap<String, DataStoreColumnMeta>();
		while(rs.next()) {

			String tableName = rs.getString("DATASTORE_NAME");
			String columnName = rs.getString("COLUMN_NAME");

			// A new record name resets the per-record column map and starts a fresh column list
			// attached to a new DataStoreMeta.
			if(!currTableName.contains(tableName)) {
				currTableName.clear();
				columnMap.clear();
				// Create a list of column for the new table
				DataStoreMeta dataStoreMeta = new DataStoreMeta();
				dataStoreColumnMeta = new ArrayList<>();

				dataStoreMeta.setName(tableName);
				dataStoreMeta.setColumns(dataStoreColumnMeta);

				dataStoreMetas.add(dataStoreMeta);

				currTableName.add(tableName);
			}
			if(!columnMap.containsKey(columnName)) {
				String dataType = rs.getString("COLUMN_TYPE");
				String dataLength = rs.getString("WIDTH");
				String dataPrecision = rs.getString("PRECISION");
				String label = rs.getString("LONGNAME");
				String keySequence = rs.getString("KEY_POS");

				DataStoreColumnMeta columnMeta = new DataStoreColumnMeta();
				columnMeta.setName(columnName);
				columnMeta.setLabel(label);
				columnMeta.setDataType(columnToDataTypeMap.get(dataType));
				columnMeta.setSize(dataLength);
				columnMeta.setPrecision(dataPrecision);
				columnMeta.setScale(null);
				columnMeta.setKeySequence(keySequence);
				// Any KEY_POS other than null or "0" marks a primary key column; for example, "2"
				// sets the flag, while "0" or null leaves it unset.
				if(columnMeta.getKeySequence()!=null && !columnMeta.getKeySequence().equals("0")) {
					columnMeta.setIsPrimaryKey(true);
				}

				// LAST_MODIFIED_DATE names are flagged whatever their type, while LAST_UPDATE_
				// names also need DATE or TIMESTAMP. For example, LAST_UPDATE_DTTM with fieldtype
				// 5 maps to TIMESTAMP and is flagged, but a LAST_UPDATE_ field of type 0 maps to
				// VARCHAR2 and is not.
				if(columnName.startsWith(LAST_MODIFIED_DATE_PREFIX) ||
						(columnName.startsWith(LAST_UPDATE_PREFIX) &&
								(columnMeta.getDataType().equals("DATE") ||
										columnMeta.getDataType().equals("TIMESTAMP")))) {
					columnMeta.setIsLastUpdateDate(true);
				}

				columnMap.put(columnName, columnMeta);

				// The first row always starts a record, so the column list is already set by the
				// branch above when this runs.
				if(dataStoreColumnMeta!=null) dataStoreColumnMeta.add(columnMeta);
			}

			numRows++;
		}
		return numRows;
	}

	/**
	 * Logs with the caller's prefix and stack trace, then rethrows runtime exceptions unchanged
	 * and wraps checked ones; it never returns normally.
	 */
	private void throwException(String premsg, Exception e) throws RuntimeException  {
		logger.error("{}Error occurred - ", premsg, e);

		if(e instanceof RuntimeException) {
			throw (RuntimeException)e;
		} else {
			throw new RuntimeException(e);
		}
	}

	/**
	 * IS_EXTENSION is selected as null, so the "1" comparison gives false for every row; error
	 * handling repeats throwException's steps inline.
	 */
	public Iterator<DataStoreInfo> extractDataStoresByOfferings(Set<Offering> offerings) {
		String premsg = "extractDataStoresByOfferings - ";

		List<DataStoreInfo> dataStoreInfos = new ArrayList<>();

		PreparedStatement pstmt = null;

		try{
			// Offering names are the values bound against objectownerid; distinct Offering objects
			// with the same name each get their own marker.
			final List<String> inValueOfferingNames = offerings.stream()
					.map(p -> p.getName()).collect(Collectors.toList());

			final String query = Q_SEL_BY_APP_CODE.replace(":appCodes", placeholders(inValueOfferingNames.size()));

			pstmt = dbClient.getConnection().prepareStatement(query);
			bindValues(pstmt, inValueOfferingNames);

			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query)) {
				final ResultSet rs = queryInfo.rs;

				while(rs.next()) {
					DataStoreInfo dataStoreInfo = new DataStoreInfo();

					dataStoreInfo.setOfferingId(rs.getString("APP_CODE"));
					dataStoreInfo.setName(rs.getString("DATASTORE_NAME"));
					dataStoreInfo.setLabel(rs.getString("DESCRIPTION"));
					dataStoreInfo.setIsExtension("1".equals(rs.getString("IS_EXTENSION")));

					dataStoreInfos.add(dataStoreInfo);
				}
				logger.info("{}dataStoreInfos count={}",premsg, dataStoreInfos.size());
			}
		} catch (Exception e){
			logger.error("{}Error occurred - ", premsg, e);

			if(e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e);
			}
		} finally {
			ExtractUtil.free(pstmt);
		}
		return dataStoreInfos.iterator();
	}

	/**
	 * Uses the same offering-name binding as extractDataStoresByOfferings and feeds rows through
	 * fillDataStoreMeta, so grouping, key and last-update flags follow the same rules.
	 */
	public Iterator<DataStoreMeta> extractDataStoreColumnsByOfferings(Set<Offering> offerings) {
		String premsg = "extractDataStoreColumnsByOfferings - ";

		List<DataStoreMeta> dataStoreMetas = new ArrayList<>();

		PreparedStatement pstmt = null;

		int numRows = 0;

		try{
			final List<String> inValueOfferingNames = offerings.stream()
					.map(p -> p.getName()).collect(Collectors.toList());

			final String query = Q_SEL_COLS_BY_APP_CODE.replace(":appCodes", placeholders(inValueOfferingNames.size()));

			pstmt = dbClient.getConnection().prepareStatement(query);
			bindValues(pstmt, inValueOfferingNames);

			try (DBClient.QueryInfo queryInfo = dbClient.runPreparedStatementQuery(premsg, pstmt, query)) {
				numRows = fillDataStoreMeta(dataStoreMetas, queryInfo.rs, numRows);
				logger.info("{}extractDataStoreColumns count={}",premsg, numRows);
			}
		} catch (Exception e){
			logger.error("{}Error occurred - ", premsg, e);

			if(e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e);
			}
		} finally {
			ExtractUtil.free(pstmt);
		}
		return dataStoreMetas.iterator();
	}

}
