/*
 * Tests how ExtensionsAPI's installed, pending-install and pending-uninstall marks interact, which
 * runtime the pending changes call for, and how loading settings queues an outdated installed
 * version. The tests share the single ExtensionsAPI and its saved files, so each one removes its
 * own marks before finishing.
 */
package CVS.ExtensionsManager;

import CVS.DummyCVSExtensionsManager;
import CVS.TestSupport;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PendingMarksTest
{
  /**
   * One shared instance, so marks left by one test would show in the next.
   */
  private static final ExtensionsAPI api = ExtensionsAPI.get();

  @BeforeClass
  public static void start() throws Exception
  {
    TestSupport.prepare("http://localhost:8765", null);
    DummyCVSExtensionsManager.get();
  }

  private static AddIn addin(String id, String version, RUNTIME runtime, String maxver)
  {
    AddIn addin = new AddIn();
    addin.setId(id);
    addin.setName(id);
    addin.setVersion(version);
    addin.setRuntime(runtime);
    addin.setMaxVer(maxver);
    return addin;
  }

  @Test
  public void marksFollowTheInstalledAndPendingVersions()
  {
    AddIn v1 = addin("tools", "1.0", RUNTIME.NORMAL, "6.0"), v2 = addin("tools", "2.0", RUNTIME.NORMAL, "6.0");

    api.markAsInstalled(v1);
    // Marking the version that is already installed adds no pending install.
    api.markAsPendingToInstall(v1);
    assertTrue(api.getPendingToInstallAddInsList().isEmpty());

    api.markAsPendingToUninstall(v1);
    assertTrue(api.isPendingToUninstall(v1));
    // A pending install of the installed version cancels its pending uninstall and still adds no
    // install.
    api.markAsPendingToInstall(v1);
    assertFalse(api.isPendingToUninstall(v1));
    assertTrue(api.getPendingToInstallAddInsList().isEmpty());

    api.markAsPendingToInstall(v2);
    assertTrue(api.isPendingToInstall(v2));
    // A pending install is saved at once under pending_install.
    assertTrue(TestSupport.read(new File("settings/addins.xml")).contains("<pending_install>\n<addin version=\"2.0\""));
    // Uninstalling a version that is only pending cancels the pending install and queues nothing.
    api.markAsPendingToUninstall(v2);
    assertFalse(api.isPendingToInstall(v2));
    assertTrue(api.getPendingToUninstallAddInsList().isEmpty());

    api.markAsInstalled(v2);
    assertEquals(1, api.getInstalledAddInsList().size());
    // Installed add-ins are kept one per id: 2.0 replaced 1.0, and a lookup with v1 finds v2.
    assertSame(v2, api.getInstalledAddIn(v1));

    api.markAsPendingToUninstall(addin("gone", "1.0", RUNTIME.NORMAL, "6.0"));
    // An uninstall mark for an add-in that is not installed is dropped.
    assertTrue(api.getPendingToUninstallAddInsList().isEmpty());
    // Same as "gone" but for maxver 5.0, and this one is queued.
    api.markAsPendingToUninstall(addin("old", "1.0", RUNTIME.NORMAL, "5.0"));
    assertEquals("old", api.getPendingToUninstallAddInsList().get(0).getId());

    api.markAsUninstalled(v2);
    // A fresh AddIn with the same id and version is used to clear the mark.
    api.unmarkAsPending(addin("old", "1.0", RUNTIME.NORMAL, "5.0"));
    assertTrue(api.getInstalledAddInsList().isEmpty());
    assertTrue(api.getPendingToUninstallAddInsList().isEmpty());
  }

  @Test
  public void theStrongestPendingRuntimeWins()
  {
    AddIn normal = addin("n", "1", RUNTIME.NORMAL, "6.0"), login = addin("l", "1", RUNTIME.LOGIN, "6.0");
    AddIn startup = addin("s", "1", RUNTIME.STARTUP, "6.0");
    api.markAsInstalled(startup);
    // Installed add-ins do not count; only pending marks do, with NORMAL when nothing is pending.
    assertEquals(RUNTIME.NORMAL, api.updateRuntime());

    api.markAsPendingToInstall(normal);
    assertEquals(RUNTIME.NORMAL, api.updateRuntime());
    api.markAsPendingToInstall(login);
    assertEquals(RUNTIME.LOGIN, api.updateRuntime());
    api.markAsPendingToUninstall(startup);
    // Pending uninstalls count too, and the order runs NORMAL, LOGIN, STARTUP, the strongest
    // winning.
    assertEquals(RUNTIME.STARTUP, api.updateRuntime());

    // Clean-up, since the API is shared with the other tests.
    api.unmarkAsPending(normal);
    api.unmarkAsPending(login);
    api.unmarkAsPending(startup);
    api.markAsUninstalled(startup);
  }

  @Test
  public void anInstalledVersionPastItsMaxverIsQueuedForUninstallBesideItsUpdate() throws Exception
  {
    // The served listing is copied in as the server's settings before loading.
    TestSupport.write(new File("settings/addins_server.xml"), TestSupport.read(new File(TestSupport.STUBS, "addins.xml")));
    // Installed TradeTools 0.5.0 with maxver 5.0.0.
    TestSupport.write(new File("settings/addins.xml"), "<extensions><installed><addin id=\"tradetools\" name=\"TradeTools\" version=\"0.5.0\""
                      + " minver=\"4.0.0\" maxver=\"5.0.0\" os=\"ALL\" type=\"ZIP\" runtime=\"NORMAL\"/></installed></extensions>");

    api.loadSettings(true);

    AddIn old = addin("tradetools", "0.5.0", RUNTIME.NORMAL, "5.0.0");
    try {
      // The outdated version is queued for uninstall while 1.1.0 from the listing is queued for
      // install.
      assertEquals("[TradeTools 0.5.0]", api.getPendingToUninstallAddInsList().toString());
      assertEquals("[TradeTools 1.1.0]", api.getPendingToInstallAddInsList().toString());
    } finally {
      // Cleared through a fresh AddIn with the same id and version in the finally block, so a
      // failed assert leaves no marks behind.
      api.unmarkAsPending(old);
      api.markAsUninstalled(old);
    }
  }
}
