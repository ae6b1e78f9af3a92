/*
 * Controls one script run by the daemon. The main constructor builds an environment, has the
 * daemon start the script over two file sockets (ptm and gui), sends the environment, parameters
 * and working directory on gui, and keeps ptm for terminal traffic; the other constructor adopts a
 * ZombieProcess found by reattach. ptm traffic is framed with a 2-byte header: channel in the high
 * nibble, length in the low 12 bits. read returns channel-0 data and handles the other channels
 * itself, and a channel-1 frame stores the exit code. The exit code ends writes and wakes
 * getRetCode, both on this object's monitor.
 */
package os.tools.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Map;
import java.util.Vector;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;

public class SMDaemon$ScriptCtl {

  private final FileInputStream inputStream;
  private final OutputStream outputStream;
  private int pid;
  private final boolean rootMode;
  /**
   * Bytes of the current channel-0 frame that read has not yet returned.
   */
  private int remainingData = 0;

  private volatile boolean hasRetCode = false;

  /**
   * Meaningful only once hasRetCode is true.
   */
  private int retCode = -7777;

  protected final BufferingIOStream gui;

  protected void finalize() throws Throwable {
		// The ptm descriptor is closed directly first; errors from closing the streams afterwards
		// are ignored.
		Exec.close(inputStream.getFD());
		try {
			outputStream.close();
		} catch (Exception e) {}
		try {
			inputStream.close();
		} catch (Exception e) {}

		super.finalize();
	}

  public final int getPid() {
    return pid;
  }

  public SMDaemon$ScriptCtl(SMDaemon$ZombieProcess zombie) {
    mUTF8Encoder.onMalformedInput(CodingErrorAction.REPLACE);
    mUTF8Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

    // Reuses the zombie's ptm input stream and opens an output stream on the same descriptor.
    this.inputStream = zombie.ptmFD;
    try {
      this.outputStream = new FileOutputStream(zombie.ptmFD.getFD());
    } catch (IOException e) {
      throw new RuntimeException("UX", e);
    }
    this.gui = zombie.guiFD;
    this.pid =  zombie.pid;
    this.rootMode = zombie.asRoot;
  }

  /**
   * 
   * @param env Environment for running process
   * @param cwd Working directory, "/" when null
   * @throws SMDaemon$ScriptCtl$ScriptCtlException 
   */

  public SMDaemon$ScriptCtl(Context context, boolean rootMode, boolean runAsSh, String[] env,
      long scriptID, String scriptName, String options, String[] params, String cwd)
          throws SMDaemon$ScriptCtl$ScriptCtlException {

    mUTF8Encoder.onMalformedInput(CodingErrorAction.REPLACE);
    mUTF8Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

    // Order of entries: SM_API, SM_HOME, SM_VERSION and SM_VERSIONCODE when package info is found,
    // HOME if exporting is enabled, PATH, then the caller's env.
    Vector<String> par=new Vector<String>();
    par.add("SM_API="+android.os.Build.VERSION.SDK_INT);
    par.add("SM_HOME="+Preferences.getBaseDir());
    try {
      PackageInfo pi=context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      par.add("SM_VERSION="+pi.versionName);
      par.add("SM_VERSIONCODE="+pi.versionCode);
    } catch (PackageManager.NameNotFoundException e1) {
    }
    if (Preferences.getExportHome(context))
      par.add("HOME="+Preferences.getBaseDir());
    // A custom PATH template is expanded in two steps. First each $NAME becomes ${NAME}, then each
    // ${NAME} is replaced by its value from the system env (without HOME), SM_HOME, HOME and the
    // caller env. HOME is left out of the system loop so that its value follows the export
    // setting. For example, "$HOME/bin:$PATH" becomes "${HOME}/bin:${PATH}" and then
    // "/sdcard/sm/bin:/system/bin". All three branches append the package bin directory.
    if (Preferences.getOveridePath(context)) {
      String path=Preferences.getPathVar(context);
      if (path.length()>0) {
        Vector<String> orig=new Vector<String>();
        Map<String, String> sysEnv=System.getenv();
        for(String s : sysEnv.keySet()) {
          if(!s.equals("HOME")) {
            path=replaceFirstStep(s, path);
            orig.add(s+"="+sysEnv.get(s));
          }
        }
        path=replaceFirstStep("SM_HOME", replaceFirstStep("HOME", path));
        orig.add("SM_HOME="+Preferences.getBaseDir());
        if (Preferences.getExportHome(context))
          orig.add("HOME="+Preferences.getBaseDir());
        else
          orig.add("HOME="+sysEnv.get("HOME"));
        if (env!=null)
          for (int i=0;i<env.length;i++)
            orig.add(env[i]);

        for(String s : orig) {
          // A limit of 2 keeps any "=" inside the value.
          String[] envSplit=s.split("=",2);
          path=replaceSecondStep(envSplit[0],envSplit[1],path);
        }
        par.add("PATH="+path+":/data/data/"+context.getPackageName()+"/bin/");
      } else par.add("PATH="+System.getenv("PATH")+":/data/data/"+context.getPackageName()+"/bin/");
    } else par.add("PATH="+System.getenv("PATH")+":/data/data/"+context.getPackageName()+"/bin/");
    if (env!=null)
      for (int i=0;i<env.length;i++)
        par.add(env[i]);

    String[] envp=null;
    if (par.size()>0) {
      envp=new String[par.size()];
      for (int i=0;i<par.size();i++)
        envp[i]=par.get(i);
    }

    // The socket names are fixed and shared by all instances, so only one launch at a time may use
    // them.
    synchronized(SMDaemon$ScriptCtl.class) {

      // Uses the daemon that matches this script's mode, whatever the current default is.
      final SMDaemon$SMDaemonBase daemon = rootMode ? SMDaemon.rootDaemon : SMDaemon.userDaemon;

      String socketBase = SManagerApp.getContext().getFilesDir().getParent()+"/.socket_script_";
      final String ptmSocketName=socketBase+"ptm";
      final String guiSocketName=socketBase+"gui";
      final int ptmFdSock=Exec.openfilesocket(ptmSocketName);
      if (ptmFdSock<0) {
        throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable create ptm socket");
      }
      final int guiFdSock=Exec.openfilesocket(guiSocketName);
      if (guiFdSock<0) {
        Exec.close(ptmFdSock);
        throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable create gui socket");
      }

      int pid;
      try {
        // the daemon throws NOROOTException without declaring it
        if (false) {
          throw (SMDaemon$NOROOTException) null;
        }
        // The status of "sh" or "sh_bg" is the new script's pid; anything <= 0 is a failure.
        pid = daemon.executeCommand(null,
            runAsSh ? "sh" : "sh_bg",
                ptmSocketName,
                guiSocketName,
                Long.toString(scriptID),
                scriptName,
                options);
      } catch (SMDaemon$NOROOTException e1) {
        e1.printStackTrace();
        throw new SMDaemon$ScriptCtl$ScriptCtlException(e1.getMessage());
      }

      if (pid <= 0) {
        Exec.close(ptmFdSock);
        Exec.close(guiFdSock);
        SMsg.e(SMDaemon.LOG_TAG, "Unable create script pid="+pid);
        throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable create script pid="+pid);
      }

      // The daemon connects to ptm first and then to gui, so the accepts follow that order.
      int childFdPTM = Exec.acceptfilesocket(ptmFdSock, 1);
      if (childFdPTM < 0) {
        Exec.close(guiFdSock);
        throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable accept ptm socket");
      }

      int childFdGUI = Exec.acceptfilesocket(guiFdSock, 1);
      if (childFdGUI < 0) {
        Exec.close(childFdPTM);
        throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable accept gui socket");
      }

      FileDescriptor FdGUI = Exec.createFd(childFdGUI);

      try {
    	  // On gui the script receives the env count and strings, the params count and strings,
    	  // then cwd ("/" when null), all framed on channel 0.
    	  OutputStream fssend=new FileOutputStream(FdGUI);
    	  SMDaemon.writeStrs(fssend, envp,0);
    	  SMDaemon.writeStrs(fssend, params,0);

    	  if (cwd!=null) {
    		  SMDaemon.writeStr(fssend, cwd,0);
    	  } else SMDaemon.writeStr(fssend, "/",0);
    	  // flush, not close: closing would close FdGUI on OpenJDK, and gui reads it below
    	  fssend.flush();
      } catch (IOException e) {
        Exec.close(childFdPTM);
        Exec.close(FdGUI);
        e.printStackTrace();
        throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable send environment");
      }

      FileDescriptor FdPTM = Exec.createFd(childFdPTM);
      inputStream = new FileInputStream(FdPTM);
      outputStream = new FileOutputStream(FdPTM);
      gui = new BufferingIOStream(FdGUI);

      this.pid=pid;
      this.rootMode = rootMode;
      // When the daemon used is not the current default one, it is detached once the script has
      // been launched.
      if (rootMode != SMDaemon.rootMode)
        daemon.deattach();

    }
  }

	/**
	 * Rewrites $rep to ${rep} only when it is followed by ':', ' ', '$', '/', '.' or the end of
	 * the string. This keeps $HOMEDIR intact when rep is HOME; "$HOME:/x" becomes "${HOME}:/x".
	 */
	private String replaceFirstStep(String rep, String repl) {
    repl=repl.replaceAll("\\$"+rep+":", "\\${"+rep+"}:");
    repl=repl.replaceAll("\\$"+rep+" ", "\\${"+rep+"} ");
    repl=repl.replaceAll("\\$"+rep+"\\$", "\\${"+rep+"}\\$");
    repl=repl.replaceAll("\\$"+rep+"/", "\\${"+rep+"}/");
    repl=repl.replaceAll("\\$"+rep+"\\.", "\\${"+rep+"}\\.");
    return repl.replaceAll("\\$"+rep+"$", "\\${"+rep+"}");
  }

  private String replaceSecondStep(String rep, String with, String base) {
    // Replaces every ${rep} with the value.
    return base.replaceAll("\\$\\{"+rep+"\\}", with);
  }

	/**
	 * Fills b from index 0 until len bytes have arrived, retrying after InterruptedIOException.
	 * The exception is when onNoDataOnlyCloseThrow is set and nothing has been read yet: then it
	 * is rethrown, so read can give up between frames without losing half a header. A read of no
	 * bytes or end of stream throws "Closed".
	 */
	private static void readallUnIOInterruptible(InputStream in,
			byte[] b, int len, boolean onNoDataOnlyCloseThrow) throws IOException {
		int iter=0;
		while(len>0) {
			int lread;
			try {
				lread=in.read(b,iter,len);
			} catch (IOException e) {
				if (e instanceof InterruptedIOException) {
					if (onNoDataOnlyCloseThrow) {
						if (iter==0)
							throw e;
					}
					continue;
				}
				throw e;
			}
			if(lread<=0) {
				throw new IOException("Closed");
			}
			len-=lread;
			iter+=lread;

		}
	}

  /**
   * When the current frame is used up, reads 2-byte headers and hands non-zero channels to
   * procesOOBData until a channel-0 header gives the length. It then returns at most min(b.length,
   * remaining) bytes. For example, header 0x01 0x2C is channel 0 with 300 bytes; with a 256-byte b
   * it returns up to 256 and leaves 44. An interrupt becomes InterruptedException; any other
   * error, or a zero-length read, throws "Closed".
   */
  public int read(byte[] b) throws IOException,
      InterruptedException,
      SMDaemon$ScriptCtl$ScriptNewBuffException {
    int ret = 0;
    try {
      if (remainingData == 0) {
        byte[] lenData = new byte[2];
        // A non-zero high nibble makes the loop run at least once.
        lenData[0] = (byte) 0xf0;
        while((lenData[0] & 0xf0) != 0) {
        	readallUnIOInterruptible(inputStream, lenData, lenData.length, true);
          if((lenData[0] & 0xf0) != 0)
            procesOOBData(lenData);
          else
            remainingData = ((lenData[0] & 0x0f) << 8) | (lenData[1] & 0xff);
        }
      }
      int rreadOK = Math.min(b.length, remainingData);

      ret = inputStream.read(b, 0, rreadOK);

      if (ret > 0)
        remainingData -= ret;
    } catch (IOException e) {
      if (e instanceof InterruptedIOException)
        throw new InterruptedException();
      e.printStackTrace();
      if (ret == 0)
        ret = -7777;
    }
    if (ret <=0) {
      closeConnection();
      throw new IOException("Closed");
    }
    return ret;
  }

  private void closeConnection() {
  }

  /**
   * The payload must be exactly 4 big-endian bytes, checked after reading it. Channel 3 replaces
   * pid and channel 1 stores the exit code, which may arrive only once; notifyAll then wakes
   * getRetCode. Channel 2 throws before any payload is read.
   */
  private void procesOOBData(byte[] lenData) throws IOException, SMDaemon$ScriptCtl$ScriptNewBuffException {
    int channel = ((lenData[0] & 0xf0) >> 4);
    if (channel > 3)
      throw new RuntimeException("Unexpected channel "+channel);
    if (channel == 2)
      throw new SMDaemon$ScriptCtl$ScriptNewBuffException();
    int size=((lenData[0] & 0x0f) << 8) | (lenData[1] & 0xff);
    byte[] data = new byte[size];
    readallUnIOInterruptible(inputStream, data, size, false);
    if (size != 4)
      throw new RuntimeException("Unexpected Size");
    if (channel == 3) {
      pid = Misc.getBigEndianInt(data, 0);
    } else {
      synchronized (this) {
        if (hasRetCode)
          throw new RuntimeException("UX");
        retCode = Misc.getBigEndianInt(data, 0);
        hasRetCode = true;
        notifyAll();
      }
    }
  }

  /**
   * Scratch buffers for write(int): a code point is at most 2 chars and at most 4 UTF-8 bytes.
   */
  private final CharBuffer mWriteCharBuffer = CharBuffer.allocate(2);
  private final ByteBuffer mWriteByteBuffer = ByteBuffer.allocate(4);
  private final CharsetEncoder mUTF8Encoder = Charset.forName("UTF-8").newEncoder();

  public void write(byte[] b) throws IOException {
    write(b,0,b.length,0);
  }

  public void write(String st) throws IOException {
    try {
      // UTF-8 is supported on every Java platform, so this exception cannot occur.
      write(st.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {}
  }

  /**
   * Encodes one code point to UTF-8 and writes all of its encoded bytes.
   */
  public void write (int i) throws IOException
  {
    CharBuffer mWriteCharBuffer = this.mWriteCharBuffer;
    ByteBuffer mWriteByteBuffer = this.mWriteByteBuffer;
    CharsetEncoder mUTF8Encoder = this.mUTF8Encoder;
    mWriteCharBuffer.clear();
    mWriteByteBuffer.clear();

    // One char for the BMP, a surrogate pair above it; for example U+1F600 gives 2 chars and
    // encodes to F0 9F 98 80.
    char[] ca= Character.toChars(i);

    mWriteCharBuffer.array()[0] = ca[0];
    if (ca.length>1) {
      mWriteCharBuffer.array()[1] = ca[1];
    }
    mWriteCharBuffer.limit(ca.length);
    mUTF8Encoder.reset();
    // Malformed or unmappable input is replaced, as set up in the constructors.
    mUTF8Encoder.encode(mWriteCharBuffer, mWriteByteBuffer, true);
    mUTF8Encoder.flush(mWriteByteBuffer);

    write(mWriteByteBuffer.array(), 0, mWriteByteBuffer.position(),0);
  }

  private void write(byte[] b, int offset, int len,int channel) throws IOException {
    // Shares the lock with procesOOBData, so once the exit code is stored every write throws
    // HAS_RESULT.
    synchronized(this) {
      if (hasRetCode)
        throw new IOException(SMDaemon.HAS_RESULT);
      SMDaemon.write(outputStream, b, offset, len, channel);
    }
  }
  /**
   * Sends signal 9 through the daemon that matches this script's mode; true only when the status
   * is 0.
   */
  public boolean kill() {
    boolean ret;
    try {
      // the daemon throws NOROOTException without declaring it
      if (false) {
        throw (SMDaemon$NOROOTException) null;
      }
      final SMDaemon$SMDaemonBase daemon = rootMode ? SMDaemon.rootDaemon : SMDaemon.userDaemon;
      ret = daemon.executeCommand(null, "killpid", "9", ""+pid) == 0;
    } catch (SMDaemon$NOROOTException e) {
      e.printStackTrace();
      ret=false;
    }
    return ret;
  }

  public int getRetCode() {
    synchronized(this) {
      // Blocks until procesOOBData stores the exit code; interrupts are printed and the wait goes
      // on.
      while (!hasRetCode) {
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    return retCode;
  }

  public boolean isRunning() {
    return !hasRetCode;
  }

  public void setPtyWindowSize(int row, int col) {
    // A channel-1 frame of four big-endian ints: row, col, then 1 and 1; a failure is only
    // printed.
    byte[] data=new byte[16];
    Misc.putBigEndianInt(data, 0, row);
    Misc.putBigEndianInt(data, 4, col);
    Misc.putBigEndianInt(data, 8, 1);
    Misc.putBigEndianInt(data, 12, 1);
    try {
      write(data,0,data.length,1);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void setPtyUTF8Mode(boolean isUTF8Mode) {
    // A channel-3 frame of one byte, 1 for UTF-8 and 0 otherwise.
    byte[] b = new byte[1];
    b[0] = (byte) (isUTF8Mode ? 1 : 0);
    try {
      write(b,0,b.length,3);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void requestFromBuffer() throws IOException {
    // Null data sends only a channel-2 header with length 0.
    write(null, 0, 0, 2);
  }

  public boolean isRunningAsRoot() {
    return rootMode;
  }

}
