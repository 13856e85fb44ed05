/*
 * Manages the add-in download cache directory and compares version strings. The cache location is
 * static state, read from ExtensionsAPI when the class loads and replaceable through
 * createCacheFolder; each add-in version downloads into its own subfolder built from name and
 * version. Methods sum download sizes from cached files or remote HEAD requests, find files by
 * searching the tree, check whether an add-in and its uninstalled dependency are fully cached, and
 * clear the cache while keeping folders of add-ins still downloading. Versions compare as padded
 * strings, and a normalised environment version is stored for compareWithEnvironment.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Platform.Platform;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class CacheUtility
{
    /**
     * Matched as a path segment by isFileInCache(File); createCacheFolder sets it to the last
     * segment of the new path.
     */
    private static String CACHE_DIR_NAME = "addins";
    /**
     * Evaluated when the class loads, so ExtensionsAPI.get() must already work when CacheUtility
     * is first used.
     */
    private static File cacheDir = new File(ExtensionsAPI.get().getCacheDirPath());
    private static String cacheDirPath = cacheDir.getAbsolutePath();
    public static final int DOWNLOAD_CANCELED = -100;
    /**
     * Held in normalised form; null until setEnvironmentVersion receives a non-null value.
     */
    private static String environmentVersion;
    
    private final static String versionSeparator = ".";
    /**
     * Width each version part is padded to before string comparison.
     */
    private final static int maxWidth = 4;
    
//<editor-fold defaultstate="collapsed" desc="createCacheFolder" >
    public static void createCacheFolder(String path)
    {
        File f = new File(path);
        // Takes the text after the last separator, for example "addins" from ".../cache/addins".
        String name = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf(File.separator) + 1);
        CacheUtility.CACHE_DIR_NAME = name;
        CacheUtility.cacheDir = new File(path);
        CacheUtility.cacheDirPath = cacheDir.getAbsolutePath();
        if (!cacheDir.exists()) 
            cacheDir.mkdirs();
    }
//</editor-fold>
  
//<editor-fold defaultstate="collapsed" desc="getDownloadFolderPath" >
    public static String getDownloadFolderPath(AddIn addin)
    {
        String name = addin.getName();
        // For example, "Excel Adapter" at version 1.2 maps to the folder "Excel_Adapter_1.2" under
        // the cache path.
        name = name.replace(' ', '_');
        return cacheDirPath + File.separator + name + "_" + addin.getVersion();
    }
//</editor-fold>  
    
//<editor-fold defaultstate="collapsed" desc="getTotalJobLength" >
    public static int getTotalJobLength(AddIn addin)
    {
        // Returns the byte total of all files, using the cached size when a file is found in this
        // version's download folder and the remote size otherwise. Returns 0 for a null add-in or
        // no files, and -1 if any remote size is unknown or cannot be read.
        if (addin == null)
            return 0;
        // Summed as a long and narrowed to int on return, so a total above Integer.MAX_VALUE
        // wraps.
        long total = 0;
        
        for (int i = 0; i < addin.getFileNo(); i++) 
        {
            AddInFile addInFile = addin.getFileAt(i);
            File f = new File(getDownloadFolderPath(addin), addInFile.getFileName());
            if (!f.exists())
            {
                try 
                {
                    URL url = new URL(addInFile.getDownloadURL());
                    // getSizeAtUrl gives -1 when the length is unknown or the request failed,
                    // which ends the sum with -1.
                    long sizeAtURL = CacheUtility.getSizeAtUrl(url);
                    if (sizeAtURL >= 0)
                        total += sizeAtURL;
                    else//Dead file.
                        return -1;
                } 
                catch (IOException e) 
                {
                    LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "getTotalJobLength(" + addin.toString() + "): ", e);
                    return -1;
                }
            }
            else
                total += f.length();
        }
        return (int) total;
    }
//</editor-fold>  
    
//<editor-fold defaultstate="collapsed" desc="getFile" >
    public static File getFile(String filename)
    {
        // Searches the whole cache tree and returns the first match in listing order, so a name
        // present in two version folders yields whichever is listed first.
        return recursiveTraversal(filename, cacheDir);
    }

    /**
     * Depth-first search: a directory returns the first match among its children, a file returns
     * itself if its name matches, and anything else gives null.
     */
    public static File recursiveTraversal(String filename, File dir)
    {
        if (dir.isDirectory())
        {
            File[] allFiles = dir.listFiles();
            for (File file: allFiles)
            {
                File f = recursiveTraversal(filename, file);
                if (f != null && f.isFile() && f.getName().equals(filename))
                    return f;
            }
        }
        else if (dir.isFile() && dir.getName().equals(filename))
            return dir;
        return null;
    }
//</editor-fold> 
   
//<editor-fold defaultstate="collapsed" desc="isFileInCache" >
    public static boolean isFileInCache(String filename)
    {
        if (getFile(filename) != null)
            return true;
        return false;
    }

    public static boolean isFileInCache(File file)
    {
        // A file counts as cached when it exists and its absolute path contains the cache folder
        // name as a whole segment, such as ".../addins/Foo_1.0/a.jar".
        if (file.exists() && file.getAbsolutePath().contains(File.separator + CACHE_DIR_NAME + File.separator))
            return true;
        return false;
    }
//</editor-fold>  
 
//<editor-fold defaultstate="collapsed" desc="isAddinInCache" >
    public static boolean isAddinInCache(AddIn addin)
    {
        
        // Every file must be in this version's folder; an add-in with no files passes this loop.
        for (int i = 0; i < addin.getFileNo(); i++) 
        {
            AddInFile addInFile = addin.getFileAt(i);
            String path = CacheUtility.getDownloadFolderPath(addin);   
            String filePath = path +  File.separator + addInFile.getFileName();
            File file = new File(filePath);
            if (!isFileInCache(file))
                return false;
        }
        Dependency depends = addin.getDependency();
        // An uninstalled dependency must itself be cached; if its add-in cannot be found, the
        // add-in still counts as cached.
        if (depends != null && !Platform.isInstalledDependency(depends))
        {
            AddIn dependencyAddin = ExtensionsAPI.get().getDependencyAddIn(depends);
            if (dependencyAddin != null)
                return isAddinInCache(dependencyAddin);
        }
        return true;
    }
//</editor-fold>  
       
//<editor-fold defaultstate="collapsed" desc="getSizeAtUrl" >
    public static int getSizeAtUrl(URL url) throws IOException 
    {
        URLConnection conn = null;
        int size = -1;
        try 
        {
            conn = url.openConnection();
            if (conn != null) 
            {
                conn.setConnectTimeout(ExtensionsAPI.CONNECTION_TIMEOUT);
                // A HEAD request returns the length header without downloading the body;
                // connections that are not HTTP use their default request.
                if (conn instanceof HttpURLConnection) 
                    ((HttpURLConnection) conn).setRequestMethod("HEAD");
                // getContentLength returns -1 when the length is not known.
                size = conn.getContentLength();
            }
        } 
        catch (IOException e) 
        {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "URL: " + url.toString(), e);
        } 
        catch (Throwable t) 
        {
            LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "getSizeAtUrl: " + url.toString(), t);
        } 
        finally 
        {
            // When a size was read, the input stream is opened and closed so the connection is
            // released.
            InputStream is = null;
            if (size > -1) 
            {
                try 
                {
                    is = conn.getInputStream();
                    if (is != null) 
                        is.close();
                }
                catch (Throwable t) 
                {
                    LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "getSizeAtUrl: closing connection for URL: " + url.toString(), t);
                }
                finally 
                {
                    if (is != null)
                        is.close();
                }
            }                  
        }
        // Errors while connecting are logged rather than thrown and leave -1; only closing the
        // stream can throw IOException.
        return size;
    }
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="clearCache" >
    public static void clearCache(Component parent)
    {
        if (cacheDir.exists() && cacheDir.isDirectory())
        {
            boolean success = true;
            Set<String> cacheDirNames = null;
            // Add-ins whose downloads are active; their version folders are kept.
            Set<AddIn> jobsRunningForAddins = DownloadManager.getInstance().getSetOfDownloadingAddins();
            if (jobsRunningForAddins != null && jobsRunningForAddins.size() > 0)
            {
                cacheDirNames = new HashSet<String>(jobsRunningForAddins.size());
                //Get the names of the cacheDirs. We donot want to delete these folders...
                for (AddIn addin : jobsRunningForAddins)
                {
                    String cacheLocation = getDownloadFolderPath(addin);
                    // Keeps only the last segment, for example "Foo_1.0", to compare with the
                    // names of top-level cache entries.
                    int index = cacheLocation.lastIndexOf(File.separator);
                    if (index > 0)
                        cacheLocation = cacheLocation.substring(index + 1);
                    cacheDirNames.add(cacheLocation);
                }
            }
            // Only top-level entries are visited: folders not in use are deleted recursively, and
            // loose files are deleted.
            for (File file : cacheDir.listFiles())
            {
                if (file.isDirectory())
                {
                    // success is combined with &=, so one failure gives the failure message while
                    // the other entries are still deleted.
                    if (cacheDirNames == null || !cacheDirNames.contains(file.getName()))//Do not delete the cacheDirs that are active: download-jobs are active for them
                        success &= deleteDir(file);
                }
                else
                    success &= file.delete();
            }
            if (success)
            {
                JOptionPane.showMessageDialog(parent, "Cache folder cleared successfully.");
                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Cache folder cleared.");
                // Only when background downloading is on is its task moved to one minute after
                // now.
                if (DownloadManager.getInstance().isBackgroundDownloadEnabled())
                {
                    java.util.Calendar calendar = java.util.Calendar.getInstance();
                    calendar.add(java.util.Calendar.MINUTE, 1);
                    java.util.Date run = calendar.getTime();
                    DownloadManager.getInstance().rescheduleBackgroundTask(run); //reschedule background-download-job one minute from now.
                }
            }
            else
            {
                JOptionPane.showMessageDialog(parent, "Unable to completely clear the cache folder.");
                LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Unable to completely clear the cache folder.");
            }
        }
    } 
    
    /**
     * Results of nested deletions are ignored; the result is whether dir itself was deleted, which
     * fails while contents remain.
     */
    public static boolean deleteDir(File dir)
    {
        if (dir.exists())
        {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                    deleteDir(files[i]);
                else
                    files[i].delete();
            }
        }
        return (dir.delete());
    }
//</editor-fold>  
    
//<editor-fold defaultstate="collapsed" desc="delete:AddInFile" >
    public static void delete(AddInFile file)
    {
        // Uses the folder of the file's parent add-in; a missing file is ignored.
        String path = CacheUtility.getDownloadFolderPath(file.getParent())
            + File.separator + file.getFileName();
        File f = new File(path);
        if (f.exists())
            f.delete();
    }
//</editor-fold> 
    
//<editor-fold defaultstate="collapsed" desc="compareWithEnvironment" >
    public static void setEnvironmentVersion(String version)
    {
        // A null argument keeps the previous environment version.
        if (version == null)
            return;
        environmentVersion = normalisedVersion(version);
    }
    
    public static int compareWithEnvironment(String v1)
    {
        // Null sorts before any version, and two nulls are equal.
        if (v1 == null)
        {
            if (environmentVersion == null)
                return 0;
            else
                return -1;
        }
        else if (environmentVersion == null)
            return 1;
        String s1 = normalisedVersion(v1);
        // Only the sign is meaningful; the magnitude is a character difference.
        return s1.compareTo(environmentVersion);
    }
//</editor-fold>  
       
//<editor-fold defaultstate="collapsed" desc="compare" >
    public static int compare(String v1, String v2) 
    {
        // Same null order as compareWithEnvironment; for example, "5.2.10" against "5.2.7"
        // compares "  10" with "   7" in the third part, and '1' above space gives a positive
        // result.
        if (v1 == null)
        {
            if (v2 == null)
                return 0;
            else
                return -1;
        }
        else if (v2 == null)
            return 1;
        String s1 = normalisedVersion(v1);
        String s2 = normalisedVersion(v2);
        return s1.compareTo(s2);
    }
//</editor-fold>   
    
//<editor-fold defaultstate="collapsed" desc="normalisedVersion" >
    // Strips non-numeric characters and pads each version part to a fixed width,
    // so that versions can be compared as plain strings.
    private static String normalisedVersion(String version)
    {
        // For example, "6.0.0ws" becomes "6.0.0" and "5.sd2.1" becomes "5.2.1".
        version = version.replaceAll("[^0-9.]", "");
        // LITERAL stops the dot being read as a regex wildcard.
        String[] split = Pattern.compile(versionSeparator, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split)
            sb.append(String.format("%" + maxWidth + 's', s));
        return sb.toString();
    }
//</editor-fold>   
    
//<editor-fold defaultstate="collapsed" desc="main" >
    public static void main(String[] args)
    {
        // Prints sample cache lookups and version comparisons to standard output.
        File f = getFile("ExcelAdapter.exe");
        if (f != null)
        {
            System.out.println(f.getAbsolutePath());
            System.out.println(isFileInCache(f) + "");
        }
        else
            System.out.println("File not found");
        
        // Run with no environment version set, so it returns 1, and the result is discarded.
        compareWithEnvironment("");
        System.out.println(compare("5.sd2.1", "5.2.1"));
        System.out.println(compare("3.2.1", "5.2.1"));
        System.out.println(compare("5.1", "5.2.1"));
        System.out.println(compare("3.2.1", "3.2.1"));
        System.out.println(compare("5.2.10", "5.2.7"));
        
        // Both sides normalise to "6.0.0", so this prints 0.
        System.out.println(compare("6.0.0", "6.0.0ws"));
        System.out.println(compare("6.0th.0th", "6.0.0ws"));
        System.out.println(compare("6.0.0ws", "6.0.1ws"));
        System.out.println(compare("6.0.1ws", "6.0.0ws"));
        
    }
//</editor-fold>  
    
} //End Class
