/*
 * Loads the add-in icons from classpath images by key and caches each one that loads. getIcon
 * builds the key-to-path table on first use, then looks in the cache and falls back to loadIcon.
 * loadIcon returns null when the image is not found or loading fails.
 */
package CVS.ExtensionsManager.Resources;

import CVS.ExtensionsManager.LoggingUtility;

import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.ImageIcon;

public class AddInRes {

	public static final String OPEN_OFFICE_ICON = "open office icon";
	public static final String DLL_ICON = "dll icon";
	public static final String INNO_ICON = "inno icon";
	public static final String ZIP_ICON = "zip icon";
	public static final String ARCHIVE_ICON = "archive icon";

	public static final String PROGRESS = "progress_icon";
	
	/**
	 * Keyed by the icon name constants, and holds only icons that loaded.
	 */
	private static Hashtable<String, ImageIcon> imagesCache = new Hashtable<String, ImageIcon>(); 
	private static Hashtable<String, String> locations = null;
	
	public static void initLocations() {
		if(locations == null) {
			locations = new Hashtable<String, String>();
			locations.put(OPEN_OFFICE_ICON, "images/openoffice.png");
			locations.put(DLL_ICON, "images/dll.png");
			locations.put(INNO_ICON, "images/inno.png");
			locations.put(ZIP_ICON, "images/zip.png");
			locations.put(ARCHIVE_ICON, "images/archive.png");
			locations.put(PROGRESS, "images/preloader2.gif");
		}
	}
	
	/**
	 * Returns null when the key has no image or the image could not load; such a key is tried
	 * again on every call.
	 */
	public static ImageIcon getIcon(String resName) {
		initLocations();
		ImageIcon icon = imagesCache.get(resName);
		if(icon == null) {
			icon = loadIcon(locations.get(resName));
			// an icon that could not be loaded is not cached, and null is returned
			if(icon != null)
				imagesCache.put(resName, icon);
		}
		return icon;
	}	

	private static ImageIcon loadIcon(String path) {
		try {
	        // The lookup goes through the system class loader, so the path is relative to a
	        // classpath root, e.g. images/zip.png.
	        URL url = ClassLoader.getSystemResource(path);
			if(url == null)
				return null;
			return new ImageIcon(url);
		}
		catch(Throwable t) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", t);
		}
		return null;
	}
}
