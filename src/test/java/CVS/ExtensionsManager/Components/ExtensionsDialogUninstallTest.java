/*
 * Uninstalls TradeTools 1.1.0 through the dialog and expects it removed both in memory and from
 * the saved settings, without being left pending.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.TestSupport;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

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

    // Both the in-memory state and the saved file are polled, because the job runs on its own
    // thread.
    TestSupport.waitFor("the saved uninstall", () -> !ExtensionsAPI.get().isInstalled("tradetools")
                                                     && !TestSupport.read(TestSupport.QST_ADDINS).contains("tradetools"));
    // A NORMAL add-in is removed at once rather than queued for a restart.
    assertTrue(ExtensionsAPI.get().getPendingToUninstallAddInsList().isEmpty());
    server.stop(0);
  }
}
