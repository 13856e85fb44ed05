/*
 * Exposes the library's version and build date through static getters backed by a lazily created
 * singleton.
 */
package CVS;

public class Version {
	private static volatile Version instance;
	private String version = "1.1.0";
	private String date = "2017-06-16";

	private Version() {}

	private static Version getInstance() {
		if (instance == null) {
			synchronized (Version.class) {
				// The second null check inside the lock, together with the volatile field, lets
				// only one thread create the instance.
				if (instance == null) {
					instance = new Version();
				}
			}
		}
		return instance;
	}

	/**
	 * The next getter call creates a fresh instance.
	 */
	public static void release() {
		instance = null;
	}

	public static String getVersion() {
		return getInstance().version;
	}

	public static String getDate() {
		return getInstance().date;
	}
}
