/*
 * Bit set of script options, with each FLG constant a single bit. Every constructor, setter and
 * getter reruns parseFlags, which clears FLG_RUN_NOTIFY while scriptManagerActivity.isInited(null)
 * is false. As a result that bit reads as set only once the check passes.
 */
package os.tools.filterscript;

import os.tools.manager.scriptManagerActivity;

public class configScriptFlags {
	public static final int FLG_RUN_AS_ROOT = 1;
	public static final int FLG_RUN_AT_NETWORK = 2;
	public static final int FLG_FAVORITE = 4;
	public static final int FLG_RUN_AT_BOOT = 8;
	public static final int FLG_IS_EXECUTABLE = 16;
	public static final int FLG_RUN_WAKE_LOCK = 32;
	public static final int FLG_EXITNOTIFY = 64;
	public static final int FLG_DONT_NOTIFY_OK = (1 << 7);
	public static final int FLG_RUN_BLUETOOTH = (1 << 8);
	public static final int FLG_RUN_BG = (1 << 9);
	public static final int FLG_RUN_NOTIFY = (1 << 10);

	private int flags;

	private void parseFlags() {
		if (!scriptManagerActivity.isInited(null))
			flags &= ~FLG_RUN_NOTIFY;
	}

	public configScriptFlags() {
		this(0);
	}

	public configScriptFlags(configScriptFlags f) {
		this(f.flags);
	}

	public configScriptFlags(int _flags) {
		flags = _flags;
		parseFlags();
	}

	public void set(int _flags) {
		flags = _flags;
		parseFlags();
	}

	/**
	 * Sets or clears the bits of v: setFlag(true, FLG_FAVORITE) on 1 gives 5, then setFlag(false,
	 * FLG_RUN_AS_ROOT) gives 4.
	 */
	public void setFlag(boolean conditon, int v) {
		if (conditon)
			flags |= v;
		else
			flags &= ~v;

		parseFlags();
	}

	public boolean getFlag(int v) {
		parseFlags();
		return ((flags & v) != 0);
	}

	public int getFlags() {
		parseFlags();
		return (flags);
	}

	@Override
	public boolean equals(Object object) {
		// Compares the stored bits directly without rerunning parseFlags.
		configScriptFlags o = (configScriptFlags) object;

		return (o.flags == flags);
	}
}
