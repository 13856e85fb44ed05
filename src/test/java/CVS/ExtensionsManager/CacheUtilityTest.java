/*
 * Tests CacheUtility's version comparison, both between two strings and against a stored
 * environment version, and the console output of its main method.
 */
package CVS.ExtensionsManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CacheUtilityTest
{
  @Test
  public void versionsCompareNumberByNumber()
  {
    // Numeric parts: 10 beats 7, although "10" sorts before "7" as text.
    assertTrue(CacheUtility.compare("5.2.10", "5.2.7") > 0);
    // The second part, 1 against 2, decides before the lengths matter.
    assertTrue(CacheUtility.compare("5.1", "5.2.1") < 0);
    // Letters trailing the numbers are expected not to count.
    assertEquals(0, CacheUtility.compare("6.0th.0th", "6.0.0ws"));
    assertTrue(CacheUtility.compare(null, "1.0") < 0);
    assertTrue(CacheUtility.compare("1.0", null) > 0);
    assertEquals(0, CacheUtility.compare(null, null));
  }

  @Test
  public void theEnvironmentVersionIsComparedTheSameWay()
  {
    CacheUtility.setEnvironmentVersion("5.1.82");
    // The null call is expected to leave 5.1.82 in place, since the checks below compare against
    // it.
    CacheUtility.setEnvironmentVersion(null);

    assertTrue(CacheUtility.compareWithEnvironment("5.1.9") < 0);
    assertTrue(CacheUtility.compareWithEnvironment("5.2.0") > 0);
    assertEquals(0, CacheUtility.compareWithEnvironment("5.1.82"));
    assertTrue(CacheUtility.compareWithEnvironment(null) < 0);
  }

  @Test
  public void theVersionCheckToolPrintsTheLookupAndTheComparisons()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // main prints to System.out, so the output is captured and System.out is restored in the
    // finally block.
    System.setOut(new PrintStream(out, true));
    try {
      CacheUtility.main(new String[0]);
    } finally {
      System.setOut(console);
    }
    assertEquals("File not found\n0\n-2\n-1\n0\n17\n0\n0\n-1\n1\n", out.toString());
  }
}
