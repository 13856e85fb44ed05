package CVS.ExtensionsManager.Components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;

/**
 * A node of the extensions tree table: its value and the look of its row, which the dialog's tree
 * renderer reads.
 */
public class TreeItem
{
  private Object value;
  private Icon   icon;
  private Font   font;
  private Color  foreground;
  private Color  background;

  /** Set by GroupItem.attach; null for the root. */
  GroupItem      parent;

  /** Set on the root by the dialog: the tree table that shows this tree. */
  Component      view;

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  public Icon getIcon()
  {
    return icon;
  }

  public void setIcon(Icon icon)
  {
    this.icon = icon;
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  public Color getForeground()
  {
    return foreground;
  }

  public void setForeground(Color foreground)
  {
    this.foreground = foreground;
  }

  public Color getBackground()
  {
    return background;
  }

  public void setBackground(Color background)
  {
    this.background = background;
  }

  public boolean hasChildren()
  {
    return false;
  }

  /**
   * Repaints the tree table that shows this item, if any. Safe from any thread.
   */
  public void updateModel()
  {
    TreeItem root = this;
    while (root.parent != null)
      root = root.parent;
    if (root.view != null)
      root.view.repaint();
  }
}
