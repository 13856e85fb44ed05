/*
 * Installs and removes add-in files on macOS, choosing the action by add-in type. ZIP archives are
 * unpacked, OXT extensions go to each unopkg command listed in the inherited unopkgLocation, and
 * other types give WARNING. A lazily created singleton holds the inherited path fields, with user
 * data under ~/Library/Application Support/. loadCalcLocations fills unopkgLocation by searching
 * /Applications, but the constructor does not call it. install and uninstall both read that shared
 * list, and install first checks that the downloaded file resolves inside its download folder.
 */
package CVS.ExtensionsManager.Platform.OSs;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.LoggingUtility;
import CVS.ExtensionsManager.Platform.IOperatingSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacOS extends IOperatingSystem{

    /**
     * Marked volatile so that the unsynchronized first check in get never sees a reference to a
     * partly built instance.
     */
    private static volatile MacOS _instance = null;
    private Logger logger = LoggingUtility.getInstance().LOGGER;

    /**
     * Called only from get, so it runs at most once per class loader. It sets and logs the path
     * fields without searching for unopkg.
     */
    private MacOS(){
        logger.log(Level.INFO,"Unopkg locations: On this operating system the search for unopkg is disabled");
        // Ends with a separator so an add-in name can be appended as-is when a ZIP add-in has no
        // location of its own.
        userDataPath = System.getProperty("user.home") + 
        File.separator + "Library" + 
        File.separator + "Application Support" + 
        File.separator;
        
        userHomePath = System.getProperty("user.home")+File.separator;
        qstInstallPath = getQstInstallPath();
        qstLibrariesPath = getQstLibrariesPath();
        qstDataPath = getQstDataPath();
        unoListCharsetName = "UTF-8";
        logger.log(Level.INFO,"USER_HOME = "+userHomePath);
        logger.log(Level.INFO,"USER_DATA = "+userDataPath);
        logger.log(Level.INFO,"QST_INSTALL = "+qstInstallPath);
        logger.log(Level.INFO,"QST_DATA = "+qstDataPath);
        logger.log(Level.INFO,"QST_LIBRARIES = "+qstLibrariesPath);
    }

    public static MacOS get(){
        if(_instance == null) {                // First check without synchronization
            synchronized(MacOS.class) {        // Synchronization
                if(_instance == null)          // Second check with synchronization
                    _instance = new MacOS();   // Only one thread can be stuck
            }
        }
        return _instance;
    }
    
         @Override
    protected void loadCalcLocations(){
        try{
            // Limited to /Applications, so an unopkg installed elsewhere is not found.
            String[] command = {"find", "/Applications", "-name", "unopkg"};            
            String commandOutput = getProcessOutput(command);
            
            if( commandOutput == null ) {
                logger.log(Level.SEVERE, "NULL process result");
                return;
            }
            
            String unnoLocation;
            Scanner scan = new Scanner(commandOutput);
            
            while ( scan.hasNext() ){
                unnoLocation = scan.nextLine();
                // Skips find's diagnostic lines, which start with "find:", such as messages about
                // unreadable folders.
                if(unnoLocation.startsWith("find:"))
                    continue;

                // Every match is kept, in output order; no single path is preferred.
                unopkgLocation.add(unnoLocation);
            }
        } catch ( Exception e) {
            // A failure is only logged; matches added before it remain in the list.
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

        // Joins the file name to the add-in's download folder. isInsideFolder then rejects names
        // such as "../x" that would resolve outside it, returning ERROR.
        String downloadFolder = CacheUtility.getDownloadFolderPath(addin);
        String filePath = downloadFolder+File.separator+file.getFileName();
        if(!isInsideFolder(downloadFolder, filePath)){
            logger.log(Level.SEVERE, "File name points outside the download folder: "+file.getFileName());
            return Response.ERROR;
        }
        switch(addin.getType()){
            case ZIP:
                String addinLocation = addin.getLocation();
                String resultPath;
                // A given add-in location is made absolute via getLocationAbsolutePath; with none,
                // the archive goes to userDataPath followed by the add-in name.
                if(addinLocation != null){
                    resultPath = getLocationAbsolutePath(addinLocation);
                }
                else{
                    resultPath = userDataPath + file.getParent().getName();
                }
                return unzippFile(filePath, resultPath);
            case OXT:
                // An empty or null list means no unopkg can be run, so the add-in is removed from
                // the pending set and ERROR is returned.
                if(unopkgLocation == null || unopkgLocation.size() == 0){
                    logger.log(Level.SEVERE, "Coudn't find location for Calc and for 'unopkg' command.");
                    ExtensionsAPI.get().unmarkAsPending(addin);
                    return Response.ERROR;
                }
                // Starts at WARNING and becomes SUCCESS once any unopkg "add -f -v" run succeeds.
                // With two locations where only the second works, the result is SUCCESS.
                Response exitCode = Response.WARNING;
                for(String loc : unopkgLocation){
                    ArrayList<String> cmdList = new ArrayList<>();
                    cmdList.add(loc);
                    cmdList.add("add");
                    cmdList.add("-f");
                    cmdList.add("-v");
                    cmdList.add(filePath);
                    if(run(cmdList) == Response.SUCCESS){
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

        switch(addin.getType()){
            case ZIP:
                // Nothing is deleted for ZIP add-ins; SUCCESS is returned at once.
                return Response.SUCCESS;
            case OXT:
                if(unopkgLocation == null || unopkgLocation.size() == 0){
                    logger.log(Level.SEVERE, "Coudn't find location for Calc and for 'unopkg' command.");
                    ExtensionsAPI.get().unmarkAsPending(addin);
                    return Response.ERROR;
                }
                Response exitCode = Response.WARNING;
                for(String loc : unopkgLocation){
                    ArrayList<String> cmdList = new ArrayList<>();
                    cmdList.add(loc);
                    cmdList.add("remove");
                    cmdList.add("-v");
                    // unopkg remove receives the bare file name rather than the download path; at
                    // least one successful run makes the result SUCCESS.
                    cmdList.add(file.getFileName());
                    if(run(cmdList) == Response.SUCCESS){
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
     * Compares canonical forms, with ".." and links resolved, element by element, so a sibling
     * folder sharing a name prefix does not count as inside. Any IOException gives false.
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
