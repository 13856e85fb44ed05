/*
 * Installs and removes add-in files on Windows. Files flagged for regsvr32 are registered or
 * unregistered with regsvr32, INNO installers run with /NORESTART and their uninstallers are found
 * in the registry, ZIP archives are unpacked, and OXT extensions go to each unopkg in
 * unopkgLocation. The lazily created singleton's constructor first fills unopkgLocation by
 * scanning the registry for office keys and reading each key's UNO install path, then sets the
 * path fields. Every path built from a downloaded file name is checked with isInsideFolder before
 * anything is run or unpacked.
 */
package CVS.ExtensionsManager.Platform.OSs;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.LoggingUtility;
import CVS.ExtensionsManager.Platform.IOperatingSystem;
import CVS.ExtensionsManager.Windows.RegistryUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Windows implementation of IOperatingSystem
 */
public class WinOS extends IOperatingSystem{
    /**
     * Marked volatile so the double-checked get publishes a fully constructed instance.
     */
    private static volatile WinOS instance = null;
    private Logger logger = LoggingUtility.getInstance().LOGGER;

    //Private constructor
    private WinOS(){
        // Runs the registry search first and times it, so unopkgLocation is filled before get
        // returns the instance.
        long startTime = System.currentTimeMillis();
        loadCalcLocations();
        long elapsedTime = System.currentTimeMillis()-startTime;
        logger.log(Level.INFO,"Unopkg locations: "+unopkgLocation.toString()+"\nTime for searching office location: "+elapsedTime + "ms");
        // Built from the APPDATA environment variable plus a separator; ZIP add-ins without a
        // location are unpacked under it.
        userDataPath = System.getenv("APPDATA")+File.separator;
        userHomePath = System.getProperty("user.home")+File.separator;
        qstInstallPath = getQstInstallPath();
        qstLibrariesPath = getQstLibrariesPath();
        qstDataPath = getQstDataPath();
        // Set to UTF-16LE here, where the Linux and macOS classes use UTF-8.
        unoListCharsetName = "UTF-16LE";
        logger.log(Level.INFO,"USER_HOME = "+userHomePath);
        logger.log(Level.INFO,"USER_DATA = "+userDataPath);
        logger.log(Level.INFO,"QST_INSTALL = "+qstInstallPath);
        logger.log(Level.INFO,"QST_DATA = "+qstDataPath);
        logger.log(Level.INFO,"QST_LIBRARIES = "+qstLibrariesPath);
    }

    public static WinOS get(){
        if( instance == null ) {               // First check without synchronization
            synchronized(WinOS.class) {      // Synchronization #1
                if( instance == null ) {       // Second check with synchronization
                    instance = new WinOS();  // Two or more threads can be stuck at Synchronization #1
                }
            }
        }
        return instance;
    }  

    @Override
    protected void loadCalcLocations(){
        try{
             String x64="";
             // On a 64-bit system, as reported by RegistryUtilities.isWin64, the search looks
             // under SOFTWARE\Wow6432Node instead of SOFTWARE.
             if(RegistryUtilities.isWin64()) x64 = "\\Wow6432Node";
            // Run through cmd so the pipe works: reg query lists the subkeys, and find /i keeps
            // only lines containing "office" in any letter case.
            String[] command = {"cmd", "/c", "reg", "query", "HKLM\\SOFTWARE"+x64, "|", "find", "/i", "\"office\""};            
            String commandOutput = getProcessOutput(command);
        
            if( commandOutput == null ) {
                logger.log(Level.SEVERE, "NULL process result");
                return;
            }

            String unnoKey, unnoLocation;
            Scanner scan = new Scanner(commandOutput);
            while ( scan.hasNext() ){
                // Each kept line is a full subkey path; its UNO\InstallPath subkey is queried for
                // a default value.
                unnoKey = scan.nextLine() + "\\UNO\\InstallPath";
                unnoLocation = getUnopkgPath(unnoKey);
                if(unnoLocation != null){
                    String loc = "\"" + unnoLocation + "\\unopkg\"";
                    unopkgLocation.add(loc);
                }
            }
        } catch ( Exception e) {
            logger.log(Level.SEVERE,"Exceptian at search office location");
        }
    }

    //SUCCESS - install the addinfile successfully
    //WARNING - there isn't an actionable addinfile
    //ERROR - addinfile is null or there's was a problem during the installation 
    @Override
    public Response install(AddInFile file){
        if(file == null){
            logger.log(Level.SEVERE,"File is NULL.");
            return Response.ERROR;
        }

        AddIn addin = file.getParent();
        if(addin == null){
            return Response.WARNING;
        }

        // regsvr32 files take their own path, which performs its own folder check, before the type
        // switch.
        if(file.isRegsvr32()){
            return regsvr32(file);
        }

        String downloadFolder = CacheUtility.getDownloadFolderPath(addin);
        // Joins the file name to the download folder. A name that resolves outside that folder,
        // such as "..\x", gives ERROR before anything runs.
        String filePath = downloadFolder+File.separator+file.getFileName();
        if(!isInsideFolder(downloadFolder, filePath)){
            logger.log(Level.SEVERE, "File name points outside the download folder: "+file.getFileName());
            return Response.ERROR;
        }
        switch(file.getParent().getType()){
            case INNO:
                // The downloaded installer itself is run with /NORESTART, and also /VERYSILENT
                // when silent install mode is set.
                ArrayList<String> cmdList = new ArrayList<>();
                cmdList.add(filePath);
                cmdList.add("/NORESTART");
                if(file.isInstSilentMode()){
                    cmdList.add("/VERYSILENT");
                }
                return run(cmdList);
            case ZIP:
                String addinLocation = addin.getLocation();
                String resultPath;
                // A given location goes through the overridden getLocationAbsolutePath, which
                // returns backslashes; otherwise the target is userDataPath plus the add-in name.
                if(addinLocation != null){
                    resultPath = getLocationAbsolutePath(addinLocation);
                }
                else{
                    resultPath = userDataPath + addin.getName();
                }
                return unzippFile(filePath, resultPath);
            case OXT:
                // With no unopkg found, the add-in is unmarked as pending and ERROR is returned.
                if(unopkgLocation == null || unopkgLocation.size() == 0){
                    logger.log(Level.SEVERE, "Coudn't find location for Calc and for 'unopkg' command.");
                    ExtensionsAPI.get().unmarkAsPending(addin);
                    return Response.ERROR;
                }
                // Each unopkg runs "add -f -v" on the file. One success makes the result SUCCESS;
                // if every run fails, it stays WARNING.
                Response exitCode = Response.WARNING;
                for(String loc : unopkgLocation){
                    ArrayList<String> unopkgCmdList = new ArrayList<>();
                    unopkgCmdList.add(loc);
                    unopkgCmdList.add("add");
                    unopkgCmdList.add("-f");
                    unopkgCmdList.add("-v");
                    unopkgCmdList.add(filePath);
                    if(run(unopkgCmdList) == Response.SUCCESS){
                        exitCode = Response.SUCCESS;
                    }
                }
                return exitCode;
            default:
                break;
        }
        return Response.WARNING;
    }

    //SUCCESS - uninstall the addinfile successfully
    //WARNING - there isn't an actionable addinfile
    //ERROR - addinfile is null or there's was a problem during the uninstall 
    @Override
    public Response uninstall(AddInFile file){
        if(file == null){
            logger.log(Level.SEVERE,"File is NULL.");
            return Response.ERROR;
        }

        AddIn addin = file.getParent();
        if(addin == null){
            return Response.WARNING;
        }

        // regsvr32 files are unregistered through unregsvr32 regardless of add-in type.
        if(file.isRegsvr32()){
            return unregsvr32(file);
        }

        switch(addin.getType()){
            case INNO:
                // The winuninst value names the uninstall registry key. Without it, no uninstaller
                // can be looked up.
                String winUninst = file.getWinuninst();
                if(winUninst == null){
                    logger.log(Level.SEVERE,"NULL winuninst for "+addin.toString());
                    return Response.ERROR;
                }
                String uninstallPath = getInnoUninstallPath(winUninst);
                // Rejects a missing or whitespace-only UninstallString, since run would then have
                // no program to start.
                if(uninstallPath == null || uninstallPath.trim().length() == 0){
                    logger.log(Level.SEVERE, "NULL or empty uninstall path for "+addin.toString()+" with winuninst="+file.getWinuninst());
                    return Response.ERROR;
                }
                // The registry's uninstall string is run with /NORESTART, and also /VERYSILENT
                // when silent uninstall mode is set.
                ArrayList<String> cmdList = new ArrayList<>();
                cmdList.add(uninstallPath);
                cmdList.add("/NORESTART");
                if(file.isUninstSilentMode()){
                    cmdList.add("/VERYSILENT");
                }
                return run(cmdList);
            case ZIP:
                // ZIP add-ins report SUCCESS without deleting the unpacked folder.
                return Response.SUCCESS;
            case OXT:
                if(unopkgLocation == null || unopkgLocation.size() == 0){
                    logger.log(Level.SEVERE, "Coudn't find location for Calc and for 'unopkg' command.");
                    ExtensionsAPI.get().unmarkAsPending(addin);
                    return Response.ERROR;
                }
                Response exitCode = Response.WARNING;
                for(String loc : unopkgLocation){
                    ArrayList<String> unopkgCmdList = new ArrayList<>();
                    unopkgCmdList.add(loc);
                    unopkgCmdList.add("remove");
                    unopkgCmdList.add("-v");
                    // Passes only the file name to unopkg remove. As in install, one successful
                    // run gives SUCCESS and none leaves WARNING.
                    unopkgCmdList.add(file.getFileName());
                    if(run(unopkgCmdList) == Response.SUCCESS){
                        exitCode = Response.SUCCESS;
                    }
                }
                return exitCode;
            default:
                break;
        }
        return Response.WARNING;
    }

    /**
     * Reads a key's default string value. A line of the form "    (Default)    REG_SZ    folder"
     * splits on four spaces into "", "(Default)", "REG_SZ" and the folder, which is returned
     * trimmed. Null is returned when the query fails or no REG_SZ default exists.
     */
    private String getUnopkgPath(String location){        
        String[] command = {"cmd", "/c", "reg", "query", location};
        String commandOutput = getProcessOutput(command);
            
        if( commandOutput == null ) {
            logger.log(Level.SEVERE, "NULL process result");
            return null;
        }

        Scanner scan = new Scanner(commandOutput);
        scan.useDelimiter("    ");

        String output;
        while( scan.hasNext() ) {
            output = scan.next();

            // Only a default value of type REG_SZ is used; a default of another type is skipped
            // and the scan continues.
            if( output.equals("(Default)") ) {
                String regType = scan.next();

                if( regType.equals("REG_SZ") ) {
                    return scan.next().trim();
                }
            }
        }

        return null;
    }

    /**
     * Retrieve the uninstall string of an Inno Setup installation from the registry,
     * looking in the 32 bit and the Wow6432Node uninstall nodes of HKLM, then of HKCU.
     * @param key the uninstall key name
     * @return the uninstall string, or null if it was not found
     */
    private String getInnoUninstallPath(String key){          
        // uninstallKeyName keeps the last node tried, so the log below names the node where the
        // string was found.
        String uninstallPath="";           
        String uninstallKeyName = "";  
        String strRegistry32 = "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + key;  
        String strRegistry64 = "\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + key;  
        
        uninstallKeyName = "HKLM" + strRegistry32;  
        uninstallPath = RegistryUtilities.getKeyContent(uninstallKeyName , "UninstallString");  
        
        // The first non-null result wins, in this order: HKLM native, HKLM Wow6432Node, HKCU
        // native, HKCU Wow6432Node.
        if (uninstallPath == null ) { 
            uninstallKeyName = "HKLM" + strRegistry64;  
            uninstallPath = RegistryUtilities.getKeyContent(uninstallKeyName , "UninstallString"); 
            
            if (uninstallPath == null ) {  
                uninstallKeyName = "HKCU" + strRegistry32;  
                uninstallPath = RegistryUtilities.getKeyContent(uninstallKeyName , "UninstallString"); 
                
                if (uninstallPath == null ) {  
                    uninstallKeyName = "HKCU" + strRegistry64;  
                    uninstallPath = RegistryUtilities.getKeyContent(uninstallKeyName , "UninstallString"); 
                }  
            }  
        }     
        
        if (uninstallPath!=null){
            logger.log(Level.INFO,"Key: "+key+" UninstallString: "+ uninstallPath+" found in node: "+uninstallKeyName);
        }else {
            logger.log(Level.SEVERE,"Key: "+key+" UninstallString: NULL");
        } 
        
        return uninstallPath;  
    }
    
    /**
     * Rejects a file outside the download folder with ERROR and a missing file with WARNING. It
     * then runs regsvr32 on the file's canonical path. The second argument is " /S " in silent
     * install mode and an empty string otherwise.
     */
    public Response regsvr32(AddInFile file){
        String downloadFolder = CacheUtility.getDownloadFolderPath(file.getParent());
        String path = downloadFolder+File.separator+file.getFileName();
        if(!isInsideFolder(downloadFolder, path)){
            logger.log(Level.SEVERE, "File name points outside the download folder: "+file.getFileName());
            return Response.ERROR;
        }
        File f = new File(path);
        if(!f.exists()){
             return Response.WARNING;
        }
        
        String params = "";
        if(file.isInstSilentMode()){
            params +=" /S ";
        }
        
        try{
            ArrayList<String> cmdList = new ArrayList<>();
            cmdList.add("regsvr32");
            cmdList.add(params);
            cmdList.add(f.getCanonicalPath());
            return run(cmdList);
        }catch(IOException e){
            logger.log(Level.SEVERE,"",e);
            return Response.WARNING;
        }
    }
    
    /**
     * Mirrors regsvr32 but adds /u to unregister and uses the silent uninstall flag.
     */
    public Response unregsvr32(AddInFile file){
        String downloadFolder = CacheUtility.getDownloadFolderPath(file.getParent());
        String path = downloadFolder+File.separator+file.getFileName();
        if(!isInsideFolder(downloadFolder, path)){
            logger.log(Level.SEVERE, "File name points outside the download folder: "+file.getFileName());
            return Response.ERROR;
        }
        File f = new File(path);
        if(!f.exists()){
             return Response.WARNING;
        }
        String params = "";
        if(file.isUninstSilentMode()){
            params+=" /S ";
        }
        try{
            ArrayList<String> cmdList = new ArrayList<>();
            cmdList.add("regsvr32");
            cmdList.add("/u");
            cmdList.add(params);
            cmdList.add(f.getCanonicalPath());
            return run(cmdList);
        }catch(Exception e){
            logger.log(Level.SEVERE,"",e);
            return Response.WARNING;
        }
    }
    
    @Override
    protected String getLocationAbsolutePath(String location){
        try{
            String path = super.getLocationAbsolutePath(location);
            return path.replace('/', '\\');
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while changing forward slash to back slash in the addin location path", e);
        }
        return null;
    }

    /**
     * Canonicalizes both paths, which resolves ".." and links, and compares whole path elements,
     * so C:\d\ab is not inside C:\d\a. An IOException returns false.
     */
    private static boolean isInsideFolder(String folder, String path){
        try{
            return new File(path).getCanonicalFile().toPath()
                    .startsWith(new File(folder).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
