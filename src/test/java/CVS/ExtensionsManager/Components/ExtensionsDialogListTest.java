/*
 * Opens the dialog with TradeTools 1.0.0 installed and checks the rows, the description shown for
 * the selected row, and icon lookup by name.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.Resources.AddInRes;
import CVS.TestSupport;

import com.sun.net.httpserver.HttpServer;

import javax.swing.JTextArea;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ExtensionsDialogListTest
{
  @Test
  public void listsTheOfferedAddInsForThisVersionGroupedNewestFirst() throws Exception
  {
    HttpServer server = TestSupport.serve();
    TestSupport.prepare(TestSupport.host(server), TestSupport.addinsXml("installed", "tradetools", "1.0.0", TestSupport.host(server)));
    ExtensionsDialog dialog = TestSupport.openDialog();
    JXTreeTable table = TestSupport.find(dialog, JXTreeTable.class, null);

    String rows = TestSupport.edt(() -> {
      table.expandRow(TestSupport.row(dialog, "TradeTools"));
      // After the expansion, row 1 is CQG Market Data; row 0 is the top group.
      table.setRowSelectionInterval(1, 1);
      StringBuilder sb = new StringBuilder();
      for (int row = 0; row < table.getRowCount(); row++)
        sb.append(table.getValueAt(row, 0)).append(" | ").append(table.getValueAt(row, 1)).append('\n');
      return sb.toString();
    });
    assertEquals("Available Extensions | \n"
                 + "CQG Market Data | 2.0.0\n"
                 + "Reports | 1.2.0\n"
                 + "TradeTools | Installed:1.0.0  Available: 1.1.0\n"
                 + "TradeTools | 1.1.0\n"
                 + "TradeTools | 1.0.0\n", rows);
    assertEquals("Market data from CQG, loaded when the application starts.",
                 TestSupport.edt(() -> TestSupport.find(dialog, JTextArea.class, null).getText()));
    assertNotNull(AddInRes.getIcon(AddInRes.ZIP_ICON));
    // An unknown icon name gives null.
    assertNull(AddInRes.getIcon("no such icon"));
    server.stop(0);
  }
}
