/*
 * Keeps this name in os.tools.browser as a deprecated interface that only extends the library's
 * ProgressStatus and declares nothing more.
 */
package os.tools.browser;

@Deprecated
public interface ProgressStatus extends os.devwom.smbrowserlibrary.base.ProgressStatus{
}
