package oracle.apps.bi.extractservice.extract.job;

import java.util.List;
import java.util.Map;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.dataExtract.DelegatedDataExtractObj;

/**
 * Interface to be implemented by managed loader for data loading through delegated jobs
 */
public interface DelegatedJobManagedExtractor {

  /**
   * Submits the data extract.
   *
   * @param extractJobContext     the extract job context
   * @param jobProperties         the job properties
   * @param datastoresInProcessing the datastores to extract
   * @return the submit extract result
   */
  default SubmitExtractResult submitDataExtract(ExtractJobContext extractJobContext, Map<String, String> jobProperties,
      List<ExtractDataStore> datastoresInProcessing) {
    // Implementations that submit delegated jobs must override this; the default always throws
    // UnsupportedOperationException, so calling it on an extractor that does not support
    // submission fails at run time.
    throw new UnsupportedOperationException("Default implementation");
  }

  /**
   * Set the execution summaries for the data stores under consideration to error.
   *
   * @param datastoresInProcessing the datastores to set as error
   * @param reqId                  the request id of the delegated job
   * @param exception              the error
   */

  void setErrorTaskExecSummaryInSubmitJob(List<ExtractDataStore> datastoresInProcessing, String reqId, Exception exception);

  /**
   * Gets the status of the delegated job
   *
   * @param requestIdForDelegatedJob the request id for the delegated job
   * @return the delegated job status
   */
  String getDelegatedJobStatus(String requestIdForDelegatedJob);

    /**
     * Polls the delegated job to get the result.
     * @param extractJobContext the extract job context
     * @param datastores the datastores
     * @param jobProperties the job properties
     * @param delegatedJobReqId the delegated job request id
     * @return the poll result
     */

  default DelegatedDataExtractObj getPollResult(ManagedExtractJobContext extractJobContext, List<ExtractDataStore
      > datastores, Map<String, String> jobProperties, String delegatedJobReqId) {
    // Has no usable default: an extractor that is polled for delegated results must override this
    // or the call throws UnsupportedOperationException.
    throw new UnsupportedOperationException("Default implementation");
  }

  /**
   * Handles the files of the datastores
   * @param extractJobContext the extract job context
   * @param datastores the datastores
   * @param jobProperties the job properties
   */

  default void handleFiles(ManagedExtractJobContext extractJobContext, List<ExtractDataStore> datastores,
      Map<String, String> jobProperties) {
    // Throws by default, so only extractors that override it may be asked to handle files after a
    // delegated job.
    throw new UnsupportedOperationException("Default implementation");
  }
}
