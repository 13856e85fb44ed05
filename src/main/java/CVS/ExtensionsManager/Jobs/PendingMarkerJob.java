/*
 * Turns a request to install or uninstall an add-in into pending marks and follow-up platform jobs
 * run by a JobExecutor. For uninstall, doJob marks the add-in and, for a normal runtime, queues
 * the platform uninstall job. For install, getJobLength must run before doJob because it fills
 * jobsize, which doJob reads to detect an unreachable server. doJob then downloads through
 * DownloadManager, marks a differing installed version for uninstall, and queues uninstall and
 * install jobs on the same executor, which runs them after this one because its loop re-reads the
 * job count. The attached GUI receives operation messages and the restart hint.
 */
package CVS.ExtensionsManager.Jobs;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.DownloadManager;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.LoggingUtility;
import CVS.ExtensionsManager.Platform.Platform;
import CVS.ExtensionsManager.RUNTIME;

import java.util.logging.Level;

public class PendingMarkerJob
	implements IJob
{	 
	private AddIn			addin;
	private boolean			install = false;		// this job is used to install or uninstall (mark as pending)
	private boolean			canceled = false;
	private IJobExecutorGUI	gui;
    
    public PendingMarkerJob(AddIn addin, boolean install)
    {
    	this.install = install;
    	setAddIn(addin);
    }
    
    public void	setAddIn(AddIn addin) { this.addin = addin; }
    public AddIn getAddIn() { return addin; }
    
    /**
     * Holds the last result of getJobLength and starts at -1; doJob treats any negative value as a
     * failed size query, so an install that was never sized is reported as "Server not
     * responding."
     */
    private int jobsize = -1;
    
	@Override
	public int getJobLength()
	{
		if(addin==null) { jobsize = -1; return -1; }
		int size = -1;
		// The size comes from a temporary platform install job that has this job's GUI attached
		// only while it is asked. Uninstall or canceled jobs report -1, which JobExecutor counts
		// as zero in its total.
		if(install && !canceled) {
			IJob ijob = Platform.getInstalJob(addin);
			ijob.attachGUI(gui);
			size = ijob.getJobLength();
			ijob.detachGUI();
			ijob = null;
		}
		jobsize = size;
		return size;
	}
	 		
	@Override
	public void doJob(JobExecutor executor)
	{
		if(addin==null)		{ LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL addin");	return; }
		if(executor==null)	{ LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL JobExecutor");	return; }
		
		IJob normalInstallJob = null;
		IJob normalUninstallJob = null;

		if(!install) {			// +------------------------------------------------------------------------
								// | UNINSTALL ADDIN:  MARK AS PENDING TO UNINSTALL
								// +------------------------------------------------------------------------
			ExtensionsAPI.get().markAsPendingToUninstall(addin);
			// The platform uninstall job is queued only for normal-runtime add-ins that are still
			// marked after marking; for other runtimes the mark is all that happens here.
			if(addin.isRuntimeNormal() && ExtensionsAPI.get().isPendingToUninstall(addin)) {
				IJob uninstallJob = Platform.getUninstalJob(addin);
				executor.addJob(uninstallJob);
			}
			setRestartMessage();
			return;
		}
		
		if(addin.equalsVersion(ExtensionsAPI.get().getPendingToUninstallAddIn(addin))) {			// no need to download, just mark it as pending to install.
			ExtensionsAPI.get().markAsPendingToInstall(addin);
			setRestartMessage();
			return;
		}
		
		if(jobsize<0) {				// this means job length could not be collected (server not up).
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Could not get size for addin (" + addin.toString() + ") - server did not respond.");
			operationFailed(ExtensionsManager.OP_DOWNLOAD, "Server not responding.");
			return;
		}

		// +------------------------------------------------------------------------
		// | INSTALL ADDIN STEP ONE: FIRST DOWNLOAD THE FILES.
		// +------------------------------------------------------------------------
		boolean done = true;		// always true;
		
		if(done && !canceled) {
			// When the server has no newer version, a background download for the same add-in is
			// stopped first, so it does not run alongside the GUI download started next.
			if(!ExtensionsAPI.get().hasNewerVersion(addin.getId(), addin.getVersion())) {
				if(DownloadManager.getInstance().isJobRunningForAddin(addin)) {
					LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Background download stopped for addin " + addin.toString());
					DownloadManager.getInstance().stopJob(addin);			// kill the download job (if exists) then start this job.
				} else {
					LoggingUtility.getInstance().LOGGER.log(Level.INFO, "No background job running for addin " + addin.toString() + ".");
				}
			}
			DownloadManager.getInstance().runGUIJob(addin, true, executor, gui);
			// Download success is judged only by whether the add-in is in the cache after
			// runGUIJob returns.
			if(!CacheUtility.isAddinInCache(addin)) {
				operationFailed(ExtensionsManager.OP_DOWNLOAD, "Addin " + addin.toString() + " could not be downloaded.");
				LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Addin " + addin.toString() + " could not be downloaded.");
				return;
			}
		}
		

		// +-------------------------------------------------------------------------------------------
		// | INSTALL OR ROLLBACK ADDIN: MARK AS PENDING AND create installation jobs.
		// +-------------------------------------------------------------------------------------------
		if(install && ExtensionsAPI.get().isInstalled(addin)) {
			// If the installed copy has a different version, it becomes the version to uninstall,
			// so an install can also replace or roll back an add-in.
			AddIn installedAddin = ExtensionsAPI.get().getInstalledAddIn(addin);
			if(installedAddin.equalsVersion(addin)) {			//  check if same addin is installed
				ExtensionsAPI.get().unmarkAsPending(addin);
				setRestartMessage();
				return;
			}
			
			setRollbackAddIn(installedAddin);
			ExtensionsAPI.get().markAsPendingToUninstall(installedAddin);
		}
		
		// Only files flagged isExecuteAfterDownloadAll cause pending marks and queued jobs; the
		// loop also stops once cancel has set the flag.
		for(int i=0; i<addin.getFileNo()&& !canceled && done; i++) {
			AddInFile addInFile = addin.getFileAt(i);
				
			if(done && addInFile.isExecuteAfterDownloadAll()) {
				
				AddIn installedAddin = ExtensionsAPI.get().getInstalledAddIn(addin); 
				// The uninstall job for the old version is added before the install job, so the
				// executor removes the old version first; the install job receives the installed
				// add-in as its rollback target.
				if(installedAddin!=null && addin.isRuntimeNormal() && ExtensionsAPI.get().isPendingToUninstall(installedAddin)) {
					normalUninstallJob = Platform.getUninstalJob(installedAddin);
					setRollbackAddIn(installedAddin);
					executor.addJob(normalUninstallJob);
				}

				if(addInFile.isExecuteAfterDownloadAll())		// if local file must be executed - pre-install
					ExtensionsAPI.get().markAsPendingToInstall(addin);
					
				if(addin.isRuntimeNormal() && ExtensionsAPI.get().isPendingToInstall(addin)) {
					normalInstallJob = Platform.getInstalJob(addin);				// DONT CACHE THIS JOB, PENDING LIST MUST BE UPDATED EVERY TIME THIS JOB EXECUTES
					if(installedAddin!=null)	normalInstallJob.setRollbackAddIn(installedAddin);
					executor.addJob(normalInstallJob);
				}
			} 
			else {
				if(!done) {
					operationFailed(ExtensionsManager.OP_DOWNLOAD, "Download error for file " + addInFile.getFileName() + " of " + addin.getName() + ".");
					LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Download error for file " + addInFile.getFileName() + " of " + addin.getName() + ".");
					
					if(normalUninstallJob!=null)	executor.removeJob(normalUninstallJob);
					if(normalInstallJob!=null)		executor.removeJob(normalInstallJob);
					
					ExtensionsAPI.get().unmarkAsPending(addin);
					break;
				}
			}
		}
		
		if(done)	setRestartMessage();
	}	
	
	@Override
	public void setRollbackAddIn(AddIn addin) { }
	/**
	 * Only install jobs can be canceled: cancel stops the running GUI download and sets the flag
	 * that getJobLength and the file loop check.
	 */
	public synchronized boolean canBeCanceled()		{ return install; }
	
	public synchronized void cancel()
	{
		if(install && addin!=null) {
			DownloadManager.getInstance().cancelRunningGUIJob();
			canceled = true;
		}
	}
	
	public synchronized boolean	canceled()
	{
		return canceled;
	}

	public synchronized void attachGUI(IJobExecutorGUI gui)
	{
		this.gui = gui;
	}
	
	public synchronized void detachGUI()
	{
		gui = null;
	}

	public void	setRestartText(String text)
	{
		if(gui!=null)	gui.setRestartText(text);
	}
	
	public void setRestartMessage()
	{
		// With nothing pending, the restart text is cleared. Otherwise updateRuntime picks the
		// hint; for NORMAL the download operation is also reported stopped with an empty message,
		// which PendingJobsExecutorGUI shows as "...".
		if(ExtensionsAPI.get().getPendingToInstallAddInsList().size()<=0 &&
				ExtensionsAPI.get().getPendingToUninstallAddInsList().size()<=0) {		// nothing to install 
			setRestartText("");
		}
		else {
			RUNTIME runtime = ExtensionsAPI.get().updateRuntime();
			switch(runtime) {
				case NORMAL :	setRestartText("");
								operationStopped(ExtensionsManager.OP_DOWNLOAD, "");
								break;
				case LOGIN:		setRestartText("<html><b><font color='red'>Please logoff and re-login for your changes to take effect.</font></b></html>");
								break;
								
				case STARTUP:	setRestartText("<html><b><font color='red'>Please restart the application for your changes to take effect.</font></b></html>");
								break;
				default :		setRestartText("");
			}
		}
	}
	
	/**
	 * Two add-ins match when both name and version are equal; the id is not compared.
	 */
	public boolean isJobForAddIn(AddIn addin)
	{
		if(addin==null) return false;
		if(this.addin.getName().equals(addin.getName())
			&& this.addin.getVersion().equals(addin.getVersion())) return true;
		return false;
	}
	
	private void	operationStarted(int opId, String message)
	{
		if(gui!=null)	gui.operationStarted(opId, message);
	}
	
	/**
	 * Like the other GUI helpers, this drops the message when no GUI is attached.
	 */
	private void	operationFailed(int opId, String message)
	{
		if(gui!=null)	gui.operationFailed(opId, message);
	}
	
	private void	operationStopped(int opId, String message)
	{
		if(gui!=null)	gui.operationStopped(opId, message);
	}
}
