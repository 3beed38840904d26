package oracle.apps.bi.extractservice.orchestrator;

import java.util.List;

import oracle.apps.bi.extractservice.meta.JobContext;
import oracle.apps.bi.extractservice.model.DataStore;

/**
 * Runs the extraction of a job over its data stores.
 * 
 */
public interface JobOrchestrator {
	
	/**
	 * Runs the extraction of the given data stores for the job described by the context.
	 */
	void extractJob(JobContext jobContext, List<DataStore> dataObjects);
	
	/**
	 * Returns a label naming this kind of orchestrator.
	 */
	public String getJobOrchestratorType();
}
