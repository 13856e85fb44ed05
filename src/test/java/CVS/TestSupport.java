package CVS;

import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.Components.ExtensionsDialog;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.Jobs.IJob;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;

import static org.junit.Assert.fail;

/**
 * Sets a test JVM up as a user's start of the program: an empty home of its own, fresh settings/,
 * addins/ and logs/ in the working folder, and the files of the add-in server's stand-in served on
 * a free loopback port.
 */
public class TestSupport
{
  public static final File BASEDIR = new File(System.getProperty("basedir", ".."));
  public static final File STUBS = new File(BASEDIR, "stubs/addins-server");
  /** The addins.xml that ExtensionsAPI keeps beside the classes' folder (Platform.getQstInstallPath). */
  public static final File QST_ADDINS = new File(BASEDIR, "target/addins.xml");
  public static File home;

  /** Starts the add-in server's stand-in; addins.xml names this server's address. */
  public static HttpServer serve() throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final String host = host(server);
    server.createContext("/", exchange -> {
      File file = new File(STUBS, exchange.getRequestURI().getPath());
      if (!file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] body = Files.readAllBytes(file.toPath());
      if (file.getName().equals("addins.xml"))
        body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:8765", host).getBytes(StandardCharsets.UTF_8);
      if (exchange.getRequestMethod().equals("HEAD")) {
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(200, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static String host(HttpServer server)
  {
    return "http://localhost:" + server.getAddress().getPort();
  }

  /**
   * Clears what earlier runs wrote and writes the shipped config with the given host address;
   * addinsXml, when not null, becomes settings/addins.xml.
   */
  public static void prepare(String hostAddress, String addinsXml) throws IOException
  {
    home = Files.createTempDirectory("extmgr-home").toFile();
    System.setProperty("user.home", home.getPath());
    for (String dir : new String[] { "settings", "addins", "logs" })
      CacheUtility.deleteDir(new File(dir));
    QST_ADDINS.delete();
    String config = read(new File(BASEDIR, "settings/config_extensions.xml"));
    write(new File("settings/config_extensions.xml"), config.replace("http://localhost:8765", hostAddress));
    if (addinsXml != null)
      write(new File("settings/addins.xml"), addinsXml);
  }

  /** An addins.xml with one add-in of the stand-in's list, its file at the given host, under the given section. */
  public static String addinsXml(String section, String id, String version, String host) throws IOException
  {
    Matcher m = Pattern.compile("<addin id=\"" + id + "\"[^>]* version=\"" + version + "\".*?</addin>", Pattern.DOTALL)
                       .matcher(read(new File(STUBS, "addins.xml")));
    m.find();
    String addin = m.group().replace("true\">", "true\">" + host + "/");
    return "<extensions><" + section + ">" + addin + "</" + section + "></extensions>";
  }

  public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 300; i++) {
      if (condition.getAsBoolean())
        return;
      Thread.sleep(100);
    }
    fail("timed out waiting for " + what);
  }

  /** The file's text, or "" when there is no such file. */
  public static String read(File file)
  {
    try {
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void write(File file, String text) throws IOException
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** The first component of the type under the container, with the given text when text is not null. */
  public static <T extends Component> T find(Container container, Class<T> type, String text)
  {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c) && (text == null || text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText())))
        return type.cast(c);
      if (c instanceof Container) {
        T found = find((Container) c, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** The first showing window of the type. */
  public static <T extends Window> T window(Class<T> type)
  {
    for (Window w : Window.getWindows())
      if (type.isInstance(w) && w.isShowing())
        return type.cast(w);
    return null;
  }

  /** Opens the extensions dialog as "Run Extensions Application" does, and waits for the server's add-ins in it. */
  public static ExtensionsDialog openDialog() throws Exception
  {
    SwingUtilities.invokeLater(() -> DummyCVSExtensionsManager.get().showDialog(null, true));
    waitFor("the add-ins in the dialog", () -> edt(() -> {
      ExtensionsDialog dialog = window(ExtensionsDialog.class);
      return dialog != null && row(dialog, "TradeTools") >= 0;
    }));
    return window(ExtensionsDialog.class);
  }

  /** The row that shows the named add-in, or -1. */
  public static int row(ExtensionsDialog dialog, String name)
  {
    JXTreeTable table = find(dialog, JXTreeTable.class, null);
    for (int row = 0; row < table.getRowCount(); row++)
      if (name.equals(table.getValueAt(row, 0)))
        return row;
    return -1;
  }

  /** Selects the named row, when not null, and presses the button, later on the event thread. */
  public static void click(ExtensionsDialog dialog, String rowName, String button)
  {
    SwingUtilities.invokeLater(() -> {
      if (rowName != null) {
        int row = row(dialog, rowName);
        find(dialog, JXTreeTable.class, null).setRowSelectionInterval(row, row);
      }
      find(dialog, JButton.class, button).doClick();
    });
  }

  public static <T> T edt(Callable<T> call)
  {
    try {
      FutureTask<T> task = new FutureTask<T>(call);
      SwingUtilities.invokeAndWait(task);
      return task.get();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Records what a job reports, as the window's progress panel would show it. */
  public static class Recorder implements ExtensionsManager.ITaskObserver
  {
    public final List<String> messages = new Vector<String>();
    public volatile boolean   stopped;
    private IJob              job;

    public void setJob(IJob job) { this.job = job; if (job != null) job.attachGUI(this); }
    public IJob getJob() { return job; }
    public void setRestartText(String text) { messages.add("restart: " + text); }
    public void cancel() { }
    public boolean isCanceled() { return false; }
    public void release() { }
    public void operationStarted(int id, String text) { messages.add("started " + id + ": " + text); }
    public void operationStopped(int id, String text) { messages.add("stopped " + id + ": " + text); }
    public void operationFailed(int id, String text) { messages.add("failed " + id + ": " + text); }
    public void taskStarted() { }
    public void taskStopped() { stopped = true; }
    public void taskProgress(int progress) { }
    public void setTaskLength(int length) { }
  }
}
