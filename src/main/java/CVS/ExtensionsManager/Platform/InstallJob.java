/*
 * Installs one add-in through the operating-system layer. Before any file work it resolves the
 * add-in's dependency. A missing dependency that another add-in provides is installed first by a
 * nested install job. That job runs synchronously on this thread with the same executor and GUI.
 * Next it makes sure the add-in is in the cache, downloading it if needed, and hands the first
 * execute-after-download file to the OS installer. Progress, failure and restart hints go to the
 * attached GUI under the install operation ID. A failure either queues an install of the rollback
 * add-in or clears the pending mark.
 */
package CVS.ExtensionsManager.Platform;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.Dependency;
import CVS.ExtensionsManager.DownloadManager;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.Jobs.IJob;
import CVS.ExtensionsManager.Jobs.IJobExecutorGUI;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.LoggingUtility;
import CVS.ExtensionsManager.RUNTIME;

import java.io.File;
import java.util.logging.Level;

/**
 * Each job handles one add-in, and the GUI can be attached or detached between runs. Every report
 * helper does nothing when no GUI is attached, so the job also runs headless.
 */
public class InstallJob implements IJob
{

    IOperatingSystem os;

    public void setAddIn(AddIn addin)
    {
        this.addin = addin;
    }

    public AddIn getAddIn()
    {
        return addin;
    }


    /**
     * The given OS implementation performs the actual file install and holds the restart flag.
     * Platform passes its single shared instance here.
     */
    public InstallJob(IOperatingSystem os, AddIn addin)
    {
        this.os = os;
        setAddIn(addin);
    }


    protected AddIn addin;

    protected IJobExecutorGUI gui;

    /**
     * Identifies install callbacks to the GUI.
     */
    protected final int operationID = ExtensionsManager.OP_INSTALL;

    /**
     * Null unless setRollbackAddIn is called. When set, a failed install queues an install job for
     * this add-in instead of clearing the pending mark.
     */
    protected AddIn rollbackAddin = null;

    @Override
    public int getJobLength()
    {
        return 0;
    }

    @Override
    public void doJob(JobExecutor executor)
    {
        // Both guards only log and return, so the GUI gets no start or failure report for these
        // cases.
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

        //Check if addin has a dependency.
        Dependency depends = addin.getDependency();
        if (depends != null)
        {
            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin " + addin.toString() + " has dependecy: " + depends.toString());

            // Platform.isInstalledDependency can return true only on Windows, so on other
            // platforms every dependency takes this branch.
            if (!Platform.isInstalledDependency(depends))
            {
                //Dependency is not installed; our responsibility is to install it if we provide it (the owner field set to not NULL)
                //otherwise it's the user's responsibility to install this manually.
                AddIn dependencyAddin = ExtensionsAPI.get().getDependencyAddInFor(addin);
                // No add-in supplies the dependency. The owner field decides whether this counts
                // as a manual prerequisite or as a catalogue that has no provider.
                if (dependencyAddin == null)
                {
                    if (depends.getOwner() == null)
                    {
                        LoggingUtility.getInstance().LOGGER.log(Level.INFO,
                                "Dependency " + depends.toString() + " is not provided by us, user must install manually.");
                        String errStr = "";
                        if (depends.getErrorMessage() != null)
                        {
                            // The dependency's own error text is appended on a new line in the
                            // log. The GUI gets it bare as the reason, or a generic not-found
                            // message when it is null.
                            errStr = " Error string is: " + System.getProperty("line.separator") + depends.getErrorMessage();
                        }

                        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "[InstallJob for " + addin.toString() + "]" + System.getProperty("line.separator")
                                + " Dependency "
                                + depends.toString()
                                + " is not provided by us, user must install manually."
                                + errStr);

                        String reason = depends.getErrorMessage();
                        if (reason == null)
                        {
                            reason = "Dependency " + depends.toString() + " was not found.";
                        }
                        operationFailed(reason);

                        return;
                    }
                    else
                    {
                        // An owner is set but no matching add-in was found, so the job cannot
                        // install it and fails at once.
                        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL dependency for " + addin.toString());
                        operationFailed("NULL depenency for " + addin.toString());

                        return;
                    }
                }

                // The nested job shares this GUI and executor and finishes before the next line.
                // Any failure it reports shows in the GUI as its own install operation.
                IJob dependencyInstallJob = Platform.getInstalJob(dependencyAddin);
                dependencyInstallJob.attachGUI(gui);
                dependencyInstallJob.doJob(executor);
            }
            else
            {
                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Dependency " + depends.toString() + " already installed");
            }

            // This re-check covers both paths: it confirms the nested install worked, and it
            // passes again for a dependency that was already installed.
            if (!Platform.isInstalledDependency(depends))
            {
                //When was added a new dep, it would be nice to rollback also previous installations
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Dependency " + depends.toString() + " could NOT be installed");
                if (depends.getOwner() == null)
                {
                    LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
                            "Dependency " + depends.toString() + " is not provided by us, user must install manually.");

                    String reason = depends.getErrorMessage();
                    if (reason == null)
                    {
                        reason = "Dependency " + depends.toString() + " is not provided by us, user must install manually.";
                    }
                    operationFailed(reason);
                }
                else
                {
                    operationFailed("Dependency " + depends.toString() + " could NOT be installed");
                }

                // Pending status is cleared only in this dependency failure path. The restart text
                // is then refreshed, because the pending lists have changed.
                ExtensionsAPI.get().unmarkAsPending(addin); //TODO: Maybe is double?
                setRestartMessage();
                return;
            }

        }

        boolean isAddinLibrary = false;

        // A cache miss runs the download synchronously through the same executor and GUI.
        if (!CacheUtility.isAddinInCache(addin))
        {
            DownloadManager.getInstance().runGUIJob(addin, false, executor, gui);

            // If the download did not fill the cache, the job stops with no report of its own.
            if (!CacheUtility.isAddinInCache(addin))
            {
                return;
            }
        }

        operationStarted("Installing " + addin.toString());

        LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Installing addin: " + addin.toString());

        //A library addin needs the application restarted
        String addinLocation = addin.getLocation();
        if (addinLocation != null)
        {
            // The location name is the text between the first '{' and the first '}'. For example,
            // "{NAME}/sub" gives "NAME".
            int tagStart = addinLocation.indexOf('{');
            int tagEnd = addinLocation.indexOf('}');
            String locationName = addinLocation.substring(tagStart + 1, tagEnd);

            // The path test lowercases first, so a path such as ".../Libraries/x" also matches
            // File.separator + "libraries" + File.separator.
            isAddinLibrary = locationName.equals(IOperatingSystem.LOCATION_QST_LIBRARIES)
                             || Platform.getAddinLocationAbsolutePath(addin.getLocation()).toLowerCase().contains(File.separator + "libraries" + File.separator);
        }

        //TODO: Check here if an object can have more than one installable file
        for (int i = 0; i < addin.getFileNo(); i++)
        {
            AddInFile addinFile = addin.getFileAt(i);
            // Only files flagged execute-after-download are installed. If no file is flagged, the
            // loop ends after the start report: the add-in is not marked installed and no stop or
            // failure is sent.
            if (!addinFile.isExecuteAfterDownloadAll())
            {
                continue;
            }

            IOperatingSystem.Response err = os.install(addinFile);

            if (err != IOperatingSystem.Response.SUCCESS)
            {
                //Something went nuts
                operationFailed("Operation Failed for addin: " + addin.getName());
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Installation failed with error: " + err + " for addin: " + addin.toString());
                // The rollback install is only queued on the executor and runs later. In this path
                // the add-in's pending mark is left as it is.
                if (rollbackAddin != null)
                {
                    executor.addJob(Platform.getInstalJob(rollbackAddin));
                }
                else
                {
                    ExtensionsAPI.get().unmarkAsPending(addin);
                }

                //We could try to rollback upgrades here
                return;
            }
            else
            {
                // The restart flag is set only for library add-ins. Other add-ins take effect
                // without it, unless the runtime check in setRestartMessage asks for a logoff or
                // restart.
                if (isAddinLibrary)
                {
                    os.setApplicationNeedsRestart(true);
                }
                //Mark the addin list as installed.
                ExtensionsAPI.get().markAsInstalled(addin);
                operationStopped("Addin: " + addin.toString() + " installed.");

                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin: " + addin.toString() + " installed.");
                setRestartMessage();
                // Both branches return on the first flagged file, so a job installs at most one
                // file.
                return;
            }

        }
    }

    @Override
    public synchronized boolean canBeCanceled()
    {
        // Install jobs cannot be cancelled, and cancel() ignores the request.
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
    public void setRollbackAddIn(AddIn addin)
    {
        this.rollbackAddin = addin;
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

    /**
     * Refreshes the GUI restart hint. The hint is cleared when nothing is pending. Otherwise the
     * runtime reported by updateRuntime selects no hint, a logoff hint or a restart hint.
     */
    protected void setRestartMessage()
    {
        if (gui == null)
        {
            return;
        }

        if (ExtensionsAPI.get().getPendingToInstallAddInsList().size() <= 0 &&
                ExtensionsAPI.get().getPendingToUninstallAddInsList().size() <= 0)
        {
            gui.setRestartText("");
        }
        else
        {
            RUNTIME runtime = ExtensionsAPI.get().updateRuntime();
            switch (runtime)
            {
                case NORMAL:
                    gui.setRestartText("");
                    // For the NORMAL runtime, an empty stop message is sent as well as clearing
                    // the restart text.
                    operationStopped("");
                    break;
                case LOGIN:
                    gui.setRestartText("<html><b><font color='red'>" +
                            "Please logoff and re-login for your changes to take effect." +
                            "</font></b></html>");
                    break;
                case STARTUP:
                    gui.setRestartText("<html><b><font color='red'>" +
                            "Please restart the application for your changes to take effect." +
                            "</font></b></html>");
                    break;
                default:
                    gui.setRestartText("");
                    break;
            }
        }
    }
}
