/*
 * Contract for extractors whose data comes from files: they list and download a datastore's files,
 * may read them chunk by chunk, and report page attributes.
 */
package oracle.apps.bi.extractservice.extract;

import java.util.List;
import java.util.Map;

public interface FileExtractor extends Extractor {
    List<String> queryFiles(ExtractDataStore ds);

    List<String> downloadNextFile(ExtractDataStore ds, String sourceDir);

    boolean supportsFileChunkDownload();

    List<String> listAllDataFiles(ExtractDataStore ds);

    ExtractQueryResult chunkQueryData(ExtractDataStore ds, String dataFilePath);

    /**
     * Returns null by default, so only implementations that page through web results need to
     * override it.
     */
    default ExtractQueryResult queryChunkWebPage(ExtractDataStore datastore, int pageNumber) {
        return null;
    }

    Map<String, String> fetchPageAttributes(ExtractDataStore ds);
}
