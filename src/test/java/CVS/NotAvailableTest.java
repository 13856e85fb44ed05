/*
 * Starts the application with an empty host address and checks that the user only gets a "not
 * available" message. The manager reports itself unavailable, no main window shows, no server list
 * is cached, and the event log records the null host URL.
 */
package CVS;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NotAvailableTest
{
  @Test
  public void anEmptyHostAddressOnlyTellsTheUser() throws Exception
  {
    TestSupport.prepare("", null);
    // Removes the log of earlier runs so the contains check below sees only this start's entries.
    new File("EM_event.log").delete();

    // main runs on its own thread so the test thread stays free to find and close the dialog.
    new Thread(() -> DummyApplication.main(new String[0])).start();

    TestSupport.waitFor("the message", () -> TestSupport.window(JDialog.class) != null);
    JDialog message = TestSupport.window(JDialog.class);
    assertEquals("CVSExtensionsManager is not available", TestSupport.find(message, JOptionPane.class, null).getMessage());
    message.dispose();
    assertFalse(DummyCVSExtensionsManager.get().isAvailable());
    assertNull(TestSupport.window(DummyApplication.class));
    assertFalse(new File("settings/addins_server.xml").exists());
    assertTrue(TestSupport.read(new File("EM_event.log")).contains("environment.hostURL is null"));
  }
}
