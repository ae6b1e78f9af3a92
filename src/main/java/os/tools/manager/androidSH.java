/*
 * Finds the su and sh binaries once, when the class loads, and builds shell launch commands from
 * them. An instance keeps one shell process open: write sends text, readLineOut returns stdout one
 * line at a time, and stderr is drained on its own thread. execCommandReadERROUT runs a command
 * string in a fresh shell and returns its stdout and stderr with OUT: and ERR: prefixes, or throws
 * on a non-zero exit.
 */
package os.tools.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.utils.SuperUser;

public class androidSH {

	private static final String LOG_TAG = androidSH.class.getName();
	private static String SU_SHELL = null;
	private static String SH_SHELL = null;
	private static String SH_NAME = null;
	/**
	 * Holds one flag per search folder saying whether su exists there, filled by testShells and
	 * reported by getSuFile.
	 */
	static boolean[] suFile;
	
	
	static {
		testShells();
	}
	private static String getShell_base(boolean root) {
		return root?SU_SHELL:SH_SHELL;
	}
	
	public static String[] getShell(boolean root) {
		// Root shells use SuperUser's launch arguments, while plain shells run the sh path that
		// testShells found.
		return root?SuperUser.getSuLaunchArgs():new String[]{getShell_base(false)};
	}
    
	private static void testShells() {
		String[] folders = { "/system/bin/", "/system/xbin/", "/bin/", "/sbin/" };
		String[] shNames = { "sh", "bash", "ash", "csh" };
		suFile = new boolean[folders.length];
		boolean su_found = false;
		// Checks for su up to 10 times, 10 ms apart; the first folder in list order that has it
		// wins, and /system/bin/su is used when none is found.
		for (int k = 0; k < 10; k++) {
			for (int i = 0; i < folders.length; i++) {
				File tmp = new File(folders[i] + "su");
				suFile[i] = tmp.exists();
				if (!su_found)
					su_found = suFile[i];
			}
			if (su_found) {
				for (int i = 0; i < folders.length; i++) {
					if (suFile[i]) {
						SU_SHELL = folders[i] + "su";
						break;
					}
				}
				break;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
		// Shell names are tried in order, each across all folders, so sh in any folder is
		// preferred over bash in /system/bin.
		for (int i = 0; i < shNames.length; i++) {
			SH_NAME = shNames[i];
			for (int j = 0; j < folders.length; j++) {
				File tmp = new File(folders[j] + SH_NAME);
				if (tmp.exists()) {
					SH_SHELL = folders[j] + SH_NAME;
					break;
				}
			}
			if (SH_SHELL != null) {
				break;
			}
		}
		if(SU_SHELL==null)SU_SHELL="/system/bin/su";
		if (SH_SHELL == null) {
			SH_NAME = null;
			// Thrown from the static initializer, so a device with no shell found makes the class
			// unusable.
			throw new RuntimeException("sh not found");
		}
	}

	public static String getSuFile() {
		String ret = "";
		for (int i = 0; i < suFile.length; i++) {

			// Each flag is preceded by a space, e.g. " true false false false".
			ret += " " + suFile[i];
		}
		return ret;
	}

	public static String getShellName() {
		return SH_NAME;
	}
    
	public static String getShellFullPath() {
		return SH_SHELL;
	}

	Process process;
	OutputStream stdin = null;
	InputStream stdout = null;

	/*
	 * Crea un nuevo shell, root==true asigna permisos super de root
	 */
	public androidSH(boolean root) throws IOException {
		process = Runtime.getRuntime().exec(getShell(root));
		stdin = process.getOutputStream();
		final InputStream errorStream = process.getErrorStream();
		stdout = process.getInputStream();
        // Reads stderr until it ends, so the shell never blocks on a full error pipe while only
        // stdout is read.
        new Thread(androidSH.class.getName()){
        public void run(){
			try {
				while(errorStream.read() != -1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				errorStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        }.start();
	}

	public void write(String data) throws IOException {
		this.stdin.write(data.getBytes());
        this.stdin.flush();
        
	}

	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	byte[] toRead = new byte[1024];
	String buff = "";

	public String readLineOut() throws IOException {
		// Appends 1024-byte chunks until a newline is buffered; a read of zero or less throws, so
		// a closed shell never returns a partial line.
		while (buff.indexOf('\n') < 0) {
			int n = this.stdout.read(toRead);
			if (n <= 0) {
				throw new IOException("EOF SM read=" + n + " space=" + toRead.length);
			} else
				buff = buff + new String(toRead, 0, n);
		}
		// Returns the text before the first newline and keeps the rest: a buffer of "a\nb" returns
		// "a" and leaves "b".
		String r[] = buff.split("\n", 2);
		if (r[1] == null)
			buff = "";
		else
			buff = r[1];

		return r[0];
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Sends exit to the shell when this wrapper is garbage-collected.
			this.stdin.write("exit\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.finalize();
	}

	public void flush() throws IOException {
		this.stdin.flush();
	}

	public static String execCommandReadERROUT(boolean root, String commands) throws IOException {
		int aux;
		Process process = Runtime.getRuntime().exec(getShell(root));
		OutputStream outStream = process.getOutputStream();
		InputStream errorStream = process.getErrorStream();
		InputStream inputStream = process.getInputStream();
		BufferedReader bos = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
		final BufferedReader bes = new BufferedReader(new InputStreamReader(errorStream), 8 * 1024);
		commands = commands.trim();
		// strip trailing semicolons and append ';exit' so the shell terminates
		while (commands.substring((aux = commands.length()) - 1).equals(";")) {
			commands = commands.substring(0, aux - 1);
		}
		commands += ";exit";
		commands += "\n";

		StringBuilder stdOutStream = new StringBuilder();
		final StringBuilder stdErrStream = new StringBuilder();
		Thread errThread = new Thread(androidSH.class.getName()) {
			public void run() {
				String e;
				try {
					while ((e = bes.readLine()) != null) {
						stdErrStream.append("ERR:" + e + "\n");
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		};
		errThread.start();
		String s = "";
		try {
			outStream.write(commands.getBytes());
			outStream.flush();
			// stdout is read to its end while stderr is drained on its own thread; stderr lines
			// are appended after all stdout lines.
			while ((s = bos.readLine()) != null) {
				stdOutStream.append("OUT:" + s + "\n");
			}
			// The join is retried after interruption so the ERR lines are complete before they are
			// appended.
			while (errThread.isAlive()) {
				try {
					errThread.join();
				} catch (InterruptedException e) {
				}
			}
			stdOutStream.append(stdErrStream);
		} catch (IOException ex) {
			ex.printStackTrace();

			// A read or write failure returns null, unlike a non-zero exit status, which throws.
			return null;
		}
		// Waiting is retried after interruption; a non-zero exit status throws IOException with
		// the code.
		while (true) {
			try {
				if ((aux = process.waitFor()) != 0)
					throw new IOException("Ret Err=" + aux);
			} catch (InterruptedException e) {
				continue;
			}
			if ((aux = process.exitValue()) != 0)
				throw new IOException("Ret Err=" + aux);
			break;
		}
		return stdOutStream.toString();
	}
}
