/*
 * Stand-in for the app's licence check (os.tools.scriptmanager.LicenseChecker, not in the
 * sources). It always refuses: no licence is ever installed or valid, so the paid limits stay on.
 */
package os.tools.scriptmanager;

import android.content.Context;

public class LicenseChecker {
	public static boolean isLicensed(Context context) {
		return false;
	}

	// Installing a licence file is refused.
	public static boolean installLicense(Context context) {
		return false;
	}

	public static String getCustomerEmail() {
		return null;
	}

	public static void uninstallLicense(Context context) {
	}
}
