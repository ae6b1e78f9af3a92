/*
 * Keeps this name in os.tools.browser as a deprecated subclass of the library's FileUtils, adding
 * no members of its own.
 */
package os.tools.browser;

@Deprecated
public class FileUtils extends os.devwom.smbrowserlibrary.utils.FileUtils {
    
}
