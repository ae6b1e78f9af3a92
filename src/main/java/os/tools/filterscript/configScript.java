/*
 * Holds one script's settings (path, alias, argument string, flag bits from configScriptFlags,
 * parent directory, favorite index) and turns them into a runnable command. getFullCmd reads the
 * shebang through getScriptShellLine unless the script is executable, then splits it and appends
 * the path and the split argument string. It records a failure for getFullCmdException, which may
 * only be called after getFullCmd. runAsync starts the script in an androidShellPty, adds SM_ALIAS
 * to its environment and keeps it in shell. compareTo sorts favorites first, then by flags,
 * favorite index and alias.
 */
package os.tools.filterscript;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.Preferences;
import os.tools.manager.androidSH;
import os.tools.manager.androidShellPty;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptCtlException;
import os.tools.utils.cmdsplitter.CmdSplitter;
import os.tools.utils.cmdsplitter.CmdSplitter.ParseException;
import os.tools.utils.termProcess$GUIHandlerControler;

public class configScript extends configScriptFlags implements Comparable<configScript> {

	private static final String LOG_TAG = configScript.class.getName();

	private String args, alias;
	private final String myname;
	private final int favoriteIndex;
	private final boolean isDirectory;
	private final String parent;
	protected boolean selected;

	private static final int FIRST_ID = 0;

	private long id = -1;

	/**
	 * With checkid set, ids of zero or below are rejected, so the public id constructor needs a
	 * positive id while the id-less one uses FIRST_ID (0) with the check off.
	 */
	private configScript(long _id, String _myname, String _alias, int _flags, String _args, String _parent,
			int _favoriteIndex, boolean _isDirectory, boolean checkid) {

		if (checkid && _id <= 0)
			throw new RuntimeException("Invalid id");

		id = _id;

		super.set(_flags);

		args = _args;
		myname = _myname;
		alias = _alias;
		parent = _parent;
		favoriteIndex = _favoriteIndex;
		isDirectory = _isDirectory;
		
		selected = false;
	}

	/**
	 * The implicit super() leaves the flags at 0. MAX_VALUE puts this script after any script with
	 * a real index in compareTo. The alias is the last path part, e.g. "/sdcard/a.sh" gives
	 * "a.sh".
	 */
	public configScript(String _myname) {
		id = FIRST_ID;
		args = "";
		myname = _myname;
		parent = "/";
		favoriteIndex = Integer.MAX_VALUE;
		isDirectory = false;
		alias = new File(_myname).getName();
		
		selected = false;
	}

	public configScript(String _myname, String _alias, int _flags, String _args, String _parent, int _favoriteIndex,
			boolean _isDirectory) {
		this(FIRST_ID, _myname, _alias, _flags, _args, _parent, _favoriteIndex, _isDirectory, false);
	}

	public configScript(long _id, String _myname, String _alias, int _flags, String _args, String _parent,
			int _favoriteIndex, boolean _isDirectory) {
		this(_id, _myname, _alias, _flags, _args, _parent, _favoriteIndex, _isDirectory, true);
	}

	public String toString() {
		return ("configScript: name:" + myname + " alias:" + alias + " flags 0x" + Integer.toHexString(getFlags())
				+ " Arglist:" + args + " parent=" + parent + " favoriteIndex=" + favoriteIndex + " isDIr="
				+ isDirectory + "\n");
	}

	public void setArgs(String args) {
		this.args = args;
	}

	/**
	 * Items are joined with spaces, and an item holding a space is wrapped in single quotes; the
	 * leading space is dropped. For example {"-v","a b"} gives "-v 'a b'". A null array leaves
	 * args unchanged, and an empty array gives "".
	 */
	public void setArgs(String argv[]) {
		if (argv != null) {
			int i;
			for (args = "", i = 0; i < argv.length; i++) {
				if (argv[i].indexOf(' ') >= 0)
					args += (" '" + argv[i] + "'");
				else
					args += (" " + argv[i]);
			}

			if (args.length() > 0)
				args = args.substring(1);
		}
	}

	public String getArgs() {
		// Never returns null, so callers such as getFullCmd can split the result directly.
		return ((args == null || args.length() == 0) ? "" : args);
	}

	/**
	 * Only the first line is read, through FilerootFile when the script runs as root. Must not be
	 * called for executables.
	 */
	private String getScriptShellLine() throws IOException {
		if (getFlag(FLG_IS_EXECUTABLE))
			throw new RuntimeException("Unexpected call");

		InputStream fis;
		if (getFlag(FLG_RUN_AS_ROOT)) {
			FilerootFile file;
			file = new FilerootFile(this.getRealpath());

			fis = file.getInputStream();
		} else
			fis = new FileInputStream(this.getRealpath());

		DataInputStream in = new DataInputStream(fis);
		String firstLine = (in.readLine());

		try {
			in.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (firstLine == null)
			throw new IOException("Empty Script");

		String interpreter;
		if (!firstLine.startsWith("#!"))
			interpreter = androidSH.getShellFullPath();
		else {
			// The text after "#!" with leading spaces removed, e.g. "#! /system/bin/sh -x" gives
			// "/system/bin/sh -x". Without a shebang the default shell path is used instead.
			interpreter = firstLine.substring(2);

			while (interpreter.startsWith(" "))
				interpreter = interpreter.substring(1);

			if (!interpreter.startsWith("/"))
				throw new IOException("Interpreter must start with /");

			// Only the first word, the interpreter path, is checked for existence; the rest stays
			// for CmdSplitter.
			String vec[] = interpreter.split(" ", 2);
			FilerootFile file = new FilerootFile(vec[0]);
			if (!file.exists())
				throw new IOException(vec[0] + " does not exist");
		}

		return (interpreter);
	}

	private Exception fullCmdException = null;
	private boolean askedFullCmd = false;
	
	/**
	 * Throws until getFullCmd has run once. The stored exception is not cleared by a later
	 * successful getFullCmd.
	 */
	public Exception getFullCmdException()
	{
		if (!askedFullCmd)
			throw new RuntimeException("Cmd not asked");
		
		return (fullCmdException);
	}
	/**
	 * Gives [path, args...] for executables, or [interpreter words..., path, args...] otherwise.
	 * The interpreter word is passed through Preferences.getExecShellLine.
	 */
	public String[] getFullCmd() {
		String fullCmd[];

		if (getFlag(FLG_IS_EXECUTABLE)) {
			fullCmd = new String[1];
			fullCmd[0] = getRealpath();
		} else {
			String cmd[] = null;

			try {
				String scriptShellLine;

				scriptShellLine = getScriptShellLine();

				try {
					cmd = CmdSplitter.split(scriptShellLine);
				} catch (ParseException e) {
					throw new IOException("Unable parse Shebang: " + e.getMessage());
				}
				cmd[0] = Preferences.getExecShellLine(cmd[0]);
				
			} catch (IOException e) {
				// Any shebang problem falls back to the default shell run alone, and the error is
				// kept for getFullCmdException.
				fullCmdException = e;
				
				cmd = new String[] { Preferences.getExecShellLine(androidSH.getShellFullPath()) };
			}

			fullCmd = new String[cmd.length + 1];
			System.arraycopy(cmd, 0, fullCmd, 0, cmd.length);
			fullCmd[cmd.length] = getRealpath();
		}

		{
			String addArgs[] = null;
			try {
				addArgs = CmdSplitter.split(getArgs());
			} catch (ParseException e) {
				// If the arguments can't be parsed, addArgs stays null, so nothing is appended and
				// null is returned.
				configScript.this.fullCmdException = e;
				// unparsable arguments leave no command at all
				fullCmd = null;
			}

			if (addArgs != null)
			{
				String tmp[] = new String[fullCmd.length + addArgs.length];
				System.arraycopy(fullCmd, 0, tmp, 0, fullCmd.length);
				System.arraycopy(addArgs, 0, tmp, fullCmd.length, addArgs.length);
				fullCmd = tmp;
			}
		}
		
		askedFullCmd = true;

		return (fullCmd);
	}

	public androidShellPty runAsync(termProcess$GUIHandlerControler gui, int ptyRows, int ptyCols, boolean stdinRequired,
			String extraParams[], String chDir) throws SMDaemon$ScriptCtl$ScriptCtlException {

		// Building the environment and writing shell happen under the object's lock, so runs
		// started from several threads can't interleave those steps.
		synchronized (this) {
				String extraEnv[];

				if (extraParams == null || extraParams.length == 0)
					extraEnv = new String[1];
				else {
					extraEnv = new String[extraParams.length + 1];
					System.arraycopy(extraParams, 0, extraEnv, 0, extraParams.length);
				}

				// SM_ALIAS always takes the last slot after the caller's entries, e.g. {"A=1"}
				// becomes {"A=1","SM_ALIAS=x"}.
				extraEnv[extraEnv.length - 1] = "SM_ALIAS=" + alias;

				shell = new androidShellPty(gui, this, ptyRows, ptyCols, stdinRequired, extraEnv, chDir);

				return (shell);
		}
	}

	public String getRealpath() {
		return (myname);
	}

	public String getBaseName() {
		// "/a/b.sh" gives "b.sh". split drops trailing empty strings, so "/a/" gives "a", and "/"
		// gives an empty array and throws.
		String vec[] = myname.split("/");
		if (vec.length <= 0)
			throw new RuntimeException("Strange name X" + myname + "X");

		return (vec[vec.length - 1]);
	}

	public String getAlias() {
		return (alias);
	}

	public void setAlias(String alias) {
		if (alias != null)
			this.alias = alias;
	}

	/**
	 * Flags are compared through configScriptFlags.equals; id and selected are left out.
	 */
	public boolean equals(Object o) {
		configScript c = (configScript) o;

		return (super.equals(c) && c.alias.equals(alias) && c.myname.equals(myname) && c.args.equals(args)
				&& c.parent.equals(parent) && c.favoriteIndex == favoriteIndex && c.isDirectory == isDirectory);
	}

	@Override
	public int compareTo(configScript other) {
		// The executable bit is masked out so it never affects the order.
		int myflags = getFlags() & ~(configScriptFlags.FLG_IS_EXECUTABLE), oflags = other.getFlags()
				& ~(configScriptFlags.FLG_IS_EXECUTABLE);

		// If only one script is a favorite, it sorts first: if this one has FLG_FAVORITE, the
		// result is 0 - 4 = -4.
		if (((myflags & FLG_FAVORITE) ^ (oflags & FLG_FAVORITE)) != 0) 
			return ((oflags & FLG_FAVORITE) - (myflags & FLG_FAVORITE));

		// If one side has no flags left and the other has some, the one with flags sorts first
		// (myflags 0, oflags 1 gives 1). Two non-zero flag sets are not compared further here.
		if ((myflags == 0 || oflags == 0) && (myflags | oflags) != 0)
			return (oflags - myflags);

		if (favoriteIndex < other.favoriteIndex)
			return (-1);
		else if (favoriteIndex > other.favoriteIndex)
			return (1);

		return (alias.compareTo(other.alias));
	}

	public String getParent() {
		return (parent);
	}

	public int getFavoriteIndex() {
		return (favoriteIndex);
	}

	public boolean getIsDirectory() {
		return (isDirectory);
	}

	public String getRunDir() {
		return (null);
	}

	public long getId() {
		return (id);
	}
	
	public long setId(long _id) {
		id = _id;
		return (_id);
	};
	
	/**
	 * The last pty created by runAsync, written under the object's lock.
	 */
	androidShellPty shell;
}
