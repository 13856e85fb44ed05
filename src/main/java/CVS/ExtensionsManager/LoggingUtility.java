/*
 * Keeps one logger for each background-job name, falling back to "event" when no job name is set.
 * Each logger writes to its own appending file EM_<name>.log under a shared directory. getInstance
 * picks the logger for the calling context. setPath affects only loggers created afterwards,
 * because the file path is fixed in the constructor. logInstalledAddIns writes a summary of
 * installed and pending add-ins from ExtensionsAPI.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Jobs.BackgroundJobName;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingUtility
{

  private static final boolean DEBUG = false;

  private static ConcurrentHashMap<String, LoggingUtility> instances = new ConcurrentHashMap<String, LoggingUtility>();

  private static String logsDir = ".";
  
  private static final String globalClassName = "event";
  public static final String LOGS_FILE_PREFIX = "EM_";

  public Logger LOGGER  = null;
  private FileHandler fh = null;

  private LoggingUtility(String className) {
    LOGGER = Logger.getLogger(className);
    LOGGER.setLevel(Level.ALL);
    // Parent handlers are off, so records go only to the file; if the FileHandler cannot be
    // opened, the error is printed and this logger has no handler at all.
    LOGGER.setUseParentHandlers(false);
    try {
      fh = new FileHandler(logsDir + "/" + LOGS_FILE_PREFIX + className + ".log", true);
      fh.setFormatter(new CVSFormatter());
      LOGGER.addHandler(fh);
      
    } catch (Exception e) {
      System.out.println("Exception thrown: " + e);
      e.printStackTrace();
    }
  }
  
  public static LoggingUtility getInstance() {
    String name = BackgroundJobName.getName();
    if (name == null) {
      name = globalClassName;
    }
    // computeIfAbsent builds at most one instance, and so one file handler, per name, even when two
    // threads ask for the same name at once.
    return instances.computeIfAbsent(name, LoggingUtility::new);
  }

  
  public static void setPath(String pathToLogsDir){
	  // Null or empty input leaves the current directory, initially ".", unchanged.
	  if(pathToLogsDir==null || pathToLogsDir.equals("")){
		  return;
	  }
	 
	  logsDir = pathToLogsDir;
	  try{
		  File loggingDir = new File(logsDir);
	  
		  // Missing directories, parents included, are created; failures are printed, not thrown.
		  if (!loggingDir.exists())
			  loggingDir.mkdirs();
	  }catch(Exception e ){
		  e.printStackTrace();
	  }
  }
  
  public void logInstalledAddIns(){
	  Vector<AddIn> addinsVector = ExtensionsAPI.get().getInstalledAddInsList();
	  Vector<AddIn> pendingInstall = ExtensionsAPI.get().getPendingToInstallAddInsList();
	  Vector<AddIn> pendingUninstall = ExtensionsAPI.get().getPendingToUninstallAddInsList();
	  // Each of the three sections counts its non-null entries and writes "none" when the count is
	  // zero, which also covers a null list. For example, two installed add-ins and empty pending
	  // lists give the header, two "name version" lines, then "none" under each pending heading.
	  int count = 0;
	  StringBuffer sbuf = new StringBuffer();
	  String separator = System.getProperty("line.separator");
	  sbuf.append("Currently installed addins: ");
	  if(addinsVector!=null){
		  for(AddIn addin : addinsVector){
			  if(addin==null)
				  continue;
			  sbuf.append(separator).append(addin.getName()).append(" ").append(addin.getVersion());
			  count ++;
		  }
	  }
	  if(count==0)
		  sbuf.append(separator).append("none");
	  
	  count = 0;
	  
	  sbuf.append(separator).append("Pending Uninstallation: ");
	  if(pendingUninstall!=null){
		  for(AddIn addin : pendingUninstall){
			  if(addin==null)
				  continue;
			  
			  sbuf.append(separator).append(addin.getName()).append(" ").append(addin.getVersion());
			  count ++;
		  }
	  }
	  if(count==0)
		  sbuf.append(separator).append("none");
	  
	  count = 0;
	  
	  sbuf.append(separator).append("Pending Installation: ");
	  if(pendingInstall!=null){
		  for(AddIn addin : pendingInstall){
			  if(addin==null)
				  continue;
			  
			  sbuf.append(separator).append(addin.getName()).append(" ").append(addin.getVersion());
			  count ++;
		  }
	  }
	  if(count==0)
		  sbuf.append(separator).append("none");
	  
	  LOGGER.log(Level.INFO, sbuf.toString() );
	  
  }

  public void writeEvent(String message)
  {
    // Logs through the instance for the caller's current job name, which may differ from this
    // instance.
    LoggingUtility.getInstance().LOGGER.log(Level.INFO, message);
  }
  
  public void writeException(String msg, Throwable exception) {
    LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, msg, exception);
  }
  
  public void writeException(Throwable exception) {
    LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", exception);    
  }
}
