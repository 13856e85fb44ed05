/*
 * Flashes a tree item's background between red and yellow once per second on its own thread,
 * refreshing the item's model after each change, until the thread is interrupted.
 */
package CVS.ExtensionsManager.Components;

import CVS.ExtensionsManager.LoggingUtility;

import java.awt.Color;
import java.util.logging.Level;

class AddInColorer extends Thread
{
  TreeItem item;

  /**
   * 0 means the next tick paints red, and 1 means it paints yellow.
   */
  int counter = 0;

  AddInColorer(TreeItem item)
  {
    this.item = item;
  }

  /**
   * Alternates the background between red and yellow every second until the thread is
   * interrupted.
   */
  public void run()
  {
    while (true)
    {
      if (counter == 0)
      {
        counter = 1;
        item.setBackground(Color.RED);
      }
      else
      {
        counter = 0;
        item.setBackground(Color.YELLOW);
      }
      item.updateModel();
      try {
        sleep(1000);
      } catch (InterruptedException e) {
        LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", e);        
        return;
      }

    }
  }

}
