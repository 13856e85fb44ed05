/*
 * Checks that loadSettings does not hang on a server that accepts connections but never replies.
 * Once its reads time out, it must fall back to the cached server list and enter offline mode.
 */
package CVS;

import CVS.ExtensionsManager.ExtensionsAPI;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StalledServerTest
{
  @Test
  public void aServerThatConnectsButNeverAnswersGivesWayToTheCachedList() throws Exception
  {
    // the socket's backlog takes the connections, and nothing ever answers them
    try (ServerSocket stalled = new ServerSocket(0)) {
      TestSupport.prepare("http://localhost:" + stalled.getLocalPort(), null);
      TestSupport.write(new File("settings/addins_server.xml"), TestSupport.read(new File(TestSupport.STUBS, "addins.xml")));
      DummyCVSExtensionsManager.get();
      // A daemon thread, so a load that never returns cannot keep the JVM alive after the test
      // fails.
      Thread load = new Thread(() -> ExtensionsAPI.get().loadSettings(false));
      load.setDaemon(true);

      load.start();
      // Allows one read timeout per retry, plus 20 seconds of margin for everything else.
      load.join(ExtensionsAPI.RETRY_SERVER_COUNT * ExtensionsAPI.READ_TIMEOUT + 20000);

      assertFalse("loading still waits for the server", load.isAlive());
      assertTrue(ExtensionsAPI.get().isOfflineMode());
    }
  }
}
