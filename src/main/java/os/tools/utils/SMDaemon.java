/*
 * Static entry point to the daemons. The static initializer creates a root and a user daemon,
 * reattaches each to any daemon already running, and keeps the recovered scripts until
 * removeZombies takes them. rootMode chooses what getDefaultDaemon returns, and the file commands
 * go through executeCommand, which drops to user mode when root fails. Also holds the wire helpers
 * shared with the daemon class, BgCommand and ScriptCtl: framed writes, string encoding, command
 * sending and status reading.
 */
package os.tools.utils;

import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import os.tools.main.SManagerApp;

public class SMDaemon {

	public static final String HAS_RESULT = "Has result";

	static final String LOG_TAG = SMDaemon.class.getName();

	private static final int SMD_VERSION = 11;

	/**
	 * Hands the list over once; later calls get null.
	 */
	public static Vector<SMDaemon$ZombieProcess> removeZombies() {
		Vector<SMDaemon$ZombieProcess> ret=zombiesScripts;
		zombiesScripts=null;
		return ret;
	}
	public static boolean df(ArrayList<String> out, String... args) {
		// True only when the status is 0.
		return executeCommand(out, "df", args) == 0;
	}
	/**
	 * Each frame has byte 0 = channel << 4 | length bits 8-11 and byte 1 = the low 8 bits, with at
	 * most 4095 bytes per frame. For example, 5000 bytes on channel 0 go out as 0x0F 0xFF plus
	 * 4095 bytes, then 0x03 0x89 plus 905. Null data sends one empty header; non-null data with
	 * size 0 only flushes.
	 */
	public static void write(OutputStream outputStream, byte[] data, int offset, int size,
			int oobChannel)
					throws IOException {
		byte[] header = new byte[2];
		if (data == null) {
			header[0] = (byte) ((oobChannel & 0x0f) << 4);
			header[1] = 0;
			outputStream.write(header);
		} else {
			int offs=0;
			int len = 0;
			while(offs < size) {
				len=Math.min(4095, size-offs);
				header[0]=(byte) (((len & 0xf00) >> 8) | ((oobChannel & 0x0f) << 4));
				header[1]=(byte) (len & 0xff);
				outputStream.write(header);
				outputStream.write(data,offset + offs,len);
				offs+=len;
			}
		}
		outputStream.flush();
	}
	static void writeStr(OutputStream fssend, String str, int OOBChannel) throws IOException {
		// A 4-byte big-endian length, then the UTF-8 bytes, each written as its own frame or
		// frames.
		byte[] s=Exec.toUTF8FromNative(str);
		byte[] size=new byte[4];
		Misc.putBigEndianInt(size,0,s.length);
		write(fssend,size,0,size.length,OOBChannel);
		write(fssend,s,0,s.length,OOBChannel);
	}
	static void writeStrs(OutputStream fssend, String[] cmd, int OOBChannel) throws IOException {
		// A 4-byte count, then each string as writeStr writes it.
		byte[] size=new byte[4];
		Misc.putBigEndianInt(size,0,cmd.length);
		write(fssend,size,0,size.length,OOBChannel);
		for (int i=0;i<cmd.length;i++) {
			writeStr(fssend, cmd[i], OOBChannel);
		}
	}
	static boolean rootMode = false;
	static final SMDaemon$SMDaemonBase rootDaemon;
	static final SMDaemon$SMDaemonBase userDaemon;

	static {
		// Must come before reattach, which calls Exec.
		Exec.ensureLoaded_native_Library();
		rootDaemon = new SMDaemon$SMDaemonBase(true);
		userDaemon = new SMDaemon$SMDaemonBase(false);
		// The root daemon is reattached first; the scripts from both daemons are merged.
		Vector<SMDaemon$ZombieProcess> zombies = rootDaemon.reattach();
		zombies.addAll( userDaemon.reattach() );
		zombiesScripts=zombies;
	}
	/**
	 * In root mode, a NOROOTException shows its message in a toast, switches to user mode and
	 * retries once; that retry runs in user mode, so a second failure throws. In user mode the
	 * first failure throws.
	 */
	private static synchronized int executeCommand(ArrayList<String> out, String cmd, String[] args) {
		int ret;
		try {
			// the daemon throws NOROOTException without declaring it
			if (false) {
				throw (SMDaemon$NOROOTException) null;
			}
			ret = getDefaultDaemon().executeCommand(out, cmd, args);
		} catch (SMDaemon$NOROOTException e) {
			e.printStackTrace();
			if (!rootMode)
				throw new RuntimeException("Unexpected");
			SManagerApp.post(new Runnable() {
				public void run() {
					Toast.makeText(SManagerApp.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
			setRootMode(false);
			ret = executeCommand(out, cmd, args);
		}
		return ret;
	}
	private static Vector<SMDaemon$ZombieProcess> zombiesScripts;

	public static synchronized void setRootMode(boolean mode) {
		// Detaches the current default daemon, flips the flag and reattaches the new default; any
		// scripts that reattach returns are dropped.
		if (mode != rootMode) {
			if (rootMode)
				rootDaemon.deattach();
			else userDaemon.deattach();
			rootMode = mode;
			getDefaultDaemon().reattach();
		}
	}

	public static synchronized boolean getRootMode() {
		return rootMode;
	}

	public static int ls(ArrayList<String> out, String... args) {
		return executeCommand(out, "ls" , args);
	}

	public static int du(ArrayList<String> out, String... args) {
		return executeCommand(out, "du" , args);
	}

	public static int realpath(ArrayList<String> out, String... args) {
		return executeCommand(out, "realpath" , args);
	}

	public static int ln(String... args) {
		return executeCommand(null, "ln" , args);
	}

	public static int chown(String... args) {
		return executeCommand(null, "chown" , args);
	}

	public static int chmod(String... args) {
		return executeCommand(null, "chmod" , args);
	}

	public static int mkdir(String... args) {
		return executeCommand(null, "mkdir" , args);
	}

	public static int mount(String... args) {
		// Runs through the daemon's "system" command with "mount" in front: mount("-o","x") sends
		// ["mount","-o","x"]. umount below does the same.
		String[] com=new String[args.length+1];
		System.arraycopy(args, 0, com, 1, args.length);
		com[0]="mount";
		return executeCommand(null, "system" , com);
	}
	public static ArrayList<String> mylsof(String str) {
		ArrayList<String> ret = new ArrayList<String>();

		int res = executeCommand(ret, "mylsof" , new String[]{str});

		// Null when the status is non-zero.
		if (res != 0)
			ret=null;
		return ret;
	}

	public static int umount(String... args) {
		String[] com=new String[args.length+1];
		System.arraycopy(args, 0, com, 1, args.length);
		com[0]="umount";
		return executeCommand(null, "system" , com);
	}

	public static int cp(String... args) {
		return executeCommand(null, "cp" , args);
	}

	public static int docat(String... args) {
		return executeCommand(null, "dc" , args);
	}

	public static int mkfifo(String... args) {
		return executeCommand(null, "mkfifo" , args);
	}

	public static int kill_bg_jobs() {
		// Null args send the command name alone.
		return executeCommand(null, "killbg" , (String[])null);
	}

	public static int killpid(String... args) {
		return executeCommand(null, "killpid" , args);
	}

	/**
	 * Runs the command on a BgCommand of the default daemon and waits for its status; -1 if
	 * setting it up fails.
	 */
	private static int execInBg(String executable, String... args) {
		int ret;
		try {
			SMDaemon$BgCommand bgc = new SMDaemon$BgCommand(getDefaultDaemon(), executable, args);
			ret = bgc.waitExit();
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	public static int bg_cp(String... args) {
		return execInBg("cp", args);
	}

	public static int bg_mv(String... args) {
		return execInBg("mv", args);
	}

	public static int bg_rm(String... args) {
		return execInBg("rm", args);
	}

	private static native int startnormaldaemon(int uid, String socketName);

	static void doCloses(FileDescriptor fd, InputStream inputStream,
			OutputStream outputStream) {
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Exec.close(fd);
	}

	static void sendCommand(String cmd, String[] args, OutputStream outputStream) throws IOException {
		int nargs=0;
		// Only trailing null arguments are dropped. The count written is 1 + nargs, so ["a", null]
		// sends 2, then the command and each argument.
		if (args!=null) nargs=args.length;
		while (nargs>0 && args!=null && args[nargs-1]==null) nargs--;
		Misc.writeBigEndian(outputStream, 1+nargs);
		Misc.writeStr(outputStream,cmd);
		for (int i=0;i<nargs;i++)
			Misc.writeStr(outputStream,args[i]);
	}

	static int readOut(byte[] buff, StringBuilder sb, InputStream osread, ArrayList<String> out) throws IOException {
		// out is cleared first. Null lines are skipped, and a line starting with "*" ends the loop
		// with its integer, so text after "*" that is not a number throws NumberFormatException.
		if (out!=null)	out.clear();
		for(;;) {
			String sc=BufferingIOStream.readLine(buff, sb, osread);
			if (sc!=null) {
				if (sc.startsWith("*"))
					return java.lang.Integer.parseInt(sc.substring(1));
				if (out!=null)
					out.add(sc);
			}
		}
	}

  public static SMDaemon$SMDaemonBase getDefaultDaemon() {
    return rootMode ? rootDaemon : userDaemon;
  }

  /**
   * Falls back from root to user mode in the same way as executeCommand.
   */
  public static String getEXTERNAL_STORAGE() {
    String ret;
    try {
      // the daemon throws NOROOTException without declaring it
      if (false) {
        throw (SMDaemon$NOROOTException) null;
      }
    	ret = getDefaultDaemon().getEXTERNAL_STORAGE();
    } catch (SMDaemon$NOROOTException e) {
      e.printStackTrace();
      if(!rootMode)
        throw new RuntimeException("Unexpected");
      SManagerApp.post(new Runnable() {
        public void run() {
          Toast.makeText(SManagerApp.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
      });
      setRootMode(false);
      ret = getEXTERNAL_STORAGE();
    }
    return ret;
  }

  public static ArrayList<String> getBg_jobs() {
    return getDefaultDaemon().getBg_jobs();
  }
}
