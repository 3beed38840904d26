/*
 * Adds datastore status recording per job and an object store client to the extract job context.
 */
package oracle.apps.bi.extractservice.extract.job;

import java.util.List;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.storage.oci.OciObjectStoreSdkClient;

/*
 * Context for a managed extract job.
 */
public interface ManagedExtractJobContext extends ExtractJobContext {

  /**
   * Both defaults throw UnsupportedOperationException, so an implementation must override any that
   * its callers use.
   */
  default void updateJobDataStoresStatus(List<ExtractDataStore> datastores, String jobId) {
    throw new UnsupportedOperationException("Default implementation");
  }

  default OciObjectStoreSdkClient getOciObjStoreSdkClient() {
    throw new UnsupportedOperationException("Default implementation");
  }
}
