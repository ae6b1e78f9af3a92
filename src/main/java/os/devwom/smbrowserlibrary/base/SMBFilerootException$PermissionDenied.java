/*
 * Checked permission-denied error that carries only a message.
 */
package os.devwom.smbrowserlibrary.base;

import java.io.IOException;

public class SMBFilerootException$PermissionDenied extends IOException {
	private static final long serialVersionUID = 1L;

	public SMBFilerootException$PermissionDenied(final String string) {
		super(string);
	}

}
