/*
 * Clicks Clear Cache on the extensions dialog and expects a confirmation message and an empty
 * addins folder. Both a versioned add-in folder and a loose file are planted first.
 */
package CVS.ExtensionsManager.Components;

import CVS.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClearCacheTest
{
  @Test
  public void clearCacheEmptiesTheCacheFolder() throws Exception
  {
    HttpServer server = TestSupport.serve();
    TestSupport.prepare(TestSupport.host(server), null);
    ExtensionsDialog dialog = TestSupport.openDialog();
    TestSupport.write(new File("addins/TradeTools_1.0.0/tradetools-1.0.0.zip"), "zip");
    TestSupport.write(new File("addins/stray.tmp"), "tmp");

    // No row is given because Clear Cache works without a selection.
    TestSupport.click(dialog, null, "Clear Cache");

    TestSupport.waitFor("the message", () -> message() != null);
    assertEquals("Cache folder cleared successfully.", message().getMessage());
    assertEquals(0, new File("addins").list().length);
    server.stop(0);
  }

  /**
   * Scans every showing window for a JOptionPane and returns the first one found, or null while no
   * message is up.
   */
  private static JOptionPane message()
  {
    for (Window w : Window.getWindows()) {
      JOptionPane pane = w.isShowing() ? TestSupport.find(w, JOptionPane.class, null) : null;
      if (pane != null)
        return pane;
    }
    return null;
  }
}
