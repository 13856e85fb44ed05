/*
 * Drives installs through the extensions dialog and through a JobExecutor run directly. One dialog
 * and one server are shared by the tests in this class. A NORMAL add-in must end up installed and
 * saved. A startup add-in must only be downloaded and left pending behind a restart notice. A
 * dependency the server offers must be downloaded along with the add-in that needs it.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.Jobs.PendingMarkerJob;
import CVS.ExtensionsManager.XML.CVSXMLParser;
import CVS.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExtensionsDialogInstallTest
{
  /**
   * The label the dialog shows once a change needs the application restarted.
   */
  private static final String RESTART = "<html><b><font color='red'>Please restart the application for your changes to take effect.</font></b></html>";
  private static HttpServer server;
  private static ExtensionsDialog dialog;

  @BeforeClass
  public static void open() throws Exception
  {
    server = TestSupport.serve();
    TestSupport.prepare(TestSupport.host(server), null);
    dialog = TestSupport.openDialog();
  }

  @AfterClass
  public static void stop()
  {
    server.stop(0);
  }

  @Test
  public void aNormalAddInIsDownloadedAndInstalledAtOnce() throws Exception
  {
    TestSupport.click(dialog, "TradeTools", "Install");

    // Waits for the saved settings to list 1.1.0, the newest offered version, as installed.
    TestSupport.waitFor("the saved install", () -> TestSupport.read(TestSupport.QST_ADDINS).contains("<installed>\n<addin version=\"1.1.0\""));
    assertTrue(ExtensionsAPI.get().isInstalled("tradetools"));
    // The installed package is expected to leave a file in the test home naming its id and
    // version.
    assertEquals("tradetools 1.1.0\n", TestSupport.read(new File(TestSupport.home, ".local/share/TradeTools/tradetools.txt")));
    assertTrue(new File("addins/TradeTools_1.1.0/tradetools-1.1.0.zip").exists());
  }

  @Test
  public void aStartupAddInStaysPendingUntilTheRestart() throws Exception
  {
    TestSupport.click(dialog, "CQG Market Data", "Install");

    // The restart notice is the sign that this job has finished.
    TestSupport.waitFor("the restart text", () -> TestSupport.find(dialog, JLabel.class, RESTART) != null);
    assertTrue(new File("addins/CQG_Market_Data_2.0.0/mdp_cqg-2.0.0.zip").exists());
    assertTrue(ExtensionsAPI.get().isPendingToInstall(ExtensionsAPI.get().getAddInById("mdp_cqg")));
    // A startup add-in is downloaded but neither marked installed nor unpacked into the home
    // folder.
    assertFalse(ExtensionsAPI.get().isInstalled("mdp_cqg"));
    assertFalse(new File(TestSupport.home, ".local/share/mdp_cqg").exists());
  }

  @Test
  public void aDependencyThatTheServerOffersIsDownloadedWithTheAddIn() throws Exception
  {
    // A STARTUP add-in built from XML whose tradetools dependency carries an owner, so the server
    // provides it.
    AddIn charts = ExtensionsAPI.xmlToAddIn(new CVSXMLParser().parseNode(
        "<addin id=\"charts\" name=\"Charts\" version=\"1.0.0\" minver=\"5.0.0\" maxver=\"6.0.0\" os=\"ALL\" type=\"ZIP\" runtime=\"STARTUP\">"
        + "<dependency id=\"tradetools\" version=\"1.0.0\" owner=\"cvs\"/><file executeAfterDownloadAll=\"true\">reports-1.2.0.zip</file></addin>"),
        TestSupport.host(server) + "/");
    JobExecutor executor = new JobExecutor(null, "", new TestSupport.Recorder());
    executor.addJob(new PendingMarkerJob(charts, true));

    // run on the test thread, so the checks below need no waiting.
    executor.run();

    // The dependency is fetched at the version the dependency names, 1.0.0, not at the newest
    // offered.
    assertTrue(new File("addins/TradeTools_1.0.0/tradetools-1.0.0.zip").exists());
    assertTrue(new File("addins/Charts_1.0.0/reports-1.2.0.zip").exists());
    assertTrue(ExtensionsAPI.get().isPendingToInstall(charts));
  }
}
