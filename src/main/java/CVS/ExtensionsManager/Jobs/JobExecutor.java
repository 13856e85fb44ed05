package CVS.ExtensionsManager.Jobs;

import CVS.ExtensionsManager.LoggingUtility;

import java.awt.Component;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Runs the queued jobs in order on a fresh thread for each executeJobs call. The list is not
 * emptied after a run, so a second call runs the same jobs again.
 */
public class JobExecutor
	implements Runnable
{
	private  IJobExecutorGUI	gui;
	
	private Vector<IJob>		jobs;
	private Object				mutex = new Object();
	private boolean				jobInProgress = false;
	private int					progress = 0;
	private int					totalSize = 0;
	private	List<IJobExecutorListener>	listeners;
	
	/**
	 * Job Executor Constructor
	 * @param parent not used
	 * @param msg not used
	 * @param pg if not null, each job is passed to this GUI before it is executed
	 */
	public JobExecutor(Component parent, String msg, IJobExecutorGUI pg)
	{
		jobs = new Vector<IJob>();
		gui = pg;
	}
	
	public void addListener(IJobExecutorListener l)
	{
		if(listeners==null)	listeners = new Vector<IJobExecutorListener>();
		if(l!=null)	listeners.add(l);
	}
	
	public void removeListener(IJobExecutorListener l)
	{
		if(listeners==null || l==null)	return;
		listeners.remove(l);
	}
	
	public interface IJobExecutorListener
	{
		public void	taskStarted();
		public void	taskStopped();
		public void	taskProgress(int progress);
		public void	setTaskLength(int length);
	}
	
	private void notifyExecutionStarted()
	{
		if(listeners==null)	return;
		for(IJobExecutorListener l : listeners)
			l.taskStarted();
	}
	
	private void notifyExecutionEnded()
	{
		if(listeners==null)	return;
		for(IJobExecutorListener l : listeners)
			l.taskStopped();
	}

	public int getJobNos()
	{
		return jobs.size();
	}
	
	public void addJob(IJob job)
	{
		synchronized (mutex) {
			jobs.add(job);
		}
	}
	
	public void removeJob(IJob job)
	{
		synchronized (mutex) {
			jobs.remove(job);
		}
	}
	
	public void clear()
	{
		synchronized (mutex) {
			jobs.removeAllElements();
		}
	}
	
	public boolean jobInProgress()	{ return jobInProgress; }
	
	public	void	resetProgress()
	{
			progress = 0;
	}
	
	public void addProgress(int p)
	{
			progress += p;
			// A step of zero or less, or one at least the whole length, replaces the running total
			// instead of adding to it. With totalSize 100 and progress 40, addProgress(100) gives
			// 100, not 140.
			if(p<=0 || p>=totalSize)	progress=p;
			if(listeners!=null)		for(IJobExecutorListener l : listeners) l.taskProgress(progress);
	}
	
	private void setTotalSize(int size)
	{
			totalSize = size;
			if(listeners!=null)		for(IJobExecutorListener l : listeners) l.setTaskLength(totalSize);
	}
	
	public void executeJobs()
	{
		synchronized (mutex) {
			Thread thread = new Thread(this);
			thread.setName("JobExecutor Thread");
			thread.start();
		}
	}
	
	public void run()
	{
		// This check runs before the mutex is taken. With no jobs, listeners get neither
		// taskStarted nor taskStopped.
		if(jobs==null || jobs.size()==0) {
			LoggingUtility.getInstance().LOGGER.log(Level.INFO, "JobExecutor - no jobs to execute.");
			return;
		}

		synchronized (mutex) {			// this must be before progress calculation!!!
			jobInProgress = true;
			notifyExecutionStarted();
			try {
				LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Start JobExecutor vvv -----------------------------");
				LoggingUtility.getInstance().logInstalledAddIns();

				resetProgress();
				int total = 0;
				// The total is summed once, up front, so jobs that a running job adds later are
				// not counted. A job reporting -1 (length unknown) adds nothing.
				for(IJob j : jobs)	total += Math.max(0, j.getJobLength());
				setTotalSize(total);

				// a failing job stops the execution of the remaining jobs
				try {
					// The index loop re-reads the size on each pass, so jobs added by doJob run
					// later in the same pass (the mutex is reentrant on this thread). A for-each
					// over the Vector would throw ConcurrentModificationException.
					for(int i=0; i<jobs.size(); i++) {
	    				IJob					job = jobs.get(i);					
						if(gui!=null) gui.setJob(job);								// make sure initialized before job attach

						job.doJob(this);
					}
				} catch (Throwable e) {
					LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", e);
				}

				LoggingUtility.getInstance().logInstalledAddIns();
				LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Stop JobExecutor ^^^ -----------------------------");
			}
			catch (Throwable t) {
				LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", t);
			}
		
			// Reached even when a job throws, since both blocks catch Throwable, so every
			// taskStarted is paired with a taskStopped.
			jobInProgress = false;
			notifyExecutionEnded();
		}
	}
	
	/**
	 * Takes no mutex, so it can reach the jobs while run still holds it.
	 */
	public void cancelJobs()
	{
		for(int i=0; i<jobs.size(); i++) {
			IJob ij = jobs.get(i);
			ij.cancel();
		}
	}
}
