package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Components.ExtensionsDialog;
import CVS.ExtensionsManager.Jobs.IJobExecutorGUI;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.Jobs.TaskInstallJob;
import CVS.ExtensionsManager.Windows.RegistryUtilities;
import CVS.Version;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.List;
import java.util.logging.Level;

/***
 * 
 *   This is the main interface the EM Service to communicate with it
 * 
 */
public class ExtensionsManager {

  public interface IEnvironment {
    public List<String> getAvailableExtensionsList();
    public String getServerAddress();
    public String getVersion();
    public String getOS();
    public String getLogsDirPath();
    public String getCacheDirPath();
    public String getSettingsDirPath();
    
    boolean isAutoUpdateEnabled();
    boolean isBackgroundDownloadEnabled();
  }

  public interface IListener {
    void onInitComplete(boolean success);
    void onInitFail(Throwable ex);
  }

  /**
   * Operation codes, passed with each operation message to the job GUIs.
   */
  public static final int OP_SERVER_CONNECT = 0;
  public static final int OP_DOWNLOAD = 1;
  public static final int OP_INSTALL = 2;
  public static final int OP_UNINSTALL = 3;
 
  /**
   * A single object serves both as the job GUI and as the executor listener, as install() uses it.
   */
  public interface ITaskObserver extends IJobExecutorGUI, JobExecutor.IJobExecutorListener 
  {
  }
  
  private ExtensionsDialog dialog;
  private IListener listener;

  public ExtensionsManager(IEnvironment e, IListener l) {
    setEnvironment(e);
    setListener(l);
  }
  
  public ExtensionsManager() { }
  
  /**
   * This method should be called before the first call to this service is done
   * So a good place to invoke it is before instantiating ExtensionManager
   * @param e
   */
  public void setEnvironment(IEnvironment e) {
    // Order matters: the API environment, cache folder, version and log path are set before
    // anything else here logs or uses the cache.
    ExtensionsAPI.get().setEnvironment(e);
    CacheUtility.createCacheFolder(e.getCacheDirPath());
    CacheUtility.setEnvironmentVersion(e.getVersion());
    LoggingUtility.setPath(e.getLogsDirPath());
    //logging class needs to be initiated first
    DownloadManager.getInstance().setBackgroundDownloadEnabled(e.isBackgroundDownloadEnabled());
    
    //copy the addins.xml file to the logs
    File sourceFile = new File(e.getSettingsDirPath(), ExtensionsAPI.ADDINS_FILE_NAME);
    File destFile = new File(e.getLogsDirPath(), "EM_start_addins.xml");
    // Keeps a snapshot of the add-in settings file, taken at startup, in the logs folder as
    // EM_start_addins.xml.
    ExtensionsAPI.get().copyFiles(sourceFile, destFile);
  }

  public void setListener(IListener l) {
    listener = l;
  }
  
  public void removeListener(IListener l) {
    listener = null;
  }

  /**
   * Installation API
   * Runs an install job for the given addin, reporting to the task observer.
   * @param id Id of the addin to be installed
   */
  public void install(String id, ITaskObserver taskObserver) {
    // Null arguments are logged and ignored. Any exception is logged and never reaches the caller.
    try {
      if(id == null) {
        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL id");
        return;
      }
      if(taskObserver == null) {
        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "NULL taskObserver");
        return;
      }

      // Only local settings are loaded; installing does not wait for the server.
      ExtensionsAPI.get().loadLocalSettings();
      
      // create the executor
      JobExecutor executor = new JobExecutor(null, "", taskObserver);
      executor.addListener(taskObserver);
      
      // create the install job
      TaskInstallJob installJob = new TaskInstallJob(id);
      installJob.attachGUI(taskObserver);
      executor.addJob(installJob);
      
      executor.executeJobs();
    }
    catch (Throwable t) {
      LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "ExtensionsManager.install(" + id + ")" , t);
    }
  }

  /**
   * Returns true if the addin is found in the registry and is still supported.
   * Returns false when no server connection was established.
   * @param id
   * @return
   */
  public boolean isInstalledInRegistry(String id) {
    // Null or empty ids, and any call made before a server connection was established, give false
    // even when a registry entry exists.
    if(id == null || id.length() == 0) {
      return false;
    }
    
    if(ExtensionsAPI.get().wasServerConnectionEstablished()) {      
      return RegistryUtilities.isInstalledInRegistry(id) && ExtensionsAPI.get().isInstalledAddinStillSupported(id);
    }

    return false; // no connection don't do anything
  }

  private volatile boolean serverThreadStarted = false;

  public void showDialog(Component parent, Boolean modal) {
    try {

      // The dialog opens at once; server settings load in the background. serverThreadStarted is
      // set before that loader thread starts and cleared when it ends.
      if(!serverThreadStarted && !ExtensionsAPI.get().wasServerConnectionEstablished()) { //if there was no connection after the start, check here
        Thread serverThread = new Thread() {
          @Override
          public void run() {
            ExtensionsAPI.get().loadSettings(false);
            LoggingUtility.getInstance().logInstalledAddIns();

            serverThreadStarted = false;
          }
        };

        serverThread.setName("ExtensionsManager: Loading server settings.");
        serverThreadStarted = true;
        serverThread.start();
      }

      // the GUI configurations
      GraphicsConfiguration gc = parent != null ? parent.getGraphicsConfiguration() : null;
      // Falls back to the default screen when there is no parent, or the parent has no graphics
      // configuration.
      if(gc == null) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
      }
      dialog = new ExtensionsDialog(parent, gc, modal);
      dialog.setModal(modal);

      // A null argument centres the dialog on the screen rather than on the parent.
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
    }
    catch (Throwable t) {
      LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", t);
    }
  }

  private void init(final RUNTIME runtime, final ITaskObserver gui) {
    LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Extensions Manager\n" +
                                                        "Version = " + Version.getVersion() + "\n" +
                                                        "Release Date = " + Version.getDate());

    Version.release();

    AddinInstallerThread thread = new AddinInstallerThread(listener, runtime, gui);

    // An observer that is itself a Thread makes the installer run in the caller's thread. In every
    // other case, including initAtLogin, a new thread is started.
    if(gui != null && gui instanceof Thread) {
      thread.run();
    }
    else {
      thread.start();
    }
  }

  public void initAtStartup(ITaskObserver gui) {
    init(RUNTIME.STARTUP, gui);
  }

  public void initAtLogin() {
    init(RUNTIME.LOGIN, null);
  }

  private boolean isReleased = false;
  
  /**
   * Calling it more than once has no further effect. It only drops the listener.
   */
  public void release() {
    if(isReleased) {
      return;
    }

    isReleased = true;

    if(listener != null) {
      listener = null;
    }
  }
}
