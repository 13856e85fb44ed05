package CVS.ExtensionsManager.XML;

import java.util.HashSet;

/**
 * Process-wide registry of locked file paths.
 */
class XMLFileAccessMonitor
{
	private static final XMLFileAccessMonitor MONITOR = new XMLFileAccessMonitor ();
	public static XMLFileAccessMonitor getInstance ()
	{
		return MONITOR;
	}
	private HashSet<String> locks = new HashSet<String> ();
	/**
	 * Claims the path, waiting until it is free. The wait gives up the monitor, so other paths are
	 * locked and released meanwhile. An interrupt ends the wait without the path, keeps the
	 * thread's interrupt status and gives false.
	 */
	boolean lockFile (String filePath)
	{
		synchronized (this)
		{
			while (locks.contains (filePath))
			{
				try
				{
					wait ();
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread ().interrupt ();
					return false;
				}
			}
			synchronized (this.locks)
			{
				this.locks.add (filePath); 
			}
			return true;
		}
	}
	/**
	 * Releases a path claimed by lockFile and wakes the threads waiting for a path.
	 */
	void unlockFile (String filePath)
	{
		synchronized (this)
		{
			this.locks.remove (filePath);
			notifyAll ();
		}
	}
	
	private XMLFileAccessMonitor ()
	{
	}
}
