/*
 * Checks that the scheduled background task downloads a newer version of an installed add-in into
 * the cache without installing it. TradeTools 1.0.0 is installed, and the served listing offers
 * 1.1.0.
 */
package CVS.ExtensionsManager;

import CVS.DummyCVSExtensionsManager;
import CVS.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class BackgroundDownloadTest
{
  @Test
  public void theNewerVersionOfAnInstalledAddInIsDownloadedIntoTheCache() throws Exception
  {
    HttpServer server = TestSupport.serve();
    TestSupport.prepare(TestSupport.host(server), TestSupport.addinsXml("installed", "tradetools", "1.0.0", TestSupport.host(server)));
    DummyCVSExtensionsManager.get();

    DownloadManager.getInstance().scheduleBackgroundTask(new Date(), 60000);

    // The background job named BG_TradeTools logs to EM_ plus that name, so its log line marks the
    // end of the job.
    File log = new File("logs/EM_BG_TradeTools.log");
    TestSupport.waitFor("the download", () -> TestSupport.read(log).contains("Job finished for addin: TradeTools 1.1.0"));
    assertTrue(new File("addins/TradeTools_1.1.0/tradetools-1.1.0.zip").exists());
    // The installed version stays 1.0.0: the download alone does not change the installed add-in.
    assertTrue(ExtensionsAPI.get().getInstalledAddIn(ExtensionsAPI.get().getAddInById("tradetools")).getVersion().equals("1.0.0"));
    server.stop(0);
  }
}
