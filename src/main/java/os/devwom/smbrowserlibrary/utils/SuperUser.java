/*
 * Detects which su binary the device has, once, when the class loads: the static block runs `su
 * -v`, and updateInfo turns the first output line into a type constant plus a major and minor
 * version. These are held in static fields that every public method reads. getSuLaunchArgs picks
 * the command line for starting su, and compatibleSu tells whether the detected type and version
 * are accepted. getName, checkCompatible and getReadedVersion report the result. compareTo and
 * equalToOrGreat do the version checks and match only when the type is the same.
 */
package os.devwom.smbrowserlibrary.utils;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import os.devwom.smbrowserlibrary.base.StaticInterface;

public class SuperUser {

	private static SuperUserTypes type;
	private static int version;
	private static int subversion;
	/**
	 * Raw first line of su -v, or stack trace text when running or reading it fails.
	 */
	private static String readVersion;

	private static void updateInfo() {
		readVersion = "UNINITED";
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "su", "-v" });
		} catch (IOException e) {
			e.printStackTrace();
			type = SuperUserTypes.UNKNOWN;
			readVersion = Misc.getExceptionStackTraceToString(e);
			return;
		}
		BufferedReader rt = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		String buffer = null;
		try {
			buffer = rt.readLine();
			if (buffer == null) {
				type = SuperUserTypes.UNKNOWN;
				// With no output line, the trace of a fresh Exception is stored so there is still
				// text to report.
				readVersion = Misc.getExceptionStackTraceToString(new Exception());
				return;
			}
			readVersion = buffer;
			buffer = buffer.toLowerCase();
		} catch (IOException e) {
			type = SuperUserTypes.UNKNOWN;
			readVersion = Misc.getExceptionStackTraceToString(e);
			return;
		}
		// Matching runs on the lowercased line. For CM the version is the first space-separated
		// token, and a failed parse leaves 0, since updateInfo runs only from the static block.
		if (buffer.contains("com.android.settings")
				|| buffer.contains("com.koushikdutta")
				|| (buffer.split(" ").length > 1 && buffer.split(" ")[1]
						.equals("cm-su"))) {
			type = SuperUserTypes.CM;
			String[] bufferSplited = buffer.split(" ");
			subversion = 0;
			try {
				version = Integer.parseInt(bufferSplited[0]);
			} catch (Exception e) {
			}
		} else if (buffer.toLowerCase().contains(":supersu")) {
			type = SuperUserTypes.SuperSU;
			// Text before the first colon, split on dots: "2.46:supersu" gives version 2 and
			// subversion 46.
			String[] bufferSplited = buffer.split(":")[0].split("\\.");
			try {
				version = Integer.parseInt(bufferSplited[0]);
				subversion = Integer.parseInt(bufferSplited[1]);
			} catch (Exception e) {
			}
		} else if (buffer.toLowerCase().contains(":kinguser_su")) {
			type = SuperUserTypes.KingUser;
			String[] bufferSplited = buffer.split(":")[0].split("\\.");
			try {
				version = Integer.parseInt(bufferSplited[0]);
				subversion = Integer.parseInt(bufferSplited[1]);
			} catch (Exception e) {
			}
			// KingUser below 3.35 counts as UNKNOWN: 3.20 is rejected, 3.40 kept.
			if (version < 3 || (version == 3 && subversion < 35))
				type = SuperUserTypes.UNKNOWN;
		} else if (buffer.contains("com.lbe.security.miui")) {
			type = SuperUserTypes.MIUI;
			String[] bufferSplited = buffer.split(" ");
			subversion = 0;
			try {
				version = Integer.parseInt(bufferSplited[0]);
			} catch (Exception e) {
			}
		} else {
			version = 0;
			subversion = 0;
			type = SuperUserTypes.UNKNOWN;
		}
	}

	static {
		updateInfo();
	}

	/**
	 * Returns >0 if the current version is greater than the given one,
	 * 0 if equal and <0 if lower.
	 */
	private static int compareTo(SuperUserTypes iToCheck, int version,
			int subversion) throws SuperUserNoMatch {
		// Mismatched types throw rather than compare.
		if (iToCheck != SuperUser.type)
			throw new SuperUserNoMatch();

		int diff = version - SuperUser.version;
		if (diff > 0)
			return -1;
		if (diff < 0)
			return 1;
		diff = subversion - SuperUser.subversion;
		if (diff > 0)
			return -1;
		if (diff < 0)
			return 1;
		return 0;
	}

	private static boolean equalToOrGreat(SuperUserTypes iToCheck,
			int version, int subversion) {
		// The type check makes compareTo unable to throw here.
		if (iToCheck != SuperUser.type)
			return false;
		boolean isGreater = false;
		try {
			isGreater = compareTo(iToCheck, version, subversion) >= 0;
		} catch (SuperUserNoMatch cast) {
			throw new RuntimeException("UNEXPECTED", cast);
		}
		return isGreater;
	}

	private static boolean isType(SuperUserTypes iToCheck) {
		return iToCheck == SuperUser.type;
	}

	public static String[] getSuLaunchArgs() {
		try {
			// SuperSU 2.46 compares as 1 and gets --mount-master; other types throw and fall
			// through to plain su.
			if (SuperUser.compareTo(SuperUserTypes.SuperSU, 1, 93) >= 0)
				return new String[] { "su", "--mount-master" };
		} catch (SuperUserNoMatch cast) {
		}
		return new String[] { "su" };
	}

	/**
	 * checks CM, SuperSU >= 1.93 KingUser >= 3.35 MIUI >= 15
	 */
	public static boolean compatibleSu() {
		// Fails fast when SuperUserTypes gains a constant, so the approval list gets revisited.
		if (SuperUserTypes.values().length != 5)
			throw new RuntimeException("Please update");
		boolean isapproved = SuperUser.isType(SuperUserTypes.CM)
				|| SuperUser.equalToOrGreat(SuperUserTypes.SuperSU, 1, 93)
				|| SuperUser.equalToOrGreat(SuperUserTypes.KingUser, 3, 35)
				|| SuperUser.equalToOrGreat(SuperUserTypes.MIUI, 15, 0);
		return isapproved;
	}

	public static String getName() {
		return (SuperUser.type + " " + SuperUser.version + "." + SuperUser.subversion);
	}

	public static void checkCompatible(Activity ac) {
		if (SuperUser.type == SuperUserTypes.UNKNOWN) {
			SMsg.e("UNKNOWN_SU", "Unknown su version " + readVersion);
			StaticInterface.cmds.askReportNoFullCompatible(ac);
		}
	}

	public static String getReadedVersion() {
		return readVersion;
	}

}
