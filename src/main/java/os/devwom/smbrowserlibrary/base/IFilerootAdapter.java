/*
 * Lets item clicks get the file root shown at a list position.
 */
package os.devwom.smbrowserlibrary.base;

/**
 * The list adapter of a browser, as the browser's item clicks see it.
 */
public interface IFilerootAdapter {
	SMBFileroot getItem(int position);
}
