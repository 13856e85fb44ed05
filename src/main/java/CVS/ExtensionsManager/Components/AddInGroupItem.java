/*
 * Builds a group node with one AddInItem child for each add-in in ExtensionsAPI's list, and each
 * child is backed by an add-in group.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInsGroup;
import CVS.ExtensionsManager.ExtensionsAPI;

import java.util.Vector;

class AddInGroupItem extends GroupItem
{
  public AddInGroupItem(Object obj)
  {
    this.setValue(obj);
    Vector<AddIn> addins = ExtensionsAPI.get().getAddInVector();
    
    if (addins!=null) {
    
      for (AddIn addin : addins)
      {
        if (addin instanceof AddInsGroup)
          this.attach(new AddInItem((AddInsGroup) addin));
        else
        {
          // A lone add-in is wrapped in a one-member group named after it, so every child node has
          // the same group shape.
          AddInsGroup newGroup = new AddInsGroup();
          newGroup.setName(addin.getName());
          newGroup.addAddIn(addin);
          this.attach(new AddInItem(newGroup));
        }
      }
    }
  }

  @Override
  public String toString()
  {
    return String.valueOf(getValue());
  }
}
