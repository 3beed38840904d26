/*
 * Collects manifest lines grouped by datastore name, in the order the names were first added to
 * the map. Each line joins the file name, the checksum and the datastore's run date with
 * semicolons. addEntry only appends to a list already stored under the datastore's name, so a name
 * with no list yet gets no entry.
 */
package oracle.apps.bi.extractservice.extract.dataExtract;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;

public class ExtractDataFiles {

    Map<String, List<String>> dataStoreNameToFileEntries = new LinkedHashMap<>();
    public static final String MANIFEST_FILE_SEPARATOR = ";";
    public static final DateTimeFormatter MANIFEST_EXTRACT_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public void addEntry(ExtractDataStore extractDataStore, String fileName, String checkSum) {
        // Both the summary and its run date must be non-null, or this line or the format call
        // throws NullPointerException.
        LocalDateTime runDateTime = extractDataStore.getTaskExecutionSummary().getRunDate();
        // For file a.csv and checksum abc1 this builds "a.csv;abc1;" followed by the run date in
        // yyyy-MM-dd HH:mm:ss form.
        String
            fileEntry =
            fileName + MANIFEST_FILE_SEPARATOR + checkSum + MANIFEST_FILE_SEPARATOR +
            MANIFEST_EXTRACT_DATE_FORMATTER.format(runDateTime);
        List<String> filesForDataStore = dataStoreNameToFileEntries.get(extractDataStore.getName());
        if (filesForDataStore != null) {
            filesForDataStore.add(fileEntry);
            // Puts back the same list object, so the map changes only by the added line.
            dataStoreNameToFileEntries.put(extractDataStore.getName(), filesForDataStore);
        }

    }
}
