package CVS.ExtensionsManager.Jobs;

import CVS.ExtensionsManager.AddIn;

/**
 * Job interface.
 */
public interface IJob {
	
	/**
	 * Do the job.
	 * @param executor
	 */
	void doJob(JobExecutor executor);

	/**
	 * Set an addin that can be used to roll back changes if task
	 * is canceled in the middle of the way. For example, if we are uninstalling an addin 
	 * and user cancels the operation, we rollback uninstalled addin by installing it again.
	 * This function exists in order to be set.
	 */
	void setRollbackAddIn(AddIn addin);
	
	/**
	 * Attach a GUI.
	 * @param gui
	 */
	void attachGUI(IJobExecutorGUI gui);
	
	/**
	 * Detach the GUI.
	 */
	void detachGUI();

	/**
	 * Get job length.
	 * Total operation length.
	 * @return -1 if the job does not know its length.
	 */
	int getJobLength();
	
	/**
	 * Determines if the job can be canceled.
	 * @return true if canceable; false otherwise.
	 *
	 * @see #cancel
	 */
	boolean canBeCanceled();
	
	/**
	 * Determines if the job was canceled.
	 * @return true if canceled; false otherwise.
	 *
	 * @see #cancel
	 */
	boolean canceled();
	
	/**
	 * Cancels the job.
	 *
	 * @see #canceled
	 */
	void cancel();
}
