/*
 * Destination for text produced in pieces, in order; the writer pushes each tag fragment
 * separately.
 */
package CVS.ExtensionsManager.XML;

import java.io.IOException;

public interface ICVSStringReceiver
{
	public void pushString (String str) throws IOException;
}
