package CVS.ExtensionsManager.Jobs;

/**
 * The name of the background job that the current thread runs, or null on any other thread.
 * LoggingUtility picks the log file by it.
 */
public class BackgroundJobName {

	private static final ThreadLocal<String> name = new ThreadLocal<String>();

	public static void setName(String jobName) {
		name.set(jobName);
	}

	public static String getName() {
		return name.get();
	}
}
