/*
 * Acts as a static front for the OS implementation that matches the running platform. That
 * implementation is chosen once, when the class is initialised. Job factories and queries delegate
 * to it. On an unknown platform the instance is null, and the factories and getInstalledCalc
 * return null in that case.
 */
package CVS.ExtensionsManager.Platform;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.Dependency;
import CVS.ExtensionsManager.Jobs.IJob;
import CVS.ExtensionsManager.Platform.OSs.LinuxOS;
import CVS.ExtensionsManager.Platform.OSs.MacOS;
import CVS.ExtensionsManager.Platform.OSs.WinOS;
import CVS.ExtensionsManager.Windows.RegistryUtilities;

import java.util.ArrayList;

public class Platform
{
    /**
     * Initialised once. Every InstallJob and UninstallJob made here shares this instance,
     * including its restart flag.
     */
    private static final IOperatingSystem os = getInstanceOS();

    private static IOperatingSystem getInstanceOS()
    {
        switch (OS.getCurrentOS())
        {
            case WINDOWS:
                return WinOS.get();
            case MAC:
                return MacOS.get();
            case LINUX:
                return LinuxOS.get();
            case UNKNOWN:
            default:
                // Returning null here is the signal the factory methods check for.
                return null;
        }
    }

    public static IJob getInstalJob(AddIn addin)
    {
        if (os == null)
        {
            return null;
        }
        return new InstallJob(os, addin);
    }

    public static IJob getUninstalJob(AddIn addin)
    {
        if (os == null)
        {
            return null;
        }
        return new UninstallJob(os, addin);
    }

    public static ArrayList<String> getInstalledCalc()
    {
        if (os == null)
        {
            return null;
        }
        return os.getInstalledCalc();
    }

    public static boolean isInstalledDependency(Dependency depends)
    {
        if (depends == null)
        {
            return false;
        }
        // Only the exact WinOS class is checked. Ids starting with "mdp" are looked up in the
        // registry by id and version. The id "dotnet", in any case, checks the .NET Framework
        // version. Any other id counts as not installed.
        if (os.getClass() == WinOS.class)
        {
            if (depends.getId().startsWith("mdp"))
            {
                return RegistryUtilities.isInstalledInRegistry(depends.getId(), depends.getVersion());
            }
            else if (depends.getId().equalsIgnoreCase("dotnet"))
            {
                return RegistryUtilities.isInstalledNETFramework(depends.getVersion());
            }
            else
            {
                return false;  //non internal dependency;
            }
        }
        else
        {
            return false;  //dependencies are only checked on Windows
        }
    }

    public static String getQstInstallPath()
    {
        return os.qstInstallPath;
    }

    public static String getAddinLocationAbsolutePath(String location)
    {
        return os.getLocationAbsolutePath(location);
    }

    public static boolean isApplicationNeedsRestart()
    {
        return os.isApplicationNeedsRestart();
    }
}
