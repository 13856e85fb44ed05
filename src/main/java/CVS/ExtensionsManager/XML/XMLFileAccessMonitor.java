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
	void lockFile (String filePath)
	{
		synchronized (this)
		{
			// Polls every 10 ms until the path is free. On interrupt, it prints and keeps waiting.
			while (locks.contains (filePath))
			{
				try
				{
					Thread.sleep (10);
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace ();
				}
			}
			synchronized (this.locks)
			{
				this.locks.add (filePath); 
			}
		}
	}
	/**
	 * Releases a path claimed by lockFile.
	 */
	void unlockFile (String filePath)
	{
		synchronized (this.locks)
		{
			this.locks.remove (filePath);
		}
	}
	
	private XMLFileAccessMonitor ()
	{
	}
}
