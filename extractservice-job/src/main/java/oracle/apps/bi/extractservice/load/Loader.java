package oracle.apps.bi.extractservice.load;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.meta.JobContext;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.RuntimeLogicalDataStoreMapInfo;

/**
 * Writes extracted data and datastore metadata to a target; AutoCloseable so it can be used in
 * try-with-resources.
 */
public interface Loader extends AutoCloseable {
    /**
     * Initialize the Loader.
     *
     * @param jobContext
     * @param config
     */
    void init(JobContext jobContext, Map<String, String> config);

    /**
     * Load the given dataStore.
     *
     * @param dataStore
     * @param records
     */
    void load(ExtractDataStore dataStore, ExtractQueryResult records);


    /**
     * Writes the dataStore data to a file(s).
     *
     * @param dataStore
     * @param files
     */
    void loadFiles(ExtractDataStore dataStore, List<String> files);

    /**
     * Load the DataStore info of all the DataStore
     * @param dataStoreInfoIterator for loading
     * @return Set of successfully loaded DataStore names.
     */
    Set<String> loadDataStores(Iterator<DataStoreInfo> dataStoreInfoIterator);

    /**
     * Load the DataStoreColumns of all the DataStore
     * @param dmdColumnsIterator for loading
     */
    void loadDataStoreColumns(Iterator<DataStoreMeta> dmdColumnsIterator);

    /**
     * No-op by default, so loaders without runtime logical maps need not implement it.
     */
    default void loadRunTimeLogicalMap(Iterator<RuntimeLogicalDataStoreMapInfo> runtimeLogicalDataStoreMapInfoList, Set<String> applicableDatastoreList) {
    }
}
