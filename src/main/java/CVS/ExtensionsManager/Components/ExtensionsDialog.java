/*
 * A modal or modeless dialog that lists the add-ins ExtensionsAPI knows in a tree table, shows the
 * selected add-in's description and runs install and uninstall jobs. Selecting a row fills the
 * description through a selection listener. The buttons all go to actionPerformed, which turns
 * Install and Uninstall on an add-in row into a PendingMarkerJob run by a fresh JobExecutor that
 * reports to the shared progress panel. The dialog registers with ExtensionsAPI when built and
 * unregisters in dispose, rebuilding the tree when settings are reloaded.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.Jobs.DefaultJobExecutorGUI;
import CVS.ExtensionsManager.Jobs.IJob;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.Jobs.PendingMarkerJob;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.JXTreeTable;

/**
 * The extensions screen: the available add-ins in a tree table, the selected one's description,
 * the progress of the running job and the Install, Uninstall, Clear Cache and Close buttons.
 */
public class ExtensionsDialog extends JDialog implements ExtensionsAPI.IListener, ActionListener
{
  private final JXTreeTable           table       = new JXTreeTable();
  private final JTextArea             description = new JTextArea(5, 50);
  private final DefaultJobExecutorGUI jobGUI      = new DefaultJobExecutorGUI();

  public ExtensionsDialog(Component parent, GraphicsConfiguration gc, Boolean modal)
  {
    // modal is unboxed here, so a null Boolean throws a NullPointerException.
    super(JOptionPane.getFrameForComponent(parent), "Extensions", modal, gc);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // With the root hidden, row 0 is the "Available Extensions" group, which loadModel then
    // expands.
    table.setRootVisible(false);
    table.setTreeCellRenderer(new ItemRenderer());
    // Any selection change, including a cleared one, rewrites the description; the caret goes back
    // to 0 so a long text shows from its start.
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e)
      {
        AddIn addin = getSelectedAddIn();
        description.setText(addin != null ? addin.getDescription() : "");
        description.setCaretPosition(0);
      }
    });
    loadModel();

    description.setEditable(false);
    description.setLineWrap(true);
    description.setWrapStyleWord(true);

    JPanel buttons = new JPanel();
    // Each label is also the button's action command, which actionPerformed matches literally, so
    // renaming a label breaks its button.
    for (String name : new String[] { "Install", "Uninstall", "Clear Cache", "Close" })
    {
      JButton button = new JButton(name);
      button.addActionListener(this);
      buttons.add(button);
    }
    JPanel south = new JPanel(new BorderLayout());
    south.add(new JScrollPane(description), BorderLayout.NORTH);
    south.add(jobGUI, BorderLayout.CENTER);
    south.add(buttons, BorderLayout.SOUTH);

    getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    pack();

    // Registered last, once every component exists; dispose is the matching removal.
    ExtensionsAPI.get().addListener(this);
  }

  /**
   * Builds the tree from the add-ins ExtensionsAPI holds now, with "Available Extensions" open.
   */
  private void loadModel()
  {
    AddInsModel model = new AddInsModel();
    ((TreeItem) model.getRoot()).view = table;
    table.setTreeTableModel(model);
    table.expandRow(0);
  }

  private AddIn getSelectedAddIn()
  {
    // -1 when nothing is selected.
    int row = table.getSelectedRow();
    if (row < 0)
      return null;
    Object node = table.getPathForRow(row).getLastPathComponent();
    // Group rows and the top group give null, so Install and Uninstall do nothing on them.
    return node instanceof AddInItem ? ((AddInItem) node).getAddIn() : null;
  }

  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();
    // Close and Clear Cache are handled before the selection check because they need no add-in.
    if ("Close".equals(command))
    {
      dispose();
      return;
    }
    if ("Clear Cache".equals(command))
    {
      CacheUtility.clearCache(this);
      return;
    }
    AddIn addin = getSelectedAddIn();
    if (addin == null)
      return;
    if ("Install".equals(command))
      execute(new PendingMarkerJob(addin, true));
    else if ("Uninstall".equals(command))
      execute(new PendingMarkerJob(ExtensionsAPI.get().getInstalledAddIn(addin), false));
  }

  /**
   * Runs the job in its own thread, reporting to the panel along the bottom.
   */
  private void execute(IJob job)
  {
    // A new executor for each click; jobGUI both shows its progress and listens to it.
    JobExecutor executor = new JobExecutor(this, "", jobGUI);
    executor.addListener(jobGUI);
    executor.addJob(job);
    executor.executeJobs();
  }

  @Override
  public void dispose()
  {
    // Both Close and the window's close box reach this, so the listener is always dropped before
    // the window goes.
    ExtensionsAPI.get().removeListener(this);
    super.dispose();
  }

  public void addInUpdated(AddIn addin)
  {
  }

  /**
   * Called while ExtensionsAPI delivers to its listeners, so the new items, which add listeners
   * of their own, are built later on the event thread.
   */
  public void onSettingsLoaded()
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        loadModel();
      }
    });
  }

  /**
   * Shows each item with the icon, font and colours that the item sets for itself.
   */
  private static class ItemRenderer extends DefaultTreeCellRenderer
  {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus)
    {
      // The default rendering runs first and sets text and selection colours; the item's own
      // settings then override it.
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      if (value instanceof TreeItem)
      {
        TreeItem item = (TreeItem) value;
        if (item.getIcon() != null)
          setIcon(item.getIcon());
        if (item.getFont() != null)
          setFont(item.getFont());
        // The item's colour is skipped on selected rows, so the selection's text colour stays.
        if (item.getForeground() != null && !selected)
          setForeground(item.getForeground());
        // Set on every call because one renderer paints all rows, so a row with no background does
        // not keep the previous row's colour.
        setBackgroundNonSelectionColor(item.getBackground());
      }
      return this;
    }
  }
}
