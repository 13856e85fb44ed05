/*
 * Answers install questions by reading single registry values through the Windows reg command.
 * Every lookup goes through getKeyContent, which returns the value's text or null. The add-in
 * methods read CurrentVersion under HKCU\Software\ plus the upper-cased id and drop a leading v.
 * The .NET check reads Install and Version under the NDP key for the requested version.
 */
package CVS.ExtensionsManager.Windows;

import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.LoggingUtility;

import java.util.Scanner;
import java.util.logging.Level;

public class RegistryUtilities {

	public static boolean isInstalledInRegistry(String id) {
		
		if(id == null)
			return false;
		
		id = id.toUpperCase();

		String key = "HKCU\\Software\\" + id;
		String attribute = "CurrentVersion";

		// True whenever CurrentVersion exists at all; its content does not decide the result.
		String value = getKeyContent(key, attribute);
		if(value != null) {
			if(value.startsWith("v") || value.startsWith("V"))
				value = value.substring(1);
			return true;
		}
		
		return false;
	}

	public static boolean isInstalledInRegistry(String id, String version) {
		
		if(id == null)
			return false;
		
		if(version == null)
			return false;

		id = id.toUpperCase();

		String key = "HKCU\\Software\\" + id;
		String attribute = "CurrentVersion";

		String value = getKeyContent(key, attribute);
		if(value != null) {
			if(value.startsWith("v") || value.startsWith("V"))
				value = value.substring(1);
			// E.g. a stored "v2.1" is compared as "2.1", and only a compare result of 0 counts as
			// installed.
			int compare = CacheUtility.compare(version, value);
			if(compare == 0)
				return true;
		}
		
		return false;
	}

	public static String getVersionForAddin(String id) {
		
		if(id == null)
			return null;

		id = id.toUpperCase();

		String key = "HKCU\\Software\\" + id;
		String attribute = "CurrentVersion";
		String value = getKeyContent(key, attribute);
		if(value != null && (value.startsWith("v") || value.startsWith("V")))
			value = value.substring(1);
		return value;
	}

	public static boolean isInstalledNETFramework(String version) {

		// The version needs at least three characters; "4.5.2" gives "4.5", so the key ends in
		// \NDP\v4.5.
		String vv = version.substring(0, 3);
		String key = "HKLM\\Software\\Microsoft\\NET Framework Setup\\NDP\\v" + vv;
		String attribute = "Install";

		String value = getKeyContent(key, attribute);
		if(value != null) {
			int index = value.indexOf('(');
			if(index > 0)
				value = value.substring(0, index);
			if(value.startsWith("0x") || value.startsWith("0X"))
				value = value.substring(2);
			// Parsed as hex after dropping any text from '(' on and a 0x prefix, so "0x1" becomes
			// 1; a value that is not hex throws out of this method.
			int val = Integer.parseInt(value, 16);
			if((val & 0x00000001) == 1) {
				String ver = getKeyContent(key, "Version");
				if(ver != null) {
					LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Found dotnet version " + ver);
					int compare = CacheUtility.compare(ver, version);
					// Installed means the low bit of Install is set and the registered Version
					// compares at or above the requested one.
					if(compare >= 0)
						return true;
				}
			}
		}
		return false;
	}

	public static String getKeyContent(String location, String key) {

		String[] command = new String[] {"reg", "query", location, "/v", key};
		Scanner scan = null;
		try {
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
			process.getOutputStream().close();
			process.getErrorStream().close();
			// Output is split on runs of four spaces; the token after the one equal to the value
			// name is its type, and the next is its data. Only REG_SZ and REG_DWORD data is
			// returned; any other type, or a failed query, gives null.
			scan = new Scanner(process.getInputStream()).useDelimiter("    ");
			while(scan.hasNext()) {
				String output = scan.next();
				if(output.equals(key)) {
					String regType = scan.next();
					if(regType.equals("REG_SZ") || regType.equals("REG_DWORD")) {
						return scan.next().trim();
					}
				}
			}
		}
		catch(Throwable t) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", t);
		}
		finally {
			if(scan != null) scan.close();
		}
		return null;
	}

	/**
	 * checks if windows OS is 64-bit
	 */
	public static boolean isWin64() {
		boolean is64bit = false;
		if (System.getProperty("os.name").contains("Windows")) {
		    // On Windows the ProgramFiles(x86) variable marks a 64-bit system; elsewhere os.arch
		    // is checked for "64".
		    is64bit = (System.getenv("ProgramFiles(x86)") != null);
		} else {
		    is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
		}
		return is64bit;
	}
}
