/*
 * Manages add-in downloads through a lazily created shared instance that keeps one
 * BackgroundJobExecutor per AddIn, plus a single tracked GUI download. scheduleBackgroundTask and
 * rescheduleBackgroundTask put a DownloadTimerTask on one Timer, but only while taskCanceled is
 * true. Each timer run returns early if any executor is still busy; otherwise it empties the map,
 * checks the enabled flag and the server connection, and queues a job for each add-in whose newest
 * version differs from the installed one and is not cached. It then starts every queued job or
 * cancels itself, which lets a later schedule call add a fresh task. DownloadListener removes an
 * add-in's entry once its download is found in the cache.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Jobs.BackgroundJobExecutor;
import CVS.ExtensionsManager.Jobs.DownloadJob;
import CVS.ExtensionsManager.Jobs.IJobExecutorGUI;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.Jobs.PendingJobsExecutorGUI;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;

public class DownloadManager {
    // we need unique threads per Addin
    private HashMap<AddIn, BackgroundJobExecutor> downloadThreadsByAddin;
    
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DownloadManager manager;
    
    // no need for install or uninstall of addins 
    private AddIn addinWithRunningGUIDownload = null;
    /**
     * Set by runGUIJob once the job length is known, and cleared only by cancelRunningGUIJob,
     * which cancels it.
     */
    private DownloadJob guiDownloadJob = null;
    
    private Timer timer = null;
    /**
     * True means no DownloadTimerTask is registered as far as this class knows. Both schedule
     * methods act only while it is true and set it to false after a successful schedule.
     * DownloadTimerTask.cancel sets it back to true.
     */
    private boolean taskCanceled = true;

    /**
     * Read by the schedule methods, by every timer run and by startJobs. Clearing it stops new
     * background work from the next run onward.
     */
    boolean backgroundDownloadEnabled = false;
    
    private DownloadManager() {
      downloadThreadsByAddin = new HashMap<AddIn, BackgroundJobExecutor>(5);
    }
      
    public static DownloadManager getInstance() {
      if(manager == null) {
        manager = new DownloadManager();
      }
      return manager;
    }

    public boolean isBackgroundDownloadEnabled() {
        return backgroundDownloadEnabled;
    }

    public void setBackgroundDownloadEnabled(boolean backgroundDownloadEnabled) {
        this.backgroundDownloadEnabled = backgroundDownloadEnabled;
    }

    public void setEnvironment(ExtensionsManager.IEnvironment env) {
        this.backgroundDownloadEnabled = env.isBackgroundDownloadEnabled();
    }

    public void runGUIJob(AddIn addin, boolean withDepends,  JobExecutor executor, IJobExecutorGUI gui) {
      if(addin == null) {
        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL addin.");
        return;
      }
      
      if(executor == null) {
        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL executor.");
        return;
      }

      // Recorded before the length lookup, so a timer run that happens meanwhile already skips
      // this version in the group branch.
      this.addinWithRunningGUIDownload = addin;
      DownloadJob dlJob = new DownloadJob(addin, withDepends);
      dlJob.attachGUI(gui);
      
      // A negative length is the failure case handled below. On success, the job becomes
      // guiDownloadJob before doJob is called, so cancelRunningGUIJob can reach it.
      int jobsize = dlJob.getJobLength();
      
      // A negative length means the server did not answer.
      if(jobsize < 0) {
        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Could not get size for addin (" + 
                                                              addin.toString() + ") - server did not respond.");
        if(gui != null) {
          gui.operationFailed(ExtensionsManager.OP_DOWNLOAD, "Server not responding.");
        }
        this.addinWithRunningGUIDownload = null;
        return;
      }
      
      guiDownloadJob = dlJob;
      dlJob.attachGUI(gui);
      dlJob.doJob(executor);
      
      // Cleared once doJob returns, or when the length lookup fails. The null-argument returns
      // above leave the field unchanged.
      this.addinWithRunningGUIDownload = null;
    }
    
    
    /**
     * Logs an error but still clears both fields when no GUI job is tracked.
     */
    public void cancelRunningGUIJob() {
      if(guiDownloadJob != null) {
        guiDownloadJob.cancel();
      }
      else {
        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "No GUI job is running.");
      }
      this.addinWithRunningGUIDownload = null;
      this.guiDownloadJob = null;
    }
    
        
    /**
     * Default repeat interval of 4*60*60*1000 = 14,400,000 ms. The product still fits in an int
     * before widening to long.
     */
    private long period = 4*60*60*1000; //ms => 4h
    
    /**
     * A positive timerperiod replaces period even when the feature is disabled or a task is
     * already scheduled, so it also applies to later schedule and reschedule calls. For example,
     * 1,800,000 is logged as (1800000/1000)/60 = 30 minutes. Zero or a negative value keeps the
     * previous period.
     */
    public void scheduleBackgroundTask(Date firstRun,long timerperiod) {
      if(timerperiod > 0) {
        this.period = timerperiod;
      }

      if(!backgroundDownloadEnabled) {
        LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "DownloadManager NOT enabled");
        return;
      }
      
      // While a task is already registered, the call does nothing beyond the period update above.
      // The running task keeps its original timing.
      if(taskCanceled) {
        if(timer == null) {
          timer = new Timer("EM-Timer");
        }
        try {
          // A new task object is created each time because a TimerTask can be scheduled only once.
          // If schedule throws, the exception is caught and logged, and taskCanceled stays true so
          // a later call can try again.
          timer.schedule(new DownloadTimerTask(), firstRun, period);
          DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);

          LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Scheduling background TimerTask with firstRunTime = " + 
                                                               df.format(firstRun) + " for period = " + (period/1000)/60 + " minutes");
          taskCanceled = false;
        }
        catch (Throwable t) {
          t.printStackTrace();
          LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", t);
        }
      }
    }

    /**
     * Same steps as scheduleBackgroundTask, but reuses the stored period instead of taking a new
     * one.
     */
    public void rescheduleBackgroundTask(Date firstRun) {
      if(!backgroundDownloadEnabled) {
        LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "DownloadManager NOT enabled");
        return;
      }

      if(taskCanceled) {
        if (timer == null) {
          timer = new Timer("EM-Timer");
        }
        try {
          timer.schedule(new DownloadTimerTask(), firstRun, period);
          DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);

          LoggingUtility.getInstance().LOGGER.log(Level.INFO, "ReScheduling background TimerTask with firstRunTime = " +
                                                               df.format(firstRun) + " for period = " + (period / 1000) / 60 + " minutes");
          taskCanceled = false;
        }
        catch (Throwable t) {
          t.printStackTrace();
          LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", t);
        }
      }
    }

    private class DownloadTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
              LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Start DownloadTimerTask vvv ------------------------------");
              
              // Skipping while any executor reports work in progress leaves the map untouched.
              // When none is busy, clearManager then drops all executors left from the previous
              // run before the list is rebuilt.
              if(isRunning()) {
                LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "There still are background jobs running. \n" +
                                                                       "Stop DownloadTimerTask ^^^ ------------------------------");
                return; //if there are jobs still running => return
              }
              
              //clear done jobs
              clearManager();
              
              if(!backgroundDownloadEnabled) { //check manager enabled
                LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "The background download feature is disabled from the Environment. \n" +
                                                                       "Stop DownloadTimerTask ^^^ ------------------------------");
                return;
              }
              
              // Reloads settings when no connection was made or offline mode is on. The same
              // condition is tested again afterward to decide whether the reload worked.
              if(!ExtensionsAPI.get().wasServerConnectionEstablished() || ExtensionsAPI.get().isOfflineMode()) {
                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Trying to connect to the server.");                
                ExtensionsAPI.get().loadSettings(false);
              }
              
              if(!ExtensionsAPI.get().wasServerConnectionEstablished() || ExtensionsAPI.get().isOfflineMode()) {
                LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Server connection could not be established \n" +
                                                                      "Stop DownloadTimerTask ^^^ ------------------------------");
                return;
              }
              
              // A job is queued only when the add-in is installed, the installed version differs
              // from the newest one, no entry for that version exists yet, and the version is not
              // in the cache.
              Vector<AddIn> addins =  ExtensionsAPI.get().getAddInVector();
              
              for(AddIn addin: addins) {
                if(addin instanceof AddInsGroup) {
                  AddInsGroup group = (AddInsGroup)addin;
                  // Element 0 of a group is treated as the newest version.
                  AddIn latestVersion = group.getAddInAt(0);
                  
                  if(latestVersion != null) {
                    AddIn installedAddin = ExtensionsAPI.get().getInstalledAddIn(latestVersion);
                    
                    if(installedAddin != null) {
                      if(!installedAddin.equalsVersion(latestVersion)) {
                        if(!containsJob(latestVersion)) {
                          if(!CacheUtility.isAddinInCache(latestVersion)) {
                            if(!latestVersion.equalsVersion(addinWithRunningGUIDownload)) { //do not add addin for which GUI thread is already added
                              addJob(latestVersion);
                              LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Background Job for Addin " + latestVersion.toString() + 
                                                                                  " is added to the DownloadManager.");
                            }
                            else {
                              LoggingUtility.getInstance().LOGGER.log(Level.INFO, "GUI download running for addin " + latestVersion.toString());
                            }
                          }
                          else {
                            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin " + latestVersion.toString() + 
                                                                                " is already downloaded. No background job needed for this addin.");
                          }
                        }
                      }
                    }
                  }
                }
                else { //not addins group => single
                  // Looks the entry up again by id. If the result is a group, element 0 is used as
                  // for groups above. Unlike the group branch, this branch does not compare
                  // against addinWithRunningGUIDownload.
                  AddIn latestVersion = ExtensionsAPI.get().getAddInById(addin.getId());  //may be group or single
                  if(latestVersion != null && latestVersion instanceof AddInsGroup) {
                    latestVersion =  ((AddInsGroup)latestVersion).getAddInAt(0);          //only if group
                  }

                  
                  if(latestVersion != null) {
                    AddIn installedAddin = ExtensionsAPI.get().getInstalledAddIn(latestVersion);

                    if(installedAddin != null) {
                      if(!installedAddin.equalsVersion(latestVersion)) {
                        if(!containsJob(latestVersion)) {
                          if(!CacheUtility.isAddinInCache(latestVersion)) { 
                            addJob(latestVersion);
                            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin " + latestVersion.toString() + " is added to the DownloadManager.");
                          }
                          else {
                            LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin " + latestVersion.toString() +
                                                                                " is already downloaded. Will not be added to the DownloadManager.");
                          }
                        }
                      }
                    }
                  }
                }
              } //for addins
              
              // The map was emptied at the start of this run, so its size counts only the jobs
              // queued here. With none, the task cancels itself, and taskCanceled becomes true so
              // a later schedule call can register a new task.
              if(downloadThreadsByAddin != null && downloadThreadsByAddin.size() > 0) {
                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Starting all jobs in different threads.");
                startJobs();
              }
              else {
                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Has no jobs to run. Canceling TimeTask.");
                cancel();
              }
            
              LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Stop DownloadTimerTask ^^^ ------------------------------");
            }
            catch (Throwable t) {
              LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "DownloadTimerTask.run()", t);
            }            
        }
        
        @Override
        public boolean cancel() {
          // Set before super.cancel so the schedule methods see the task as gone even if Timer
          // already considered it cancelled.
          taskCanceled = true;
          LoggingUtility.getInstance().LOGGER.log(Level.INFO, "TimeTask is canceled");
          return super.cancel();
        }
    } //DownloadTimerTask
    
       
    /**
     * Queues one executor per add-in that downloads the add-in with its dependencies (true) and
     * has no GUI. A second call for an existing key is ignored. Nothing starts here; startJobs
     * runs the executors later.
     */
    private synchronized void addJob(AddIn addin) { //synchronized on this
      if(addin == null) {
        return;
      }

      if(downloadThreadsByAddin.containsKey(addin)) { //already in the manager
        return;
      }

      DownloadJob dlJob = new DownloadJob(addin, true);
      PendingJobsExecutorGUI gui = null;  //DownloadJob not runs on the GUI
      dlJob.attachGUI(gui);
          
      //add listener to update the BackgroundJob when is finished and write to the Log
      JobExecutor.IJobExecutorListener dlListener = new DownloadListener(addin);
      BackgroundJobExecutor executor = new BackgroundJobExecutor(null, null, gui, addin.getName()); //BackgroundJobExecutor runs on separate Thread
      executor.addJob(dlJob);
      executor.addListener(dlListener);
      executor.addListener(gui);
          
      downloadThreadsByAddin.put(addin, executor);
    }

    /**
     * Cancels in-progress work through stopJob before removing the entry. The check after removal
     * cancels again only if the executor still reports progress.
     */
    private synchronized void removeJob(AddIn addin) { //synchronized on this
      if(addin == null) {
          return;
      }

      stopJob(addin); //stop the running operation first

      if(downloadThreadsByAddin != null && downloadThreadsByAddin.containsKey(addin)) {
        JobExecutor executor = downloadThreadsByAddin.remove(addin);
        if(executor != null && executor.jobInProgress()) {
          executor.cancelJobs();
        }
        executor = null;
      }
    }

    private boolean containsJob(AddIn addin) {
      // Treating null as already present makes callers skip null instead of queuing it.
      if(addin == null) { //we will not try to add null so consider that we already have it
        return true;
      }

      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return false;
      }

      return downloadThreadsByAddin.containsKey(addin);
    }

    /**
     * Holding the lock while iterating keeps addJob and removeJob from changing the key set during
     * the loop. Each executeJobs call starts its executor's work on a separate thread.
     */
    private synchronized void startJobs() { //synchronized on this, as removeJob is
      if(!backgroundDownloadEnabled) {
        return;
      }

      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return;
      }

      for(AddIn addin: downloadThreadsByAddin.keySet()) {
        startJob(addin);
      }
    }

    private void startJob(AddIn addin) {
      if(addin == null) {
        return;
      }

      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return;
      }

      BackgroundJobExecutor executor = downloadThreadsByAddin.get(addin);
      if(executor == null) {
        return;
      }

      executor.executeJobs(); //will start the task execution in separate thread
    }

    /**
     * Cancels in-progress executors but leaves every entry in the map.
     */
    private void stopJobs() {
      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return;
      }

      for(AddIn addin: downloadThreadsByAddin.keySet()) {
        stopJob(addin);
      }
    }

    /**
     * Public entry point that cancels one add-in's background download if it is running. The entry
     * stays in the map.
     */
    public void stopJob(AddIn addin) {
      if(addin == null) {
        return;
      }

      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return;
      }

      BackgroundJobExecutor executor = downloadThreadsByAddin.get(addin);
      if(executor != null && executor.jobInProgress()) {
        LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Stopping job for addin " + addin.toString());
        executor.cancelJobs();
      }
    }

    /**
     * Called by DownloadListener once the add-in is found in the cache. removeJob then takes this
     * object's lock to drop the entry.
     */
    private void jobFinished(AddIn addin) {
      if(addin == null) {
        return;
      }

      LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Job finished for addin: " + addin.toString());
      removeJob(addin);
    }

    /**
     * True as soon as one executor reports work in progress. An empty map gives false.
     */
    private synchronized boolean isRunning() { //synchronized on this, as removeJob is
      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return false;
      }


      for(BackgroundJobExecutor e: downloadThreadsByAddin.values()) {
        if(e.jobInProgress()) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Returns false for null, for an add-in with no entry, or for an idle executor.
     */
    public boolean isJobRunningForAddin(AddIn addin) {
      if(addin == null) {
        return false;
      }
      
      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return false;
      }      
      
      BackgroundJobExecutor executor = downloadThreadsByAddin.get(addin);
      if(executor == null) {
        return false;
      }
      
      return executor.jobInProgress();
    }
    
    /**
     * Returns null, not an empty set, when the map is empty. When entries exist but none is
     * running, the result is an empty set.
     */
    public Set<AddIn> getSetOfDownloadingAddins() {
      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
        return null;
      }   
      
      Set<AddIn> set = new HashSet<AddIn>(downloadThreadsByAddin.size());
      for(AddIn addin: downloadThreadsByAddin.keySet()) {
        if(isJobRunningForAddin(addin)) {
          set.add(addin);
        }
      }
      return set;
    }
    
    /**
     * Called by the timer task after isRunning has returned false. cancelJobs is invoked on every
     * executor, busy or not, before the map is cleared.
     */
    private synchronized void clearManager() { //synchronized on this, as removeJob is
      stopJobs();

      if(downloadThreadsByAddin == null || downloadThreadsByAddin.size() == 0) {
          return;
      }

      for(AddIn addin: downloadThreadsByAddin.keySet()) {
        JobExecutor executor = downloadThreadsByAddin.get(addin);
          executor.cancelJobs();
          executor = null;
      }

      downloadThreadsByAddin.clear();
      LoggingUtility.getInstance().LOGGER.log(Level.INFO, "DownloadManager cleared.");
    }

    
    /**
     * One listener per queued add-in. If a job stops before the add-in reaches the cache, the
     * entry stays and is dropped by the next clearManager.
     */
    private class DownloadListener implements JobExecutor.IJobExecutorListener 
    {
      private AddIn addin;
      private int length;
      
      public DownloadListener(AddIn addin) {
        this.addin = addin;
      }
      
      public void taskStarted() {
      }

      public void taskStopped() { 
        // The cache is the test of success. The job stopping does not by itself mean the download
        // is complete.
        if(CacheUtility.isAddinInCache(addin)) {
          jobFinished(addin);
        }
        else {
          LoggingUtility.getInstance().LOGGER.log(Level.WARNING, "DownloadJob ended for " + addin.toString() + " but addin was NOT completely downloaded.");          
        }
      }

      public void taskProgress(int progress) {    
        // Progress values are checked against length, which stays 0 until setTaskLength sets it.
        if(progress < 0 || progress > length) {
          return;
        }
      }

      /**
       * Stores the size reported by the executor and logs it.
       */
      public void setTaskLength(int size) {
        length = size;
        LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Job Length = " + size);
      }
    }
}
