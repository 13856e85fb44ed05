package CVS;

import CVS.ExtensionsManager.ExtensionsAPI;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WizardInstallTest
{
  /**
   * Started once before the tests and stopped once after them.
   */
  private static HttpServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    server = TestSupport.serve();
    TestSupport.prepare(TestSupport.host(server), null);
  }

  @AfterClass
  public static void stop()
  {
    server.stop(0);
  }

  @Test
  public void installFromWizardInstallsTheAddInById() throws Exception
  {
    // The window is built on the event thread, and edt waits until the construction has finished.
    DummyApplication window = TestSupport.edt(() -> new DummyApplication());

    SwingUtilities.invokeLater(() -> TestSupport.find(window, JButton.class, "Install from Wizard").doClick());

    // prepare deleted this file, so a match can come only from this run's install, which finishes
    // off the test thread.
    TestSupport.waitFor("the saved install", () -> TestSupport.read(TestSupport.QST_ADDINS).contains("id=\"mdp_cqg\""));
    assertTrue(ExtensionsAPI.get().isInstalled("mdp_cqg"));
    assertEquals("mdp_cqg 2.0.0\n", TestSupport.read(new File(TestSupport.home, ".local/share/mdp_cqg/mdp_cqg.txt")));
  }

  @Test
  public void anUnknownIdIsReportedAsNotFound() throws Exception
  {
    TestSupport.Recorder observer = new TestSupport.Recorder();

    DummyCVSExtensionsManager.get().install("no_such_addin", observer);

    TestSupport.waitFor("the end of the task", () -> observer.stopped);
    // The recorded messages are the assertion's text, so a failure shows what the job actually
    // reported.
    assertTrue(observer.messages.toString(), observer.messages.contains("failed 2: Addin could not be found."));
  }
}
