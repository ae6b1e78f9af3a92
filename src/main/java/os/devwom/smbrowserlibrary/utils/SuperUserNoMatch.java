/*
 * Checked signal that the detected su type differs from the requested one.
 */
package os.devwom.smbrowserlibrary.utils;

class SuperUserNoMatch extends Exception {

	private static final long serialVersionUID = 1;

}
