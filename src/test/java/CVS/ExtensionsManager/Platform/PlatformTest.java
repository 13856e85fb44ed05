/*
 * Exercises the Linux platform code: registry lookups and the install results for each package
 * type, a script standing in for unopkg, and zip extraction and download names kept inside their
 * target folders. Jobs run through a JobExecutor whose Recorder collects the messages the asserts
 * look for. The LinuxOS instance is shared by all tests, so the unopkg location added by one test
 * is cleared in its finally block.
 */
package CVS.ExtensionsManager.Platform;

import CVS.DummyCVSExtensionsManager;
import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.Dependency;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.Jobs.DownloadJob;
import CVS.ExtensionsManager.Jobs.JobExecutor;
import CVS.ExtensionsManager.Platform.OSs.LinuxOS;
import CVS.ExtensionsManager.TYPE;
import CVS.ExtensionsManager.Windows.RegistryUtilities;
import CVS.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlatformTest
{
  private static IOperatingSystem os;

  @BeforeClass
  public static void start() throws Exception
  {
    TestSupport.prepare("http://localhost:8765", null);
    DummyCVSExtensionsManager.get();
    os = LinuxOS.get();
  }

  /**
   * Builds a one-file add-in named Test 1.0 whose file URL points at a local port; the file keeps
   * a link to its add-in.
   */
  private static AddInFile file(TYPE type, String name)
  {
    AddIn addin = new AddIn();
    addin.setName("Test");
    addin.setVersion("1.0");
    addin.setType(type);
    AddInFile file = new AddInFile("http://localhost:8765/" + name, name);
    file.setParent(addin);
    addin.addFile(file);
    return file;
  }

  @Test
  public void windowsOnlyPathsAnswerAsTheirCodeSaysOnLinux()
  {
    // On Linux the registry helpers answer null or false.
    assertNull(RegistryUtilities.getVersionForAddin("mdp_cqg"));
    assertFalse(RegistryUtilities.isInstalledInRegistry("mdp_cqg", "2.0.0"));
    assertFalse(new ExtensionsManager().isInstalledInRegistry("mdp_cqg"));
    Dependency dotnet = new Dependency();
    dotnet.setId("dotnet");
    dotnet.setVersion("4.5");
    assertFalse(Platform.isInstalledDependency(dotnet));

    // OXT fails here while no unopkg location is set; INNO and COM packages give a WARNING
    // instead.
    assertEquals(IOperatingSystem.Response.ERROR, os.install(file(TYPE.OXT, "calc.oxt")));
    assertEquals(IOperatingSystem.Response.WARNING, os.install(file(TYPE.INNO, "setup.exe")));
    assertEquals(IOperatingSystem.Response.WARNING, os.install(file(TYPE.COM, "addin.dll")));

    TestSupport.Recorder gui = new TestSupport.Recorder();
    JobExecutor executor = new JobExecutor(null, "", gui);
    executor.addJob(Platform.getUninstalJob(file(TYPE.OXT, "calc.oxt").getParent()));
    executor.run();
    // The uninstall job for the OXT add-in must report this failure through the recorder.
    assertTrue(gui.messages.toString(), gui.messages.contains("failed 3: Operation Failed for addin: Test"));
  }

  /**
   * The timeout turns a hang while reading the script's output into a failure.
   */
  @Test(timeout = 60000)
  public void calcExtensionsAreListedAndInstalledThroughUnopkg() throws Exception
  {
    // in place of unopkg: "list" prints one registered extension, and every call then writes more
    // than a pipe holds
    File unopkg = new File(TestSupport.home, "unopkg");
    TestSupport.write(unopkg, "#!/bin/sh\n[ \"$1\" = list ] && printf 'Identifier: org.calc\\n Version: 2.1\\n is registered: yes\\n'\nseq 1 100000\n");
    unopkg.setExecutable(true);
    os.unopkgLocation.add(unopkg.getPath());
    try {
      // Each registered extension is expected as its identifier and version joined by a NUL
      // character.
      assertEquals("[org.calc\0" + "2.1]", os.getInstalledCalc().toString());
      assertEquals(IOperatingSystem.Response.SUCCESS, os.install(file(TYPE.OXT, "calc.oxt")));
    } finally {
      // Cleared in the finally block because os is shared with the other tests.
      os.unopkgLocation.clear();
    }
  }

  /**
   * Writes a zip under the test home with one entry holding "x".
   */
  private static File zip(String name, String entry) throws Exception
  {
    File zip = new File(TestSupport.home, name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry(entry));
      out.write("x".getBytes());
    }
    return zip;
  }

  @Test
  public void zipEntriesAreExtractedOnlyInsideTheTargetFolder() throws Exception
  {
    File target = new File(TestSupport.home, "target");

    // An entry named with "../" must fail the whole extraction and create nothing outside the
    // target.
    assertEquals(IOperatingSystem.Response.ERROR, os.unzippFile(zip("slip.zip", "../escaped.txt").getPath(), target.getPath()));
    assertFalse(new File(TestSupport.home, "escaped.txt").exists());

    // no separate entry names the subfolder
    assertEquals(IOperatingSystem.Response.SUCCESS, os.unzippFile(zip("docs.zip", "docs/readme.txt").getPath(), target.getPath()));
    // The missing folder is created for the entry.
    assertEquals("x", TestSupport.read(new File(target, "docs/readme.txt")));
  }

  @Test
  public void aFileNameOutsideTheDownloadFolderIsRefused() throws Exception
  {
    // A file name climbing out of the download folder is refused before anything is installed.
    assertEquals(IOperatingSystem.Response.ERROR, os.install(file(TYPE.ZIP, "../other.zip")));

    HttpServer server = TestSupport.serve();
    // From the cache folder addins/Test_1.0, "../escaped.zip" would land at addins/escaped.zip,
    // which the last check expects to be absent.
    AddInFile file = file(TYPE.ZIP, "../escaped.zip");
    file.setDownloadURL(TestSupport.host(server) + "/tradetools-1.0.0.zip");
    TestSupport.Recorder gui = new TestSupport.Recorder();
    JobExecutor executor = new JobExecutor(null, "", gui);
    executor.addJob(new DownloadJob(file.getParent()));

    executor.run();

    server.stop(0);
    // The job fails with this message even though the URL serves a valid zip.
    assertTrue(gui.messages.toString(), gui.messages.contains("failed 1: AddIn file name is incorrect."));
    assertFalse(new File("addins/escaped.zip").exists());
  }
}
