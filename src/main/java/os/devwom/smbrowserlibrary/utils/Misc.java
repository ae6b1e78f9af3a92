/*
 * Converts between sp, dp and pixels through the display metrics, reads one theme attribute at a
 * time, adds up text line heights, checks for and starts activities, and renders stack traces and
 * byte arrays as text. Every method is static and keeps no state. The display size methods take no
 * context and use the one held by StaticInterface.cmds, so that context must be set before they
 * are called.
 */
package os.devwom.smbrowserlibrary.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.StaticInterface;

/**
 * Unit conversions, theme attributes and small helpers of the library.
 */
public class Misc {

	public static int getSpToPixel(Context context, int sp) {
		// The cast truncates toward zero: 14 sp at a scaled density of 2.625 is 36.75 pixels,
		// returned as 36.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	public static int getDipToPixel(Context context, int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static int getPixelToDip(Context context, int px) {
		// Truncates the same way: 100 px at density 3.0 gives 33, so a round trip through
		// getDipToPixel can lose up to one dip.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	private static DisplayMetrics getDisplayMetrics() {
		return StaticInterface.cmds.getContext().getResources().getDisplayMetrics();
	}

	public static int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	/**
	 * @return the height of the given text views stacked vertically, one line each
	 */
	public static int computedIconSizeBasedVerticalTV(TextView... views) {
		int size = 0;
		for (TextView v : views) {
			// Only the line height of each view is added, one line per view, with no padding or
			// real line count: views with line heights 40 and 30 give 70.
			size += v.getLineHeight();
		}
		return size;
	}

	/** @return the height of the toolbar buttons in pixels */
	public static int getButtonsBarSzH(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_nav_button_width);
	}

	private static TypedArray getAttribute(Context context, int attr) {
		// The array holds one attribute, so its value is always read at index 0 of the returned
		// TypedArray.
		return context.obtainStyledAttributes(new int[]{attr});
	}

	public static int getFromAttribute_Color(Context context, int attr) {
		TypedArray a = getAttribute(context, attr);
		int ret = a.getColor(0, 0);
		// Recycled at once, so the TypedArray must not be used after this; a theme without the
		// attribute gives 0.
		a.recycle();
		return ret;
	}

	public static int getFromAttribute_ResId(Context context, int attr) {
		TypedArray a = getAttribute(context, attr);
		int ret = a.getResourceId(0, 0);
		a.recycle();
		return ret;
	}

	public static int getFromAttribute_Sz(Context context, int attr) {
		TypedArray a = getAttribute(context, attr);
		int ret = a.getDimensionPixelSize(0, 0);
		a.recycle();
		return ret;
	}

	/** @return true if some application answers the intent */
	public static boolean existApplications(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Opens the market page of the package (the web page when there is no market app) */
	public static void launchMarket(Context context, String packageName) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			// The same intent, with its NEW_TASK flag, is started again with the web address; an
			// ActivityNotFoundException here reaches the caller.
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(i);
		}
	}

	public static String getExceptionStackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** @return the bytes as lower case hex, e.g. {0x0f, 0xa0} gives "0fa0" */
	public static String getHex(byte[] raw) {
		StringBuilder sb = new StringBuilder(raw.length * 2);
		for (byte b : raw) {
			// Both nibbles are masked with 0xf, which drops the sign extension of negative bytes:
			// (byte)0xa0 >> 4 is -6, and -6 & 0xf is 10, written as 'a'.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
