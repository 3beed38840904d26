/*
 * Lombok @Data bean pairing a poll-completed flag with a list of datastores, with generated
 * accessors, equals, hashCode and toString.
 */
package oracle.apps.bi.extractservice.extract.dataExtract;

import java.util.List;

import lombok.Data;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;

@Data
public class DelegatedDataExtractObj {

    private boolean pollCompleted;

    private List<ExtractDataStore> extractDatastores;

}
