/*
 * Uninstalls one add-in. The add-in is marked uninstalled before any file is touched. The job then
 * works out whether the add-in sits in a library location and asks the OS layer to remove its
 * first execute-after-download file. Success flags a restart for library add-ins and reports a
 * stop. Failure logs, reports and clears the pending mark. Unlike InstallJob, it does no
 * dependency or cache handling, never sets the restart text and ignores any rollback add-in.
 */
package CVS.ExtensionsManager.Platform;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.Jobs.IJob;
import CVS.ExtensionsManager.Jobs.IJobExecutorGUI;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.LoggingUtility;

import java.io.File;
import java.util.logging.Level;

/**
 * Uninstalls the first add-in file flagged execute-after-download and reports to the GUI under
 * OP_UNINSTALL.
 */
public class UninstallJob implements IJob
{

    IOperatingSystem os;

    protected AddIn addin;

    protected IJobExecutorGUI gui;

    protected final int operationID = ExtensionsManager.OP_UNINSTALL;

    public void setAddIn(AddIn addin)
    {
        this.addin = addin;
    }

    public AddIn getAddIn()
    {
        return addin;
    }

    /**
     * The OS implementation supplied here performs the file removal and holds the restart flag.
     */
    public UninstallJob(IOperatingSystem os, AddIn addin)
    {
        this.os = os;
        setAddIn(addin);
    }

    @Override
    public int getJobLength()
    {
        return 0;
    }

    @Override
    public void doJob(JobExecutor executor)
    {
        // Both guards only log and return, before the uninstalled mark is set, so the add-in's
        // state is unchanged.
        if (addin == null)
        {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL addin");

            return;
        }

        if (executor == null)
        {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL JobExecutor");

            return;
        }

        operationStarted("Uninstalling " + addin.toString());
        // The uninstalled mark is set before the OS call. On failure, the only later correction is
        // the unmarkAsPending call.
        LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Uninstalling addin: " + addin.toString());

        //Pre-mark the uninstalled object.
        ExtensionsAPI.get().markAsUninstalled(addin);

        //A library addin needs the application restarted
        boolean isAddinLibrary = false;
        String addinLocation = addin.getLocation();
        if (addinLocation != null)
        {
            // This is the same location parsing as in InstallJob: the name between the first '{'
            // and '}' is compared with the library location name. The lowercased absolute path is
            // also searched for a "libraries" folder.
            int tagStart = addinLocation.indexOf('{');
            int tagEnd = addinLocation.indexOf('}');
            String locationName = addinLocation.substring(tagStart + 1, tagEnd);

            isAddinLibrary = locationName.equals(IOperatingSystem.LOCATION_QST_LIBRARIES)
                             || Platform.getAddinLocationAbsolutePath(addin.getLocation()).toLowerCase().contains(File.separator + "libraries" + File.separator);
        }

        //TODO: Check here if an object can have more than one installable file
        for (int i = 0; i < addin.getFileNo(); i++)
        {
            AddInFile addInFile = addin.getFileAt(i);
            // Only flagged files are passed to the OS. If no file is flagged, only the start
            // report is sent and the add-in keeps its uninstalled mark.
            if (!addInFile.isExecuteAfterDownloadAll())
            {
                continue;
            }

            IOperatingSystem.Response err = os.uninstall(addInFile);
            // A failure is logged and reported to the GUI.
            if (err != IOperatingSystem.Response.SUCCESS)
            {
                //Something went nuts
                operationFailed("Operation Failed for addin: " + addin.getName());
                // After logging, the pending mark is cleared and the job returns without trying
                // any later flagged file.
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Uninstall failed with error: " + err + " for addin: " + addin.toString());

                //We could try to rollback upgrades here
                ExtensionsAPI.get().unmarkAsPending(addin);
                return;
            }
            else
            {
                // The restart flag is raised only for library add-ins.
                if (isAddinLibrary)
                {
                    os.setApplicationNeedsRestart(true);
                }
                operationStopped("Addin: " + addin.toString() + " uninstalled.");
                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin: " + addin.toString() + " uninstalled.");

                // Stopping at the first flagged file means a job removes at most one file, like
                // InstallJob.
                break;

            }

        }
    }

    @Override
    public synchronized boolean canBeCanceled()
    {
        // Uninstall jobs cannot be cancelled.
        return false;
    }

    @Override
    public synchronized void cancel()
    {

    }

    @Override
    public synchronized boolean canceled()
    {
        return false;
    }

    @Override
    public synchronized void attachGUI(IJobExecutorGUI gui)
    {
        this.gui = gui;
    }

    @Override
    public synchronized void detachGUI()
    {
        this.gui = null;
    }

    @Override
    public void setRollbackAddIn(AddIn addin) //this is not useful for uninstall
    {
    }

    protected void operationStarted(String message)
    {
        if (gui != null)
        {
            gui.operationStarted(operationID, message);
        }
    }

    protected void operationFailed(String message)
    {
        if (gui != null)
        {
            gui.operationFailed(operationID, message);
        }
    }

    protected void operationStopped(String message)
    {
        if (gui != null)
        {
            gui.operationStopped(operationID, message);
        }
    }
}
