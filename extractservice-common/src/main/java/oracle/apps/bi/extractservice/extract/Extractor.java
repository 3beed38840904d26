/*
 * Defines what each source-specific extractor supplies. It is configured with init, then runs data
 * queries for an ExtractDataStore and iterates data store and column metadata, either in full or
 * filtered by name or offering; cancel stops work and close, from AutoCloseable, releases it. The
 * default methods cover optional features and return null or false, so an implementation that does
 * not override them reports no host or port, no chunked queries and no runtime logical data store
 * lists. The default testExtract marks the summary SUCCEEDED without querying anything.
 */
package oracle.apps.bi.extractservice.extract;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.Offering;
import oracle.apps.bi.extractservice.model.RuntimeLogicalDataStoreMapInfo;

public interface Extractor extends AutoCloseable {
  String getSourceType();
  void init(ExtractorConfig extractorConfig);
  ExtractQueryResult queryData(ExtractDataStore extractDataStore);
  Iterator<DataStoreInfo> extractDataStores();
  Iterator<DataStoreInfo> extractDataStoresByName(Set<String> dsNames);
  Iterator<DataStoreMeta> extractDataStoreColumns();
  Iterator<DataStoreMeta> extractDataStoreColumnsByName(Set<String> dsNames);
  void verifyConnection(ExtractorConfig extractorConfig, TaskExecutionSummary taskExecutionSummary);
  Map<String, String> getVersion();
  Iterator<DataStoreInfo> extractDataStoresByOfferings(Set<Offering> offerings);
  Iterator<DataStoreMeta> extractDataStoreColumnsByOfferings(Set<Offering> offerings);
  void cancel();

  default void testExtract(ExtractorConfig extractorConfig, ExtractDataStore extractDataStore,
      TaskExecutionSummary taskExecutionSummary) {
    // Default, do not test all data stores
    taskExecutionSummary.setStatus("SUCCEEDED");
  }

  default String getSourceConfigHost(ExtractorConfig extractorConfig) {
    return null;
  }

  default String getSourceConfigPort(ExtractorConfig extractorConfig) {
    return null;
  }

  default Timestamp[] getMinMaxDate(ExtractDataStore extractDataStore) {
    return null;
  }

  default ExtractQueryResult queryChunkByDateRange(ExtractDataStore extractDataStore, String fromDate, String toDate) {
    return null;
  }

  default ExtractQueryResult queryChunkByPkSeq(ExtractDataStore extractDataStore, String pkColumn, long fromVal, long toVal){
    return null;
  }

  default long[] getMinMaxNumber(ExtractDataStore extractDataStore, String pkColumn) {
    return null;
  }

  /**
   * Both chunk checks default to false; the matching min/max and chunk query defaults return null,
   * so an override that returns true also needs those methods implemented.
   */
  default boolean shouldPkChunkExtract(String sourceType, String chunkType, ExtractDataStore extractDataStore){
    return false;
  }

  default boolean shouldDateChunkExtract(String sourceType, String chunkType, ExtractDataStore extractDataStore){
    return false;
  }

  default Iterator<RuntimeLogicalDataStoreMapInfo> extractRuntimeLogicalDataStores() {
    return null;
  }

  default Iterator<RuntimeLogicalDataStoreMapInfo> extractRuntimeLogicalDataStoresByName(Set<String> dataStoreNames) {
    return null;
  }
}
