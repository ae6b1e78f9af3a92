package os.tools.utils;

/** Information about the shell environment 
 * @deprecated
 */
@Deprecated
public interface RootInfo extends os.devwom.smbrowserlibrary.utils.RootInfo {
}
