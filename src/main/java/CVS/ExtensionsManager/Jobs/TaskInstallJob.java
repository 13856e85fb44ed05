/*
 * Installs one add-in, found by id, by handing sizing and installation to the install job that
 * Platform gives for that add-in. getJobLength must run before doJob. It connects to the server
 * when needed, looks up the add-in and records jobsize. doJob refuses to run while addin is null
 * or jobsize is negative, reporting the failure to any attached GUI. cancel forwards to
 * DownloadManager and sets the flag that canceled reports.
 */
package CVS.ExtensionsManager.Jobs;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.DownloadManager;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.LoggingUtility;
import CVS.ExtensionsManager.Platform.Platform;

import java.util.logging.Level;

/**
 * Download and install addin.
 */
public class TaskInstallJob implements IJob {

	private String id;
	private AddIn addin;

	private IJobExecutorGUI gui;

	private boolean canceled = false;

	public TaskInstallJob(String id) {
		this.id = id;
	}

	public void setAddIn(AddIn addin) {
		this.addin = addin;
	}

	public AddIn getAddIn() {
		return addin;
	}

	/**
	 * Set once a settings reload still leaves no server connection, so later calls skip the retry.
	 * doJob also skips its "could not be found" message then, since the connection failure was
	 * already reported.
	 */
	private boolean noserver = false;
	private void connectToServer() {
		if (noserver) return;
		if (!ExtensionsAPI.get().wasServerConnectionEstablished()) {
			ExtensionsAPI.get().loadSettings(false);
			LoggingUtility.getInstance().logInstalledAddIns();
			if (!ExtensionsAPI.get().wasServerConnectionEstablished()) {
				if (gui != null)
					gui.operationFailed(ExtensionsManager.OP_SERVER_CONNECT, "Server unavailable or addins.xml file not found on server.");
				noserver = true;
				return;
			}
		}
		// Reached only with a connection; a null lookup leaves addin null, which getJobLength
		// turns into -1.
		setAddIn(ExtensionsAPI.get().getAddInById(id));
		if (addin == null) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, " Addin with id = " + id + " not found.");
			return;
		}
	}
	
	/**
	 * Stays -1 until getJobLength succeeds, so calling doJob first makes it fail with "Server not
	 * responding".
	 */
	private int jobsize = -1;

	/**
	 * 
	 * @see IJob#getJobLength()
	 * @return 0 if addin is already installed, -1 if the size could not be determined
	 */
	@Override
	public int getJobLength() {
		connectToServer();
		// An installed, still supported add-in gives 0 before the null check, even if the lookup
		// failed.
		if (ExtensionsAPI.get().isInstalledAddinStillSupported(id)) {
			jobsize = 0;
			return 0;
		}

		if (addin == null) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL addin for id = " + id);
			jobsize = -1;
			return -1;
		}

		IJob installJob = Platform.getInstalJob(addin);

		// The GUI is attached only while sizing and detached right after, so the temporary job
		// keeps no reference to it.
		installJob.attachGUI(gui);

		int length = installJob.getJobLength();

		installJob.detachGUI();
		installJob = null;

		jobsize = length;

		return length;
	}

	/**
	 * 
	 * @see IJob#doJob(JobExecutor)
	 */
	@Override
	public void doJob(JobExecutor executor) {
		if (executor == null) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL JobExecutor");
			return;
		}
		if (addin == null) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL addin for id = " + id);
			if (gui != null && !noserver)
				gui.operationFailed(ExtensionsManager.OP_INSTALL, "Addin could not be found.");
			return;
		}

		// Negative covers both a getJobLength that was never called and one that failed.
		if (jobsize < 0) {
			// could not determine job size, server is not responding
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Could not get size for addin (" + addin.toString() + ") - server did not respond.");
			if (gui != null)
				gui.operationFailed(ExtensionsManager.OP_INSTALL, "Server not responding.");
			return;
		}

		// Checked again because the add-in may have been installed between sizing and running;
		// that case only logs a warning.
		if (ExtensionsAPI.get().isInstalledAddinStillSupported(id)) {
			LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "Extension with id="+ id +" is already installed");
			return;
		}

		LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin " + id + " is not installed or it is outdated.");

		// we have to install this addin
		LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Start TaskInstallJob for addin with id = " + id);

		// execute download & install

		IJob installJob = Platform.getInstalJob(addin);

		// A fresh job is sized again before the GUI is attached, so a sizing failure here is
		// reported by this job.
		int installJobSize = installJob.getJobLength();
		if (installJobSize < 0) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Could not get size for addin (" + addin.toString() + ") - server did not respond.");
			if (gui != null)
				gui.operationFailed(ExtensionsManager.OP_INSTALL, "Server not responding.");
			return;
		}
		installJob.attachGUI(gui);
		installJob.doJob(executor);

		LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Stop TaskInstallJob for addin with id = " + id);
	}

	/**
	 * No rollback is done for this job.
	 */
	@Override
	public void setRollbackAddIn(AddIn addin) {

	}

	@Override
	public synchronized boolean canBeCanceled() {
		return true;
	}

	@Override
	public synchronized void cancel() {
		// canBeCanceled is always true, so only an unresolved add-in stops the cancel and leaves
		// the flag false.
		if (canBeCanceled() && addin != null) {
			DownloadManager.getInstance().cancelRunningGUIJob();
			canceled = true;
		}
	}

	@Override
	public synchronized boolean canceled() {
		return canceled;
	}

	@Override
	public synchronized void attachGUI(IJobExecutorGUI gui) {
		this.gui = gui;
	}

	@Override
	public synchronized void detachGUI() {
		gui = null;
	}

}
