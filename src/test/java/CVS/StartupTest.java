/*
 * Runs the application's main with mdp_cqg 2.0.0 pending install. It checks that by the time the
 * window shows, the add-in is installed and the pending list is empty. It also checks that the
 * server list is cached and that the pending addins.xml is copied unchanged to
 * logs/EM_start_addins.xml.
 */
package CVS;

import CVS.ExtensionsManager.ExtensionsAPI;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest
{
  @Test
  public void startRunsThePendingStartupInstallThenShowsTheWindow() throws Exception
  {
    HttpServer server = TestSupport.serve();
    String pending = TestSupport.addinsXml("pending_install", "mdp_cqg", "2.0.0", TestSupport.host(server));
    TestSupport.prepare(TestSupport.host(server), pending);

    DummyApplication.main(new String[0]);

    // Only the window is waited for, so the checks below hold only if the install is finished
    // before the window appears.
    TestSupport.waitFor("the window", () -> TestSupport.window(DummyApplication.class) != null);
    assertEquals("mdp_cqg 2.0.0\n", TestSupport.read(new File(TestSupport.home, ".local/share/mdp_cqg/mdp_cqg.txt")));
    assertTrue(ExtensionsAPI.get().isInstalled("mdp_cqg"));
    assertTrue(ExtensionsAPI.get().getPendingToInstallAddInsList().isEmpty());
    // legacy_bridge is not the pending add-in, so finding it shows the whole server list was
    // cached.
    assertTrue(TestSupport.read(new File("settings/addins_server.xml")).contains("legacy_bridge"));
    assertEquals(pending, TestSupport.read(new File("logs/EM_start_addins.xml")));
    server.stop(0);
  }
}
