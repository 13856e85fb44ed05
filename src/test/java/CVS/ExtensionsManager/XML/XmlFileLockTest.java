/*
 * Checks that XMLFileAccessMonitor locks per file path. While the test thread holds the lock on
 * busy.xml, a loader of that file blocks, a save to another file still goes through, and unlocking
 * lets the loader finish with the file's root node. A second loader, blocked the same way, is
 * interrupted and must return null with its interrupt flag still set. The monitor is a shared
 * singleton, so each lockFile here is paired with an unlockFile.
 */
package CVS.ExtensionsManager.XML;

import CVS.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class XmlFileLockTest
{
  /**
   * Returns once the thread is parked or waiting. A thread stuck entering a synchronized block
   * would be BLOCKED, which does not count, so waitFor would fail after its polls.
   */
  private static void waitingForTheLock(Thread thread) throws InterruptedException
  {
    TestSupport.waitFor("the thread waiting for the file",
                        () -> thread.getState() == Thread.State.WAITING || thread.getState() == Thread.State.TIMED_WAITING);
  }

  @Test(timeout = 30000)
  public void aThreadWaitingForABusyFileHoldsUpNoOtherFileAndCanBeInterrupted() throws Exception
  {
    File dir = Files.createTempDirectory("extmgr-lock").toFile();
    String busy = new File(dir, "busy.xml").getPath();
    Files.write(new File(busy).toPath(), "<a/>".getBytes());
    XMLFileAccessMonitor monitor = XMLFileAccessMonitor.getInstance();
    // Single-element arrays let the lambdas hand results back, since captured locals must be
    // effectively final.
    CVSXMLNode[] loaded = new CVSXMLNode[1];
    boolean[] interrupted = new boolean[1];

    monitor.lockFile(busy);
    Thread reader = new Thread(() -> loaded[0] = new CVSXMLFile(busy).loadXMLNode());
    reader.start();
    waitingForTheLock(reader);
    // This save runs on the test thread while the reader still waits on busy.xml. It can finish
    // only if the lock is held per path; otherwise it would hang until the 30-second timeout.
    assertTrue(new CVSXMLFile(new File(dir, "free.xml").getPath()).saveXMLNode(new CVSXMLNode("b")));
    monitor.unlockFile(busy);
    reader.join(5000);
    assertEquals("a", loaded[0].getName());

    monitor.lockFile(busy);
    Thread cancelled = new Thread(() -> {
      // Overwrites the node left over from the first phase, so the null check below sees only this
      // load's result.
      loaded[0] = new CVSXMLFile(busy).loadXMLNode();
      // Read after the load returns, so the assertion below needs loadXMLNode to leave the
      // interrupt flag set rather than clear it.
      interrupted[0] = Thread.currentThread().isInterrupted();
    });
    cancelled.start();
    waitingForTheLock(cancelled);
    cancelled.interrupt();
    cancelled.join(5000);
    assertFalse(cancelled.isAlive());
    assertNull(loaded[0]);
    assertTrue(interrupted[0]);
    // Releases the singleton's lock so later users of busy.xml are not held up.
    monitor.unlockFile(busy);
  }
}
