package CVS.ExtensionsManager.Jobs;

/**
 * Basic GUI interface that should be implemented by an UI to execute jobs.
 */
public interface IJobExecutorGUI {
	void setJob(IJob job);
	
	IJob getJob();

	void setRestartText(String messageStr);

	void cancel();
	
	boolean isCanceled();

	void release();
	
	//Listener methods.
	public void operationStarted(int opId, final String messageStr);
	public void operationStopped(int opId, final String messageStr);
	public void operationFailed(int opId, final String messageStr);
	
}
