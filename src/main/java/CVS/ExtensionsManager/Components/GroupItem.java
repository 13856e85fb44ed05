package CVS.ExtensionsManager.Components;

import java.util.Vector;

/**
 * A tree item with children, in the order they were attached.
 */
public class GroupItem extends TreeItem
{
  private Vector<TreeItem> children = new Vector<TreeItem>();

  public void attach(TreeItem item)
  {
    item.parent = this;
    children.add(item);
  }

  public TreeItem getChild(int index)
  {
    return children.get(index);
  }

  public int getChildNo()
  {
    return children.size();
  }

  @Override
  public boolean hasChildren()
  {
    return !children.isEmpty();
  }
}
