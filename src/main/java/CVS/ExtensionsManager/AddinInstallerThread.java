/*
 * Performs the add-in install and uninstall pass on a background thread and reports progress to a
 * task observer. The thread that calls start() announces the operation, and run() then tells the
 * observer on the Swing event thread that the task has begun and loads settings if no server
 * connection exists yet. It runs all pending uninstalls in one executor, then each pending install
 * in its own executor, giving an install the pending uninstall of the same name as its rollback.
 * It reloads local settings if anything ran, then on the event thread stops the task, reports
 * completion with the restart flag and releases; a Throwable leads to onInitFail and release
 * instead.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Jobs.IJob;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.Jobs.PendingJobsExecutorGUI;
import CVS.ExtensionsManager.Platform.Platform;

import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class AddinInstallerThread
    extends Thread
{
    /**
     * Receives operation and task notifications and is passed to every executor; the constructor
     * substitutes a default when none is given, and release() clears it.
     */
    private ExtensionsManager.ITaskObserver gui;
    /**
     * Selects which pending add-ins are processed; with STARTUP every pending add-in passes the
     * filter.
     */
    private RUNTIME runtime;
    /**
     * Told of completion or failure; cleared by release(), so it is not used after that.
     */
    private ExtensionsManager.IListener init_callback;

//----------------------------------------------------------------------------
    public AddinInstallerThread(ExtensionsManager.IListener init_callback,
                                RUNTIME runtime,
                                ExtensionsManager.ITaskObserver gui)
    {
        super("Addin Installer Thread");
        this.runtime = runtime;
        this.gui = gui;

//Use a default PendingJobsExecutorGUI instance when no observer is given.
        if (this.gui == null)
            this.gui = new PendingJobsExecutorGUI();
        this.init_callback = init_callback;
    } 

//----------------------------------------------------------------------------
    public void start()
    { 
        // Kept when runtime is neither STARTUP nor LOGIN, including null.
        String message = "Init Extensions Manager";
        if (runtime == RUNTIME.STARTUP)
            message = "Starting Up Extensions Manager...";
        else if (runtime == RUNTIME.LOGIN)
            message = "Init Extensions Manager...";
        // Runs on the caller's thread before the worker exists, so the observer sees the operation
        // before taskStarted.
        gui.operationStarted(ExtensionsManager.OP_SERVER_CONNECT, message);
        super.start();
    }

//----------------------------------------------------------------------------
    public void run()  // on separate non-UI thread ...
    {
        try
        {
            // The text "null" is logged when runtime or its representation is missing.
            String rt = "null";
            if (runtime != null && runtime.getRepr() != null)
                rt = runtime.getRepr();
            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "RUNTIME = " + rt + " -----------------------------");
            try
            {
                // invokeAndWait blocks this worker until taskStarted has run on the event thread;
                // any failure is logged and the pass goes on.
                SwingUtilities.invokeAndWait (new Runnable ()
                    {
                        public void run ()
                        {
                            gui.taskStarted();
                        }
                    });
            }
            catch (Exception e)
            {
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", e);
            }

            // The argument is true only at STARTUP.
            if ( ! ExtensionsAPI.get().wasServerConnectionEstablished()) // initialize and load settings
            {
                if (runtime == RUNTIME.STARTUP)
                    ExtensionsAPI.get().loadSettings(true);
                else
                    ExtensionsAPI.get().loadSettings(false);
            }

//Uninstall the add-ins pending uninstallation for this runtime.
            boolean modifiedAddIns = false;
            // A single executor collects every matching uninstall job.
            JobExecutor executor = new JobExecutor(null, "", gui);
            for (AddIn addin : ExtensionsAPI.get().getPendingToUninstallAddInsList())
            {
                // An add-in passes if its runtime equals the current one or is normal, or if this
                // is STARTUP; for example, a LOGIN add-in is removed during LOGIN and during
                // STARTUP.
                if (addin.getRuntime() == runtime || addin.isRuntimeNormal() || runtime == RUNTIME.STARTUP)
                {
                    IJob uninstall_job = Platform.getUninstalJob(addin);
                    executor.addJob(uninstall_job);
                }
            }
            // The executor runs only when it holds at least one job.
            if (executor.getJobNos() > 0)
            {
                modifiedAddIns = true;
                executor.run();
            }

//Install add-ins, each with its own executor.
            int count = ExtensionsAPI.get().getPendingToInstallAddInsList().size();
            if (count > 0)
            {
                // Sized to all pending installs, but only add-ins passing the filter fill slots;
                // with 3 pending and 2 matching, slot 2 stays null and is skipped later.
                JobExecutor[] installExecutors = new JobExecutor[count];
                // Keyed by add-in name, so a later add-in with the same name replaces the earlier
                // job.
                HashMap<String, IJob> installJobsMap = new HashMap<String, IJob>();

                // Reused as the next free slot index and then as the number of filled slots.
                count = 0;
                for (AddIn addin : ExtensionsAPI.get().getPendingToInstallAddInsList())
                {
                    if (addin.getRuntime() == runtime || addin.isRuntimeNormal() || runtime == RUNTIME.STARTUP)
                    {
                        installExecutors[count] = new JobExecutor(null, "", gui);
                        installExecutors[count].addListener(gui);

                        IJob installJob = Platform.getInstalJob(addin);
                        installExecutors[count].addJob(installJob);

                        installJobsMap.put(addin.getName(), installJob);
                        count++;
                    }
                }
                if (count > 0) //Run the install jobs here......
                {
                    modifiedAddIns = true;

                    // Pairs each matching pending uninstall with the install job of the same name,
                    // so that job has a rollback add-in.
                    for (AddIn addin : ExtensionsAPI.get().getPendingToUninstallAddInsList())
                    {
                        if (addin.getRuntime() == runtime || addin.isRuntimeNormal() || runtime == RUNTIME.STARTUP)
                        {
                            IJob installJob = installJobsMap.get(addin.getName());
                            if (installJob != null)
                                installJob.setRollbackAddIn(addin);
                        }
                    }
                    // Executors run one after another in pending-list order.
                    for (JobExecutor exec : installExecutors)
                        if (exec != null)
                            exec.run(); //run the install jobs.
                }
            }

//Reload the local settings if any add-ins were uninstalled or installed.
            if (modifiedAddIns)
                ExtensionsAPI.get().loadLocalSettings();
            // Read after all jobs ran; final so the event-thread Runnable can capture it.
            final boolean applicationNeedsRestart = Platform.isApplicationNeedsRestart();

            try
            {
                SwingUtilities.invokeAndWait (new Runnable ()
                {
                    public void run ()                      
                    {
                        // If taskStopped or the callback throws, the rest is skipped, including
                        // release(), and the exception is only logged.
                        try 
                        {
                            gui.taskStopped();
                            init_callback.onInitComplete(applicationNeedsRestart);
                            release(); // MUST never forget to do this, for proper cleanup.
                        }
                        catch (Exception e) 
                        {
                            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", e);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", e);
            }
        }
        catch (Throwable t)
        {
            // Catches any Throwable not handled by the inner blocks, so the callback always hears
            // of the failure.
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "EM initialization FAILED in extmgr.jar.", t);
            if (init_callback != null)
                init_callback.onInitFail(t);
            release();
        }
    }

    /**
     * Set on the first release() so that later calls do nothing.
     */
    boolean isReleased = false;
    /**
     * Releases the observer and drops both references; called at the end of the success path and
     * on failure.
     */
    public void release()
    {
        if (!isReleased)
        {
            isReleased = true;

            if (gui != null)
            {
                gui.release();
                gui = null;
            }
            if (init_callback != null)
                init_callback = null;
        }
    }
}
