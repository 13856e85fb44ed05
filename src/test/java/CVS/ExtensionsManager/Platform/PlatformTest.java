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
    assertNull(RegistryUtilities.getVersionForAddin("mdp_cqg"));
    assertFalse(RegistryUtilities.isInstalledInRegistry("mdp_cqg", "2.0.0"));
    assertFalse(new ExtensionsManager().isInstalledInRegistry("mdp_cqg"));
    Dependency dotnet = new Dependency();
    dotnet.setId("dotnet");
    dotnet.setVersion("4.5");
    assertFalse(Platform.isInstalledDependency(dotnet));

    assertEquals(IOperatingSystem.Response.ERROR, os.install(file(TYPE.OXT, "calc.oxt")));
    assertEquals(IOperatingSystem.Response.WARNING, os.install(file(TYPE.INNO, "setup.exe")));
    assertEquals(IOperatingSystem.Response.WARNING, os.install(file(TYPE.COM, "addin.dll")));
  }

  @Test
  public void aZipEntryOutsideTheTargetFolderIsRefused() throws Exception
  {
    File zip = new File(TestSupport.home, "slip.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("../escaped.txt"));
      out.write("x".getBytes());
    }
    File target = new File(TestSupport.home, "target");

    assertEquals(IOperatingSystem.Response.ERROR, os.unzippFile(zip.getPath(), target.getPath()));
    assertFalse(new File(TestSupport.home, "escaped.txt").exists());
  }

  @Test
  public void aFileNameOutsideTheDownloadFolderIsRefused() throws Exception
  {
    assertEquals(IOperatingSystem.Response.ERROR, os.install(file(TYPE.ZIP, "../other.zip")));

    HttpServer server = TestSupport.serve();
    AddInFile file = file(TYPE.ZIP, "../escaped.zip");
    file.setDownloadURL(TestSupport.host(server) + "/tradetools-1.0.0.zip");
    TestSupport.Recorder gui = new TestSupport.Recorder();
    JobExecutor executor = new JobExecutor(null, "", gui);
    executor.addJob(new DownloadJob(file.getParent()));

    executor.run();

    server.stop(0);
    assertTrue(gui.messages.toString(), gui.messages.contains("failed 1: AddIn file name is incorrect."));
    assertFalse(new File("addins/escaped.zip").exists());
  }
}
