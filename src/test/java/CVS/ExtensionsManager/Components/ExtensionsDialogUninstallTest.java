package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.TestSupport;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExtensionsDialogUninstallTest
{
  @Test
  public void aNormalAddInIsUninstalledAtOnce() throws Exception
  {
    HttpServer server = TestSupport.serve();
    TestSupport.prepare(TestSupport.host(server), TestSupport.addinsXml("installed", "tradetools", "1.1.0", TestSupport.host(server)));
    ExtensionsDialog dialog = TestSupport.openDialog();
    assertTrue(ExtensionsAPI.get().isInstalled("tradetools"));

    TestSupport.click(dialog, "TradeTools", "Uninstall");

    TestSupport.waitFor("the uninstall", () -> !ExtensionsAPI.get().isInstalled("tradetools"));
    assertTrue(ExtensionsAPI.get().getPendingToUninstallAddInsList().isEmpty());
    assertFalse(TestSupport.read(TestSupport.QST_ADDINS).contains("tradetools"));
    server.stop(0);
  }
}
