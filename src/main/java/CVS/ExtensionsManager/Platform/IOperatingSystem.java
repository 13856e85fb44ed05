package CVS.ExtensionsManager.Platform;

import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.LoggingUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * OS dependent facade
 */
public abstract class IOperatingSystem {   
	
	// Add-in's location tags
	private static final String LOCATION_USER_HOME = "USER_HOME";
	private static final String LOCATION_USER_DATA = "USER_DATA";
	private static final String LOCATION_QST_INSTALL = "QST_INSTALL";
	private static final String LOCATION_QST_DATA = "QST_DATA";
	public static final String LOCATION_QST_LIBRARIES = "QST_LIBRARIES";
	
	private Logger logger = LoggingUtility.getInstance().LOGGER;
	protected String userHomePath;
	protected String userDataPath;
	protected String qstInstallPath;
	protected String qstDataPath;
	protected String qstLibrariesPath;
	
	private boolean applicationNeedsRestart;
	
	/**
	 * Used as the Scanner delimiter, so next() returns everything up to the first such character,
	 * normally the whole stream as one token.
	 */
	private String eofDelimiter = Character.toString((char) 26);
	
	protected abstract Response install(AddInFile file);
	
	protected abstract Response uninstall(AddInFile file);
	
	public enum Response {
		SUCCESS,
		WARNING,
		ERROR
	}
	
	protected IOperatingSystem(){
		applicationNeedsRestart = false;
	}
	
	/**
	 * Exit code 0 gives SUCCESS and any other exit code gives ERROR; either way the command's
	 * output, with its errors, is logged. If exec or waitFor throws, WARNING is returned and the
	 * logged return value stays 1.
	 */
	protected Response run(ArrayList<String> cmdList) {
		if (cmdList == null) {
			logger.log(Level.SEVERE, "NULL command");
			return Response.ERROR;
		}
		
		String[] cmd = cmdList.toArray(new String[cmdList.size()]);
		
		String cmdStr = toString(cmd);
		int	err = 1;
		Response resp = Response.WARNING;
		
		logger.log(Level.INFO, "Start executing command: " + cmdStr);
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			process.getOutputStream().close();
			
			// The output and the errors share one pipe, which is read to its end before waiting,
			// so a command that writes more than the pipe holds cannot stall.
			Scanner scan = new Scanner(process.getInputStream(), unoListCharsetName).useDelimiter(eofDelimiter);
			String text = scan.hasNext() ? scan.next() : null;
			scan.close();
			
			err = process.waitFor();
			
			String streamType;
			
			if (err == 0) {
				resp = Response.SUCCESS;
				streamType = "INPUT";
			} else {
				resp = Response.ERROR;
				streamType = "ERROR";									
			}

			// An empty stream only skips this log; resp is already set.
			if (text != null)
				logger.log(Level.INFO, "Stream type: " + streamType + System.getProperty("line.separator") + text);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "", e);			
		}		
		logger.log(Level.INFO, "Stop executing command: " + cmdStr + ". Return value: " + err);
		return resp;
	}

	/**
	 * Each element is followed by a space, so the result ends with a trailing space.
	 */
	private String toString(String[] arr) {
		if (arr == null) {return "null";}
		if (arr.length == 0) {return "[]";}
		
		StringBuilder builder = new StringBuilder();
		for(String str : arr){
			builder.append(str).append(" ");
		}
		return builder.toString();
	}
	
	/**
	 * The output is read to its end before waiting for the process, so a command that writes more
	 * than the pipe holds cannot stall; its errors are dropped. Returns null on any failure,
	 * including a process that printed nothing.
	 */
	protected String getProcessOutput(String[] command) {
		try {
			logger.log(Level.INFO, "Run command: " + toString(command));
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			process.getOutputStream().close();
			
			try (Scanner scan = new Scanner(process.getInputStream()).useDelimiter(eofDelimiter)) {
				String output = scan.next();
				process.waitFor();
				return output;
			}
		} catch(Throwable t) {
			logger.log(Level.SEVERE, "Command: " + toString(command), t);
			return null;
		}		
	}
	
	protected String getProcessOutput(String[] command, String charsetName) {
		try {
			logger.log(Level.INFO, "Run command: " + toString(command));
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			process.getOutputStream().close();
			
			try (Scanner scan = new Scanner(process.getInputStream(), charsetName).useDelimiter(eofDelimiter)) {
				String output = scan.next();
				process.waitFor();
				return output;
			}
		} catch(Throwable t) {
			logger.log(Level.SEVERE, "Command: " + toString(command), t);
			return null;
		}
	}
		
	protected abstract void loadCalcLocations();
	
	protected ArrayList<String> unopkgLocation = new ArrayList<String>();
	protected String unoListCharsetName;
	
	/**
	 * Keeps only the registered extensions reported by every unopkg location. A location whose
	 * command fails (null) is skipped, and one reporting no extensions, or none of those kept so
	 * far, makes the whole result empty. Entries have the form "identifier\0version", so both
	 * parts must match to be kept.
	 */
	public ArrayList<String> getInstalledCalc() {
		ArrayList<String> calc = new ArrayList<String>();
		
		for(String item : unopkgLocation) {
			ArrayList<String> result = getInstalledCalc(item);
			if (result == null) continue;
			if (result.size() == 0) return result;
			if (calc.size() == 0) calc = result;
			else {
				calc.retainAll(result);
				if (calc.size() == 0) return calc;
			}
		}
		logger.log(Level.INFO, "Installed calc addins: " + calc.toString());
		return calc;
	}
	
	private ArrayList<String> getInstalledCalc(String unoLocation) {
        ArrayList<String> calc = new ArrayList<String>();
       
		String[] command = new String[] { unoLocation, "list" };

        String commandOutput = getProcessOutput(command, unoListCharsetName);  
        
        if (commandOutput == null) {
        	logger.log(Level.SEVERE, "NULL process result");
        	return null;
        }
        
        Scanner scan = new Scanner(commandOutput);
        
        String output;
        // Horizon 0 searches all remaining input, and nextLine then yields the rest of the line
        // after each label. A block missing Version or the registered flag ends parsing and keeps
        // what was collected.
        while ((output = scan.findWithinHorizon("Identifier:", 0)) != null) {
        	String identifier = scan.nextLine().trim();
        	if ((output = scan.findWithinHorizon("Version:", 0)) == null) {
        		logger.log(Level.SEVERE, "Found " + identifier + " identifier without version");
        		break;
        	}
        	String version = scan.nextLine().trim();
        	if ((output = scan.findWithinHorizon("is registered:", 0)) == null) {
        		logger.log(Level.SEVERE, "Found " + identifier + " identifier without registered flag");
        		break;
        	}
        	String registered = scan.nextLine().trim();
        	
        	// Only extensions whose flag reads exactly "yes" are listed.
        	if (!registered.equals("yes")) continue;
        	
        	calc.add(identifier + "\0" + version);
        }
        return calc;
	}
	
	/**
	 * Deletes children depth-first, then the directory itself. Returns WARNING if the path does
	 * not exist and SUCCESS otherwise, whatever the individual deletes returned.
	 */
	protected Response deleteDirectory(File path)  {
		if (path==null) return Response.ERROR;
	    if(!path.exists()) return Response.WARNING;
	    
	    File[] files = path.listFiles();
	    for(File f : files){
	        if(f.isDirectory()){
	            deleteDirectory(f);
	        }
	        f.delete();
	    }
	    path.delete();
	    
	    logger.log(Level.INFO, "Deleted directory: " + path.getPath());
	    return Response.SUCCESS;
	}
	
	protected Response unzippFile(String zipFilePath, String resultPath) {
		logger.log(Level.INFO, "Unzip file: " + zipFilePath + " to: " + resultPath);		
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipFilePath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()) {
									
				ZipEntry entry = entries.nextElement();
				String filestr = resultPath + File.separator + entry.getName();

				// reject entries that would be written outside the target directory
				String canonicalRoot = new File(resultPath).getCanonicalPath();
				String canonicalEntry = new File(filestr).getCanonicalPath();
				// Both sides are canonical paths, so "../" segments and links are resolved before
				// the prefix test. An entry resolving to the target directory itself is allowed.
				if (!canonicalEntry.equals(canonicalRoot) && !canonicalEntry.startsWith(canonicalRoot + File.separator)) {
					logger.log(Level.SEVERE, "Zip entry outside of target directory: " + entry.getName());
					zipFile.close();
					return Response.ERROR;
				}

				if (entry.isDirectory()) {
					logger.log(Level.INFO, "Extracting directory: " + entry.getName());
					new File(filestr).mkdirs();
					continue;
				}
				
				// create the entry's directory, with any missing parents
				File resultDirectory = new File (filestr).getParentFile();
				if (!(resultDirectory.isDirectory() || resultDirectory.isFile())) {
					resultDirectory.mkdirs();
				}
				
				logger.log(Level.INFO, "Extracting file: " + entry.getName());
				InputStream inputStream = zipFile.getInputStream(entry);
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filestr));				
				copyInputStream(inputStream, outputStream);
			}
			zipFile.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "", e);
			try {
				if (zipFile != null) zipFile.close();
			} catch (IOException closeError) {
				logger.log(Level.SEVERE, "Unzip - failed to close " + zipFilePath, closeError);
			}
			return Response.ERROR;
		}		
		return Response.SUCCESS;
	}
	
	private void copyInputStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int len;

			// read returns -1 only at end of stream. Both streams are closed even if the copy
			// throws.
			while((len = in.read(buffer)) >= 0)
				out.write(buffer, 0, len);
		} finally {
			try {
				in.close();
				out.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Unzip - failed to close streams", e);			
			}
		}
	}
	
	
	/**
	 * This method finds and returns the absolute path from an input string
	 * representing a path that starts with a location tag designed to
	 * specify the actual location where the path begins.
	 * 
	 * @param	location		String	Address containing a location tag:
	 * 									{USER_HOME}, {USER_DATA},
	 *									{QST_INSTALL}, {QST_DATA} or
	 *									{QST_LIBRARIES} 
	 * @return	The absolute path	String	Absolute path
	 * 			If the tag is unknown or an exception is thrown a null value is returned. 
	 */
	protected String getLocationAbsolutePath(String location) {
		
		try {
			String locationPath = null;
			// find the position of the location tag
			int tagStart = location.indexOf('{');
			int tagEnd = location.indexOf('}');
			
			// A missing '}' makes substring throw, so null is returned through the catch.
			String locationName = location.substring(tagStart + 1, tagEnd);
			
			if (locationName.equals(LOCATION_USER_HOME)) {
				locationPath = userHomePath;
			} else if (locationName.equals(LOCATION_USER_DATA)) {
				locationPath = userDataPath;
			} else if (locationName.equals(LOCATION_QST_INSTALL)) {
				locationPath = qstInstallPath;
			} else if (locationName.equals(LOCATION_QST_DATA)) {
				locationPath = qstDataPath;
			} else if (locationName.equals(LOCATION_QST_LIBRARIES)) {
				locationPath = qstLibrariesPath;
			}
			
			if (locationPath != null) {
				// check if it has another folder substructure after the location tag
				int separatorIndex = location.indexOf('/');
				// The first '/' starts the rest of the path. Base paths end with a separator, so
				// their last character is dropped before appending: "/opt/q/" with
				// "{QST_INSTALL}/lib/a.jar" gives "/opt/q/lib/a.jar".
				if (separatorIndex > 0) {
					locationPath = locationPath.substring(0, locationPath.length()-1);
					// the rest of the path
					String subFolders = location.substring(separatorIndex);
					// the full path
					locationPath = locationPath + subFolders;
				}
				return locationPath;
			}
			else
			{
				logger.log(Level.SEVERE, "The locaton tag is inncorect.");
				return null;
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception at transforming add-in location to absolute path", e);
			return null;
		}
	}
	
	protected String getQstInstallPath() {
		try {
			String currentClassLocation = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
			logger.log(Level.INFO, "QST Libraries Path\ncurrentClassLocation = " + currentClassLocation);
			// The code-source URL path encodes spaces as %20; only that escape is undone here.
			String qstInstalationPath = currentClassLocation.replaceAll("%20", " ");
		
			// From a jar this climbs two levels, or one under Excelsior JET; from a classes
			// directory it climbs one. The result always ends with a separator.
			if (qstInstalationPath.endsWith(".jar")) {
				logger.log(Level.INFO, "QST Install path: Current class location ends with jar");
				if (System.getProperty("java.vm.name").equals("Excelsior JET")) {
					logger.log(Level.INFO, "QST Install path: The vm is Excelsior JET");
					qstInstalationPath = new File(qstInstalationPath).getParent();
				} else {
					qstInstalationPath = new File(qstInstalationPath)
						.getParentFile().getParent();
				}
			} else {
								
				qstInstalationPath = new File(qstInstalationPath).getParent();
			}
			
			qstInstalationPath = qstInstalationPath + File.separator;
			
			return qstInstalationPath;
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting the installation path", e);
			return null;
		}
	}
	
	protected String getQstLibrariesPath() {
		try {
			String currentClassLocation = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
			logger.log(Level.INFO, "QST Libraries Path\ncurrentClassLocation = " + currentClassLocation);
			String qstInstalationPath = currentClassLocation.replaceAll("%20", " ");
		
			// For a jar this is the jar's own folder; otherwise it is the "libraries" subfolder of
			// the parent. Both forms end with a separator.
			if (qstInstalationPath.endsWith(".jar")) {
				logger.log(Level.INFO, "QST Libraries path: Current class location ends with jar");
				
				qstInstalationPath = new File(qstInstalationPath).getParent();
		
				qstInstalationPath = qstInstalationPath + File.separator;
			} else {
				qstInstalationPath = new File(qstInstalationPath).getParent();
				qstInstalationPath = qstInstalationPath +  File.separator;
				qstInstalationPath = qstInstalationPath + "libraries" +  File.separator;	
			}
			
			return qstInstalationPath;
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting the Libraries path", e);
			return null;
		}
	}
	
	protected String getQstDataPath() {
		
		String dataPath = ExtensionsAPI.get().getSettingsDirPath();
		// settings path starts with '.'
		if (dataPath.indexOf('.') == 0) {
			String file = new File(dataPath).getParentFile().getAbsolutePath();
			dataPath = file.substring(0, file.length() - 1);			
		} else {		
			
			dataPath = new File(dataPath).getParentFile().getAbsolutePath();
			
			dataPath = dataPath + File.separator;			
		}
		
		return (dataPath);
	}

	protected boolean isApplicationNeedsRestart() {
		return applicationNeedsRestart;
	}

	protected void setApplicationNeedsRestart(boolean applicationNeedsRestart) {
		LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Set the applicationNeedsRestart = " + applicationNeedsRestart);
		this.applicationNeedsRestart = applicationNeedsRestart;
	}
}
