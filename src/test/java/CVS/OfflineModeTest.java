package CVS;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.ExtensionsAPI;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfflineModeTest
{
  @Test
  public void withTheServerDownOnlyTheCachedServerFileListsAddIns() throws Exception
  {
    // Binding port 0 and closing the socket again gives a port nothing listens on, so every
    // connection is refused.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    TestSupport.prepare("http://localhost:" + closedPort, null);
    TestSupport.Recorder observer = new TestSupport.Recorder();

    DummyCVSExtensionsManager.get().install("mdp_cqg", observer);

    TestSupport.waitFor("the end of the task", () -> observer.stopped);
    assertTrue(observer.messages.toString(), observer.messages.contains("failed 0: Server unavailable or addins.xml file not found on server."));
    assertFalse(ExtensionsAPI.get().isOfflineMode());
    assertTrue(ExtensionsAPI.get().getAddInVector().isEmpty());

    TestSupport.write(new File("settings/addins_server.xml"), TestSupport.read(new File(TestSupport.STUBS, "addins.xml")));
    ExtensionsAPI.get().loadSettings(false);

    assertTrue(ExtensionsAPI.get().isOfflineMode());
    // Offline mode from the cache still reports a server connection as established.
    assertTrue(ExtensionsAPI.get().wasServerConnectionEstablished());
    StringBuilder ids = new StringBuilder();
    for (AddIn addin : ExtensionsAPI.get().getAddInVector())
      ids.append(addin.getId()).append(' ');
    // The ids are appended in the list's order, each followed by a space, hence the trailing one.
    assertEquals("mdp_cqg reports tradetools ", ids.toString());
  }
}
