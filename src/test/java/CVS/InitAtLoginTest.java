package CVS;

import CVS.ExtensionsManager.ExtensionsAPI;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InitAtLoginTest
{
  @Test
  public void initAtLoginRunsThePendingLoginInstall() throws Exception
  {
    HttpServer server = TestSupport.serve();
    TestSupport.prepare(TestSupport.host(server), TestSupport.addinsXml("pending_install", "reports", "1.2.0", TestSupport.host(server)));

    DummyCVSExtensionsManager.get().initAtLogin();

    // The install finishes after initAtLogin returns, so the test polls for it before checking
    // files.
    TestSupport.waitFor("the install", () -> ExtensionsAPI.get().isInstalled("reports"));
    assertEquals("reports 1.2.0\n", TestSupport.read(new File(TestSupport.home, ".local/share/Reports/reports.txt")));
    assertTrue(ExtensionsAPI.get().getPendingToInstallAddInsList().isEmpty());
    server.stop(0);
  }
}
