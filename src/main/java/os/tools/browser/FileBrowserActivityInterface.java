/*
 * Keeps this name in os.tools.browser as a deprecated abstract subclass of the library's
 * FileBrowserActivityInterface, adding no members.
 */
package os.tools.browser;

@Deprecated
public abstract class FileBrowserActivityInterface extends os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface {

}
