/*
 * Supplies a two-column tree table, name and version, over GroupItem nodes. A fixed root holds one
 * AddInGroupItem branch filled from ExtensionsAPI. Child lookup and counts go to GroupItem, and
 * other node types are treated as leaves.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.LoggingUtility;

import java.util.logging.Level;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class AddInsModel extends AbstractTreeTableModel implements
    TreeTableModel
{

  protected static String[]   cNames = { "Extension", "Version" };
  protected static Class<?>[] cTypes = { TreeTableModel.class, String.class };
  /**
   * The initial GroupItem is replaced in the constructor, so root is the same object the
   * superclass returns from getRoot.
   */
  protected GroupItem         root   = new GroupItem();

  public AddInsModel()
  {
    super(new GroupItem());
    root = (GroupItem) getRoot();
    root.attach(new AddInGroupItem("Available Extensions"));
  }

  public int getColumnCount()
  {
    return cNames.length;
  }

  public String getColumnName(int column)
  {
    return cNames[column];
  }

  public Class<?> getColumnClass(int column)
  {
    return cTypes[column];
  }

  public Object getValueAt(TreeItem node, int column)
  {
    try
    {
      Object value = node.getValue();
      String s;
      // Nodes holding an AddIn, groups included, must be AddInItem instances, since column 1 reads
      // the version text built by AddInItem.
      if (value instanceof AddIn)
        switch (column)
        {
        case 0:
          return ((AddIn) value).getName();
        case 1:
          return ((AddInItem) node).getVersion();
        default:
          return null;
        }
      else
        switch (column)
        {
        // Other nodes, such as the branch label, show their toString in column 0 and an empty
        // version.
        case 0:
          s = node.toString();
          break;
        case 1:
          return "";
        default:
          return null;
        }
      return s;
    }
    catch (SecurityException se)
    {
      LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Column:" + column, se);
      return null;
    }
  }

  public Object getValueAt(Object node, int column)
  {
    return getValueAt((TreeItem) node, column);
  }

  @Override
  public Object getChild(Object parent, int index)
  {
    if (parent instanceof GroupItem)
      return ((GroupItem) parent).getChild(index);
    else
      return null;
  }

  @Override
  public int getChildCount(Object parent)
  {
    if (parent instanceof GroupItem)
      return ((GroupItem) parent).getChildNo();
    else
      return 0;
  }

  @Override
  public int getIndexOfChild(Object parent, Object child)
  {
    // Children are matched by identity, not equals. The result is -1 when the child is absent or
    // the parent is not a GroupItem, because such a parent's child count is 0.
    for (int i = 0; i < getChildCount(parent); i++)
      if (getChild(parent, i) == child)
        return i;
    return -1;
  }

}
