/*
 * Checks that LoggingUtility writes to a log file chosen by the current thread's background job
 * name. A plain call goes to EM_event.log, and a thread that set BG_Test goes to EM_BG_Test.log,
 * each file holding only its own entries in CVSFormatter's layout.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Jobs.BackgroundJobName;
import CVS.TestSupport;

import java.io.File;
import java.util.logging.Level;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoggingUtilityTest
{
  @Test
  public void eachBackgroundJobNameLogsToAFileOfItsOwn() throws Exception
  {
    // Old logs are deleted so the contains checks see only this run's entries.
    CacheUtility.deleteDir(new File("logs"));
    LoggingUtility.setPath("logs");

    LoggingUtility.getInstance().LOGGER.log(Level.INFO, "event entry");
    Thread job = new Thread(() -> {
      BackgroundJobName.setName("BG_Test");
      LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "job entry", new IllegalStateException("broken"));
    });
    job.start();
    // join makes the job's entry be logged before the files are read.
    job.join();

    String event = TestSupport.read(new File("logs/EM_event.log"));
    String jobLog = TestSupport.read(new File("logs/EM_BG_Test.log"));
    // CVSFormatter's layout: level, then source class.method, then the message on its own line;
    // the "\n" expects the platform line separator to be "\n".
    assertTrue(event, event.contains("INFO CVS.ExtensionsManager.LoggingUtilityTest.eachBackgroundJobNameLogsToAFileOfItsOwn\nevent entry\n"));
    assertFalse(event.contains("job entry"));
    // A call made inside a lambda is expected to report a source method name starting with lambda.
    assertTrue(jobLog, jobLog.contains("SEVERE CVS.ExtensionsManager.LoggingUtilityTest.lambda"));
    // The stack trace follows the message line, starting with the exception's class and message.
    assertTrue(jobLog, jobLog.contains("job entry\njava.lang.IllegalStateException: broken\n\tat CVS.ExtensionsManager.LoggingUtilityTest"));
    assertFalse(jobLog.contains("event entry"));
  }
}
