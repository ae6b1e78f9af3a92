/*
 * Deprecated abstract alias of the library SeekableInputStream, adding no members.
 */
package os.tools.plugins;

@Deprecated
public abstract class SeekableInputStream extends os.devwom.smbrowserlibrary.randominputstream.SeekableInputStream{

	
}
