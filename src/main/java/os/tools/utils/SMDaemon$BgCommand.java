/*
 * Runs one command in the background over its own daemon connection. The constructor holds the
 * SMDaemon class lock while it opens a listening file socket, asks the daemon to run "bg" with
 * that socket's name, and accepts the daemon's connection back; a non-negative result of "bg"
 * becomes the pid. sendCommand may be called once. waitExit reads the daemon's output up to the
 * status line, closes the connection and returns the status. If nothing was sent yet, waitExit
 * first sends "exit" with "-19".
 */
package os.tools.utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.tools.main.SManagerApp;

public class SMDaemon$BgCommand {
	private InputStream inputStream = null;
	private final FileDescriptor Fd;
	private final OutputStream outputStream;
	private final int pid;
	private boolean commandSent = false;
	
	SMDaemon$BgCommand(SMDaemon$SMDaemonBase mDaemon) throws IOException {
    int smdSock, csock;
    String socketName = SManagerApp.getContext().getFilesDir().getParent()+"/.socket_smd_bg";
    // The socket path is fixed, so every BgCommand shares it; the lock keeps two constructors from
    // opening and accepting on it at the same time.
    synchronized(SMDaemon.class) {
      smdSock=Exec.openfilesocket(socketName);
      if (smdSock<0) {
        throw new RuntimeException("Unable create socket "+socketName);
      }
      int ret = mDaemon.executeCommand(null, "bg", socketName);

      if (ret < 0) {
        Exec.close(smdSock);
        throw new IOException("Unable exec bg ret="+ret);
      }

      // Waits for the daemon to connect back on the socket it was told about in the "bg" command.
      csock = Exec.acceptfilesocket(smdSock,1);
      if (csock < 0)
        throw new RuntimeException("Unable accept smd socket");

      pid = ret;
    }

    Fd = Exec.createFd(csock);
		inputStream = new FileInputStream(Fd);
		outputStream = new FileOutputStream(Fd);
	}

	SMDaemon$BgCommand(SMDaemon$SMDaemonBase mDaemon, String executable, String... args)
    throws IOException {
    this(mDaemon);
    sendCommand(executable, args);
  }
	SMDaemon$BgCommand() throws IOException {
    this(SMDaemon.getDefaultDaemon());
  }

  public synchronized void sendCommand(String executable, String... args) throws IOException {
    if (commandSent)
      throw new RuntimeException("Command already sent");
    // Set before the write, so a write that fails still counts as sent and a second call throws.
    commandSent = true;
    SMDaemon.sendCommand(executable, args, outputStream);
  }
	
	public int getPid() {
		return pid;
	}
	
	public synchronized int waitExit() {
    if (!commandSent)
      try {
        sendCommand("exit", "-19");
      } catch (IOException e) {
        e.printStackTrace();
      }
		// A null stream means an earlier waitExit already closed the connection, so later calls,
		// including the one from finalize, return the stored status.
		if (inputStream == null)
			return ret;
		
		StringBuilder sb=new StringBuilder();
		byte[] buff=new byte[1024];
    try {
      ret = SMDaemon.readOut(buff,sb,inputStream,null);
    } catch (IOException e1) {
      e1.printStackTrace();
      ret = -1;
    }
    SMDaemon.doCloses(Fd, inputStream, outputStream);
		inputStream=null;
    return ret;
  }

  protected void finalize() throws Throwable {
    waitExit();
    super.finalize();
  }

  /**
   * Status from the first waitExit; -1 when reading the output failed.
   */
  private int ret;

}
