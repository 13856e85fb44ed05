/*
 * Wraps one ExtensionsManager in a lazily created singleton. The constructor builds an environment
 * from the settings XML and marks the wrapper unavailable if no host address is found or if setup
 * throws. Every public operation returns at once while the wrapper is unavailable. EMCallback
 * forwards initialization results to the single registered listener. On success it also hands the
 * environment to DownloadManager and schedules background downloads. A listener therefore has to
 * be set before initAtStartup for scheduling to happen.
 */
package CVS;

import CVS.ExtensionsManager.DownloadManager;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.LoggingUtility;
import CVS.ExtensionsManager.XML.CVSXMLFile;
import CVS.ExtensionsManager.XML.CVSXMLNode;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

public class DummyCVSExtensionsManager {
	private ExtensionsManager em;
	private MyEnvironment env;
	private IListener my_listener;
	private EMCallback emCallback;

	public interface IListener {
		public void onInitComplete(boolean applicationNeedsRestart);
		public void onInitFail(Throwable t);
	}

	private class EMCallback implements ExtensionsManager.IListener {
		@Override
		public void onInitComplete(boolean applicationNeedsRestart) {
			// Scheduling of background downloads is inside this check, so it only happens when a
			// listener is registered.
			if (my_listener != null) {
				my_listener.onInitComplete(applicationNeedsRestart);
				// The download manager receives the same environment that the extensions manager
				// was configured with.
				DownloadManager.getInstance().setEnvironment(env);
				if(env.isBackgroundDownloadEnabled()) {
					Calendar cal = Calendar.getInstance();
					// first run one minute from now, then every minute
					cal.add(Calendar.MINUTE, 1);
					Date date = cal.getTime();
					long period= 1*60*1000;
					DownloadManager.getInstance().scheduleBackgroundTask(date,period);
				}
			}
		}

		@Override
		public void onInitFail(Throwable t) {
			if (my_listener != null) {
				my_listener.onInitFail(t);
			}
		}
	}

	/**
	 * Configuration read once from the settings XML. The host address and add-in list stay null if
	 * the file cannot be loaded.
	 */
	private class MyEnvironment implements ExtensionsManager.IEnvironment {
		private String hostURL = null;
		private List<String> addins = null;

		public MyEnvironment() {
			CVSXMLFile file = new CVSXMLFile("./settings/config_extensions.xml");
			CVSXMLNode env = file.loadXMLNode();
			if (env == null) return;
			// If several host nodes exist, the last one wins. Without an addins node,
			// getAvailableExtensionsList returns null.
			for (CVSXMLNode n : env.getChildrenNodes()) {
				// an empty "host" address means no server
				if (n.getName().equals("host")) {
					hostURL = n.getAttribute("address");
					if (hostURL.length() == 0) hostURL = null;
				}
				if (n.getName().equals("addins")) {
					int size = n.getChildrenNodes().size();
					addins = new Vector<String>( size );
					// Only children carrying an id attribute are listed; the vector is pre-sized
					// to the total child count.
					for (CVSXMLNode addin : n.getChildrenNodes()) {
						if (addin.getAttribute("id") != null)
							addins.add( addin.getAttribute("id") );
					}
				}
			}
		}

		public List<String> getAvailableExtensionsList() {
			return addins;
		}
		public String getServerAddress() {
			return hostURL;
		}
		public String getCacheDirPath() {
			return "./addins";
		}
		public String getLogsDirPath() {
			return "./logs";
		}
		@Override
		public String getSettingsDirPath() {
			return "./settings";
		}
		public String getVersion() {
			return "5.1.82";
		}
		/**
		 * Maps the os.name prefix to a short tag: "Windows 10" gives "win", "Mac OS X" gives
		 * "mac", and a missing or unmatched name gives "unknown".
		 */
		public String getOS() {
			String _os = System.getProperty("os.name");
			if (_os == null) return "unknown";
			if (_os.startsWith("Windows")) 
				return "win";
			if (_os.startsWith("Linux"))
				return "linux";
			if (_os.startsWith("Mac"))
				return "mac";
			return "unknown";
		}
		@Override
		public boolean isAutoUpdateEnabled() {			
			return false;
		}
		@Override
		public boolean isBackgroundDownloadEnabled() {
			return true;
		}		
	}

	private boolean available = false;
	private static DummyCVSExtensionsManager instance = null;

	private DummyCVSExtensionsManager() {
		try {
			// Set true first so that a missing host or any throw below can turn it back to false.
			this.available = true;
			this.emCallback = new EMCallback();
			this.env = new MyEnvironment();

			if (this.env.getServerAddress() == null) {
				this.available = false;
				// Logs a made-up exception describing the missing host and returns before em is
				// created; the availability guards keep later calls from touching the null em.
				LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,"", new java.lang.NullPointerException("environment.hostURL is null"));
				return;
			}
			this.em = new ExtensionsManager();
			this.em.setEnvironment(this.env);
			this.em.setListener(this.emCallback);                                 
		}
		catch (Throwable ex) {
			this.available = false;
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,"", ex);
		}
	}


	/**
	 * Creates the instance on first call; later calls return the same object.
	 */
	public static DummyCVSExtensionsManager get() {
		if (instance == null) {
			instance = new DummyCVSExtensionsManager();
		}
		return instance;
	}

	public boolean isAvailable() {
		return this.available;
	}

	public void initAtStartup(ExtensionsManager.ITaskObserver gui) {
		if (!this.isAvailable())
			return;
		this.em.initAtStartup(gui);
	}

	public void initAtLogin() {
		if (!this.isAvailable())
			return;
		this.em.initAtLogin();
	}

	public void showDialog(Component parent, Boolean modal) {
		if (!this.isAvailable())
			return;
		this.em.showDialog(parent, modal);
	}

	public void install(String id, ExtensionsManager.ITaskObserver observer) {	
		if (!this.isAvailable())
			return;
		// Both an id and an observer are required; otherwise the install request is dropped
		// silently.
		if (id == null || observer == null)
			return;
		this.em.install(id,observer);		
	}

	public void setListener(IListener listener) {
		if (!this.isAvailable())
			return;
		this.my_listener = listener;
	}

	/**
	 * Clears the single registered listener.
	 */
	public void removeListener(IListener listener) {		
		if (!this.isAvailable())
			return;
		this.my_listener = null;
	}
}
