/*
 * Exercises the XML layer from a server add-in record to objects and back. The record is parsed
 * with CVSXMLParser and turned into an AddIn by ExtensionsAPI.xmlToAddIn with a download base URL.
 * It is then written back by addInToXML and re-read with a null URL, and every field is compared.
 * Further tests save and load nodes through CVSXMLFile and compare clones with same. They also
 * feed a two-byte character across a read boundary to the stream reader and check that write
 * failures reach the caller.
 */
package CVS.ExtensionsManager;

import CVS.ExtensionsManager.Platform.OS;
import CVS.ExtensionsManager.XML.CVSStreamXMLNodeReader;
import CVS.ExtensionsManager.XML.CVSXMLFile;
import CVS.ExtensionsManager.XML.CVSXMLNode;
import CVS.ExtensionsManager.XML.CVSXMLNodeWriter;
import CVS.ExtensionsManager.XML.CVSXMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XmlRoundTripTest
{
  /**
   * Sets every attribute the round trip checks. The description's CDATA has outer spaces and inner
   * markup, the first file carries every flag except uninstSilentMode, and the second carries
   * none.
   */
  private static final String SERVER_ADDIN =
      "<addin id=\"calc\" name=\"Calc Tools\" version=\"2.1\" identifier=\"org.calc\" date=\"2026-01-02\" os=\"LINUX\""
      + " type=\"OXT\" location=\"{USER_DATA}/calc\" minver=\"5.0\" maxver=\"6.0\" runtime=\"LOGIN\" shared=\"false\">"
      + "<desc><![CDATA[  Spreadsheet <b>functions</b>  ]]></desc>"
      + "<dependency id=\"dotnet\" version=\"4.5\" owner=\"ms\"><err><![CDATA[Install .NET first]]></err></dependency>"
      + "<file executeAfterDownloadAll=\"true\" regsvr32=\"true\" winuninst=\"unins.exe\" instSilentMode=\"true\">calc-2.1.oxt</file>"
      + "<file>calc-docs.zip</file>"
      + "</addin>";

  /**
   * The parser is released as soon as the node is built. url is the base that xmlToAddIn puts in
   * front of each file name.
   */
  private static AddIn parse(String xml, String url)
  {
    CVSXMLParser parser = new CVSXMLParser();
    CVSXMLNode node = parser.parseNode(xml);
    parser.release();
    return ExtensionsAPI.xmlToAddIn(node, url);
  }

  @Test
  public void anAddInSurvivesTheWayToXmlAndBack()
  {
    AddIn server = parse(SERVER_ADDIN, "http://host/files/");

    // The CDATA comes back trimmed, with its inner markup kept as plain text.
    assertEquals("Spreadsheet <b>functions</b>", server.getDescription());
    assertEquals("http://host/files/calc-2.1.oxt", server.getFileAt(0).getDownloadURL());
    assertEquals("calc-2.1.oxt", server.getFileAt(0).getFileName());

    // No base URL is given this time, yet the download URL below is expected unchanged, so the XML
    // from addInToXML has to carry the full URL.
    AddIn local = ExtensionsAPI.xmlToAddIn(ExtensionsAPI.addInToXML(server), null);

    assertEquals("calc", local.getId());
    // toString joins name and version with a space.
    assertEquals("Calc Tools 2.1", local.toString());
    assertEquals("org.calc", local.getIdentifier());
    assertEquals("2026-01-02", local.getDate());
    assertEquals(OS.LINUX, local.getOS());
    assertEquals(TYPE.OXT, local.getType());
    assertEquals("{USER_DATA}/calc", local.getLocation());
    assertEquals("5.0", local.getMinVer());
    assertEquals("6.0", local.getMaxVer());
    assertEquals(RUNTIME.LOGIN, local.getRuntime());
    assertFalse(local.isSharedInstall());
    // The dependency's toString is its id and version.
    assertEquals("dotnet 4.5", local.getDependency().toString());
    assertEquals("ms", local.getDependency().getOwner());
    assertEquals("Install .NET first", local.getDependency().getErrorMessage());
    assertEquals(2, local.getFileNo());
    AddInFile oxt = local.getFileAt(0), docs = local.getFileAt(1);
    assertEquals("http://host/files/calc-2.1.oxt", oxt.getDownloadURL());
    assertTrue(oxt.isExecuteAfterDownloadAll() && oxt.isRegsvr32() && oxt.isInstSilentMode());
    assertFalse(oxt.isUninstSilentMode());
    assertEquals("unins.exe", oxt.getWinuninst());
    // Absent flag attributes read as false, and an absent winuninst reads as null.
    assertFalse(docs.isExecuteAfterDownloadAll() || docs.isRegsvr32() || docs.isInstSilentMode());
    assertNull(docs.getWinuninst());
  }

  @Test
  public void nodesAreSavedLoadedAndClonedWhole() throws Exception
  {
    CVSXMLNode root = ExtensionsAPI.addInToXML(parse(SERVER_ADDIN, null));
    // sub/ does not exist yet, so the load below can find the file only if saveXMLNode creates the
    // folder.
    File file = new File(Files.createTempDirectory("extmgr-xml").toFile(), "sub/addin.xml");

    new CVSXMLFile(file.getPath()).saveXMLNode(root);
    CVSXMLNode loaded = new CVSXMLFile(file.getPath()).loadXMLNode();
    CVSXMLNode clone = (CVSXMLNode) root.clone();

    assertTrue(loaded.same(root));
    assertEquals("Install .NET first", loaded.getChildNode("dependency").getChildNode("err").getCData());
    assertTrue(clone.same(root));
    // The clone's child changes while the root stays as it was, so clone copies child nodes rather
    // than sharing them.
    clone.getChildNode("file").addAttribute("regsvr32", "false");
    assertFalse(clone.same(root));
    // A file that does not exist loads as null rather than throwing.
    assertNull(new CVSXMLFile(new File(file.getParentFile(), "missing.xml").getPath()).loadXMLNode());
  }

  @Test
  public void aCharacterSplitAcrossTwoReadsStaysWhole()
  {
    // the first "é" starts at byte 1023 of the stream, so a 1024-byte read ends inside it
    byte[] xml = ("<a>" + "x".repeat(1020) + "éé</a>").getBytes();

    // The content read from the stream is compared below against the same bytes decoded in one
    // piece.
    CVSXMLNode node = new CVSStreamXMLNodeReader(new ByteArrayInputStream(xml)).readNextXMLNode();

    // Indexes 3 to 1025 cover the 1020 x characters and both é, so the character cut by the read
    // boundary must come back whole.
    assertEquals(new String(xml).substring(3, 1025), node.getContent());
  }

  @Test
  public void aFailedWriteReachesTheCaller()
  {
    CVSXMLNode root = ExtensionsAPI.addInToXML(parse(SERVER_ADDIN, null));

    // writing to /dev/full fails as a full disk does
    assertFalse(new CVSXMLFile("/dev/full").saveXMLNode(root));
    // The two-argument form must report the failure as well.
    assertFalse(new CVSXMLFile("/dev/full").saveXMLNode(root, true));
    try {
      // A receiver that throws on the text it is given; writeXMLNode must pass that IOException on
      // with its message intact.
      new CVSXMLNodeWriter(str -> { throw new IOException("full"); }).writeXMLNode(root);
      fail("the receiver's error was dropped");
    } catch (IOException e) {
      assertEquals("full", e.getMessage());
    }
  }
}
