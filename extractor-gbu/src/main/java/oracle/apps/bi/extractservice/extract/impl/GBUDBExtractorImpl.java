/*
 * Extractor for the "GBU_DB" source type: it lists datastores and their columns from metadata
 * queries and reads table data, with a separate path for pivot tables. The prototype scope gives
 * each injection its own instance, and with it its own pivot maps. extractDataStoresByName fills
 * those two maps, and the column and link methods read them. Run the datastore listing first on
 * the same instance, or pivot columns and links are built against empty maps.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.exception.ExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.ExtractorConfig;
import oracle.apps.bi.extractservice.extract.impl.util.GBUExtractorUtil;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GBUDBExtractorImpl extends DBExtractorImpl {

	private static final String EXTRACT_TYPE = "GBU_DB";
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Both maps are keyed by pivot table name and are filled only in extractDataStoresByName. They
	 * keep their contents across calls for the life of the instance.
	 */
	private Map<String, String> pivotTableToSourceTableMap = new HashMap<>();
	private Map<String, DataStoreInfo> pivotTableDataStoreInfoMap = new HashMap<>();

	@Autowired
	private DbExtractorUtil dbExtractorUtil;

	public GBUDBExtractorImpl() {
		logger.info("Initializing GBUDBExtractorImpl");
	}

	public String getSourceType() {
		return EXTRACT_TYPE;
	}

	/**
	 * Any exception from the parent initialisation is logged and rethrown as a
	 * DataExtractException, so callers see a single exception type.
	 */
	@Override
	public void init(ExtractorConfig extractorConfig) {
		try {
			super.init(extractorConfig);
		} catch (Exception e) {
			logger.error("GBUDBExtractorImpl-Error in init", e);
			throw new DataExtractException(e.getMessage(), e);
		}

	}

	@Override
	public ExtractQueryResult queryData(ExtractDataStore extractDataStore) {
		logger.info("Querying data for GBU DB: " + extractDataStore.getName());
		// Pivot tables are read through a generated custom-column query. All other datastores fall
		// through to the parent's query logic.
		if (extractDataStore.getDataStore().getIsPivotTable()) {
			logger.info("Query data for Custom Table");
			// The list is passed to getCustomColumnsQuery and then into the result, so the result
			// carries whatever names that call adds.
			List<String> missingColumns = new ArrayList<>();
			// The datastore is set on the shared client before the utility calls, which receive
			// that client.
			super.dbClient.setDataStore(extractDataStore);
			String customColumnsQuery = GBUExtractorUtil.getCustomColumnsQuery(extractDataStore, super.dbClient,
					super.jmcFlashbackVersionColumnsMap, missingColumns);
			GBUExtractorUtil.modifyColumnsForDataFile(extractDataStore, super.dbClient);
			// The result set is handed to the caller, so the query stays open here
			DBClient.QueryInfo queryInfo = dbClient.runQuery("Data Extract Query for Custom Columns: ", customColumnsQuery);
			return new DBExtractQueryResult(queryInfo.rs, missingColumns);
		}

		return super.queryData(extractDataStore);
	}

	public Iterator<DataStoreInfo> extractDataStores() {
		return extractDataStoresByName(null);
	}

	public Iterator<DataStoreInfo> extractDataStoresByName(Set<String> dataStoreNames) {
		// The argument is not read here; every row of the listing query is processed.
		String query = GBUExtractorUtil.LIST_DATASTORES;
		ArrayList<DataStoreInfo> dataStoreInfoList = new ArrayList<>();
		try (DBClient.QueryInfo queryInfo = super.dbClient.runQuery("List datastores for GBU_DB", query)) {
			while (queryInfo.rs.next()) {
				String tableName = queryInfo.rs.getString("TBL_NAME").trim();
				// This table is skipped in the plain listing.
				if (tableName.equals("FDI_LOGICAL_QUERIES")) {
					continue;
				}
				String label = queryInfo.rs.getString("LABEL").trim();
				String isCustomerOwned = queryInfo.rs.getString("EXTENSION_SW").trim();
				DataStoreInfo dataStoreInfo = new DataStoreInfo();
				dataStoreInfo.setName(tableName);
				dataStoreInfo.setLabel(label);
				// Only the exact value "Y" marks an extension; any other value leaves the default
				// flag.
				if ("Y".equals(isCustomerOwned)) {
					dataStoreInfo.setIsExtension(true);
				}

				// Flashback and stream settings come from the extractor's properties, applied per
				// datastore.
				setFlashbackRowScnAndStream(dataStoreInfo, this.properties);

				dataStoreInfoList.add(dataStoreInfo);
			}

			String listOfPivotTablesQuery = GBUExtractorUtil.LIST_OF_PIVOT_TABLES;

			try (DBClient.QueryInfo listOfPivotTablesQueryInfo = super.dbClient.runQuery("list of pivot tables for GBU_DB",
					listOfPivotTablesQuery)) {
				while (listOfPivotTablesQueryInfo.rs.next()) {
					String tableName = listOfPivotTablesQueryInfo.rs.getString("TBL_NAME").trim();
					// Pivot tables already registered are not listed again
					if (pivotTableToSourceTableMap.containsKey(tableName)) {
						continue;
					}
					// The ignore list is checked only for pivot rows, and only after the
					// already-registered check.
					if (GBUExtractorUtil.ignoredDataStores.contains(tableName)) {
						logger.info("GBU_DB Datastore ignored during metadata extract::" + tableName);
						continue;
					}
					String sourceTableName = listOfPivotTablesQueryInfo.rs.getString("SRC_TBL_NAME").trim();
					String label = listOfPivotTablesQueryInfo.rs.getString("LABEL").trim();
					String isCustomerOwned = listOfPivotTablesQueryInfo.rs.getString("EXTENSION_SW").trim();
					DataStoreInfo dataStoreInfo = new DataStoreInfo();
					dataStoreInfo.setName(tableName);
					dataStoreInfo.setLabel(label);
					dataStoreInfo.setPivotTable(true);
					if ("Y".equals(isCustomerOwned)) {
						dataStoreInfo.setIsExtension(true);
					}

					setFlashbackRowScnAndStream(dataStoreInfo, this.properties);

					// Registering the table here makes later calls on this instance skip it. It
					// also gives the column and link steps the source table for each pivot name.
					pivotTableToSourceTableMap.put(tableName, sourceTableName);
					pivotTableDataStoreInfoMap.put(tableName, dataStoreInfo);
					dataStoreInfoList.add(dataStoreInfo);
				}
			}
		} catch (Exception e) {
			String msg = "GBUDBExtractorImpl-Error extractDataStoresByName";
			logger.error(msg, e);
			throw new ExtractException(msg, e);
		}
		return dataStoreInfoList.iterator();
	}

	public Iterator<DataStoreMeta> extractDataStoreColumns() {
		return extractDataStoreColumnsByName(null);
	}

	/**
	 * The dataStoreNames argument is not used; columns for all datastores are returned. The second
	 * query runs inside the try, so a failure in it still frees the first.
	 */
	public Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dataStoreNames) {
		String query = GBUExtractorUtil.LIST_DATASTORES_COLS;
		DBClient.QueryInfo queryInfo = super.dbClient.runQuery("List datastores columns for GBU_DB", query);
		String pivotTableColumnsQuery = GBUExtractorUtil.COLUMNS_OF_PIVOT_TABLES;
		DBClient.QueryInfo pivotTableColumnsQueryInfo = null;
		ArrayList<DataStoreMeta> dataStoreMetaList = new ArrayList<>();
		// The TreeMap keeps datastore names in sorted order while the columns are collected.
		Map<String, DataStoreMeta> dataStoreNameToMetaMap = new TreeMap<>();
		try {
			pivotTableColumnsQueryInfo = super.dbClient.runQuery("List of pivot table columns for GBU_DB",
					pivotTableColumnsQuery);
			// Plain and pivot column rows are merged into one map, using the pivot maps filled
			// during datastore listing.
			GBUExtractorUtil.fillGBUDataStoreCols(dataStoreNameToMetaMap, queryInfo.rs, pivotTableColumnsQueryInfo.rs,
					pivotTableToSourceTableMap, pivotTableDataStoreInfoMap, this.properties);
			fillDataStoreColumnLinks(dataStoreMetaList, dataStoreNameToMetaMap);
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			ExtractUtil.free(queryInfo);
			ExtractUtil.free(pivotTableColumnsQueryInfo);
		}

		return dataStoreMetaList.iterator();
	}

	private void fillDataStoreColumnLinks(List<DataStoreMeta> dataStoreMetas,
			Map<String, DataStoreMeta> dataStoreNameToMetaMap) {
		String columnLinksQuery = GBUExtractorUtil.LIST_DSCOLS_LINKS;
		// Try-with-resources closes the link query even when the utility throws.
		try (DBClient.QueryInfo queryInfo = super.dbClient.runQuery("column links query columns for GBU_DB",
				columnLinksQuery)) {
			ResultSet rs = queryInfo.rs;

			// The links are applied to the metas already gathered in the map, and the results are
			// added to the caller's list.
			GBUExtractorUtil.fillDataStoreColumnLinks(dataStoreMetas, dataStoreNameToMetaMap, pivotTableToSourceTableMap,
					rs);
		} catch (Exception e) {
			logger.error("GBUDBExtractorImpl-Error fillDataStoreColumnLinks", e);
			throw new ExtractException("GBUDBExtractorImpl-Error fillDataStoreColumnLinks", e);
		}
	}
}
