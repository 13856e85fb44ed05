/*
 * Source of text chunks read in order; the reader treats a null from popString as end of input and
 * uses pushString to hand back unread text.
 */
package CVS.ExtensionsManager.XML;

public interface ICVSStringSupplier
{
	public void pushString (String str);
	public String popString ();
}
