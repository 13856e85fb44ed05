/*
 * Represents one add-in or add-in group as a tree node that restyles itself from ExtensionsAPI
 * state. Each constructor registers the node as an API listener and styles it at once. After that,
 * addInUpdated restyles the node and refreshes the model whenever the API reports a change to an
 * equal add-in. Group nodes recurse, building one child node for each member add-in.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInsGroup;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.Resources.AddInRes;

import java.awt.Color;
import java.awt.Font;

class AddInItem extends GroupItem implements ExtensionsAPI.IListener
{

  protected AddIn     addin;
  public static final Font    normalFont  = new Font("Arial", Font.PLAIN, 12);
  public static final  Font   boldFont    = new Font("Arial", Font.BOLD, 12);
  /**
   * Text for the Version column, rebuilt on each updateFromManager call; it may carry a status
   * prefix rather than a bare version.
   */
  private String              version;

  public AddInItem(AddInsGroup addin)
  {
    this.setValue(addin);
    this.addin = addin;

    // Children are attached before updateFromManager runs, because hasChildren decides whether the
    // archive-icon branch is used.
    for (int i = 0; i < addin.getAddInsNo(); i++)
      this.attach(new AddInItem(addin.getAddInAt(i)));
    ExtensionsAPI.get().addListener(this);
    
    updateFromManager();
  }

  public AddInItem(AddIn addin)
  {
    this.setValue(addin);
    this.addin = addin;
    ExtensionsAPI.get().addListener(this);
    updateFromManager();
  }

  public String getVersion()
  {
    return version;
  }

  public AddIn getAddIn()
  {
    return addin;
  }

  public String toString()
  {
    return addin.getName();
  }
  
  /**
   * Update icon, font and version information on the basis
   * of current state in ExtensionsAPI();
   */
  public void updateFromManager() {
    if (addin == null) {
      return ;
    }
    
    // For group nodes, not installed gives plain black text with the available version. An
    // available update gives bold red text, e.g. "Installed:1.0  Available: 1.2". Otherwise an
    // installed group gives bold black text.
    if (hasChildren())
    {
      this.setIcon(AddInRes.getIcon(AddInRes.ARCHIVE_ICON));

      if (!ExtensionsAPI.get().isInstalled(addin))
      {
        this.setFont(normalFont);
        this.version = addin.getVersion();
        this.setForeground(Color.BLACK);
      } else if (ExtensionsAPI.get().updateExist(addin))
      {
        this.setFont(boldFont);
        this.setForeground(Color.RED);
        this.version = "Installed:"
              + ExtensionsAPI.get().getInstalledAddIn(addin).getVersion() + "  Available: "
              + addin.getVersion();
      } else if (ExtensionsAPI.get().isInstalled(addin))
      {
        this.setFont(boldFont);
        this.setForeground(Color.BLACK);
        this.version = addin.getVersion();
      }

      return ;
    }

    // The leaf icon follows the package type; OXT and any other type fall to the default icon.
    switch (addin.getType())
    {
    case COM:
      this.setIcon(AddInRes.getIcon(AddInRes.DLL_ICON));
      break;
    case INNO:
      this.setIcon(AddInRes.getIcon(AddInRes.INNO_ICON));
      break;
    case ZIP:
      this.setIcon(AddInRes.getIcon(AddInRes.ZIP_ICON));
      break;
    default:
      this.setIcon(AddInRes.getIcon(AddInRes.OPEN_OFFICE_ICON));
      break;
    }

    this.version = addin.getVersion();

    // Installed styling applies only when this entry's version equals the installed one, so any
    // other version of an installed add-in is shown in plain black.
    if (addin.equalsVersion(ExtensionsAPI.get().getInstalledAddIn(addin)))
    {
      if (!ExtensionsAPI.get().isInstalled(addin))
      {
        this.setFont(normalFont);
        this.setForeground(Color.BLACK);
      } else if (ExtensionsAPI.get().updateExist(addin))
      {
        this.setFont(boldFont);
        this.setForeground(Color.RED);
      } else if (ExtensionsAPI.get().isInstalled(addin))
      {
        this.setFont(boldFont);
        this.setForeground(Color.BLACK);
      }
    }
    else
    {
      this.setFont(normalFont);
      this.setForeground(Color.BLACK);

    }
    
    
    
    // Pending state overrides the styling above. The uninstall check runs second, so if both flags
    // are set the label reads "Pending Uninstallation: " plus the version.
    if (addin.equalsVersion(ExtensionsAPI.get().getPendingToInstallAddIn(addin)) ||
        addin.equalsVersion(ExtensionsAPI.get().getPendingToUninstallAddIn(addin)) ) {
      if (ExtensionsAPI.get().isPendingToInstall(addin))
      {
        this.setFont(boldFont);
        this.version = "Pending Installation: " + addin.getVersion();
        this.setForeground(Color.BLACK);
      }
      
      if (ExtensionsAPI.get().isPendingToUninstall(addin))
      {
        this.setFont(boldFont);
        this.version = "Pending Uninstallation: " + addin.getVersion();
        this.setForeground(Color.BLACK);
      }
    }
   

  }
  
  public void addInUpdated(AddIn addin) {
    if ((addin != null) && addin.equals(this.addin)) {
      updateFromManager();
      updateModel();
    } 
  }

  @Override
  public void onSettingsLoaded()
  {
  }

}
