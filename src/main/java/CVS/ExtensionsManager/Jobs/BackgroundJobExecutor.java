/*
 * Runs the inherited job execution on a new worker thread instead of the caller's, naming that
 * thread "BG" or "BG_" plus the given name.
 */
package CVS.ExtensionsManager.Jobs;

import java.awt.Component;

public class BackgroundJobExecutor extends JobExecutor{

	private String threadName = "BG";
	private Object mutex = new Object();
	
	
	public BackgroundJobExecutor(Component parent, String msg, IJobExecutorGUI gui, String name) {
		super(parent, msg, gui);
		if(name != null){
			threadName = threadName + "_" + name;
		}
	}
	
	
	@Override
	public void executeJobs() {
		synchronized (mutex) {
			// Thread.run, reached through super.run(), runs this executor as the thread's target
			// after the name is recorded.
			Thread thread = new Thread(this){
				public void run() {
					BackgroundJobName.setName(threadName);
					super.run();
				}
			};
			thread.setName(threadName + " JobExecutor Thread");
			thread.start();
		}
	}

}
