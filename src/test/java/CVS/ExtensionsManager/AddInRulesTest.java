/*
 * Tests the ordering of versions inside an AddInsGroup and how Dependency works as a hash key. The
 * first test adds four versions out of order and expects numeric newest-first order, with the
 * group taking its version and description from its newest member. The second test puts add-ins in
 * a Hashtable under Dependency keys and looks them up with fresh keys.
 */
package CVS.ExtensionsManager;

import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class AddInRulesTest
{
  private static AddIn addin(String version, String description)
  {
    AddIn addin = new AddIn();
    addin.setId("tradetools");
    addin.setName("TradeTools " + version);
    addin.setVersion(version);
    addin.setDescription(description);
    return addin;
  }

  @Test
  public void aGroupKeepsItsVersionsNewestFirstAndMirrorsTheNewest()
  {
    AddInsGroup group = new AddInsGroup();
    group.setName("tradetools");
    // 1.10 must rank above 1.2, so versions are compared number by number and not as text; v2 and
    // v2b share version 1.2.
    AddIn v1 = addin("1.0", "one"), v10 = addin("1.10", "ten"), v2 = addin("1.2", "two"), v2b = addin("1.2", "two again");

    group.addAddIn(v1);
    group.addAddIn(v10);
    group.addAddIn(v2);
    group.addAddIn(v2b);

    assertSame(v10, group.getAddInAt(0));
    assertSame(v2, group.getAddInAt(1));
    // Equal versions keep the order they were added: v2 before v2b.
    assertSame(v2b, group.getAddInAt(2));
    assertSame(v1, group.getAddInAt(3));
    assertEquals("1.10", group.getVersion());
    assertEquals("ten", group.getDescription());
    // The group's id comes from its name.
    assertEquals("tradetools", group.getId());

    group.removeAddIn(v10, -1);

    assertEquals(3, group.getAddInsNo());
    assertEquals("1.2", group.getVersion());
    // With 1.10 gone, 1.2 is newest and the first of the equal pair, v2, supplies the description.
    assertEquals("two", group.getDescription());
  }

  @Test
  public void aFreshDependencyFindsTheAddInKeyedByIdVersionAndIdentifier()
  {
    Hashtable<Dependency, AddIn> all = new Hashtable<Dependency, AddIn>();
    AddIn calc = addin("1.0", "");
    all.put(dependency("calc", "1.0", null, null), calc);
    all.put(dependency("calc", "1.0", "org.calc", null), addin("1.0", "identified"));

    // The owner differs from the stored key, yet the lookup succeeds because owner is not part of
    // equality.
    assertSame(calc, all.get(dependency("calc", "1.0", null, "owner")));
    assertEquals("identified", all.get(dependency("calc", "1.0", "org.calc", null)).getDescription());
    assertNull(all.get(dependency("calc", "2.0", null, null)));
    // A null identifier and "org.calc" are different keys, and so is any other identifier.
    assertNull(all.get(dependency("calc", "1.0", "org.other", null)));
  }

  private static Dependency dependency(String id, String version, String identifier, String owner)
  {
    Dependency d = new Dependency();
    d.setId(id);
    d.setVersion(version);
    d.setIdentifier(identifier);
    d.setOwner(owner);
    return d;
  }
}
