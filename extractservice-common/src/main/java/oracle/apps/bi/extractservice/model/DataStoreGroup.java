/*
 * A named group of extract data stores with a type, an extension flag and a group id. Lombok makes
 * the accessors, and the hand-written isExtension and setExtension stand in for the ones Lombok
 * would generate.
 */
package oracle.apps.bi.extractservice.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;

@Getter
@Setter
@ToString
public class DataStoreGroup {
    /**
     * Fields are package-private, so classes in this package can read them without accessors.
     */
    String name;
    String type;
    boolean isExtension;
    String groupId;
    List<ExtractDataStore> extractDataStoreList;

    public boolean isExtension() {
        return isExtension;
    }

    public void setExtension(final boolean isExtension) {
        this.isExtension = isExtension;
    }

    public List<ExtractDataStore> getExtractDataStoreList() {
        return extractDataStoreList;
    }

    public void setExtractDataStoreList(final List<ExtractDataStore> extractDataStoreList) {
        this.extractDataStoreList = extractDataStoreList;
    }

}
