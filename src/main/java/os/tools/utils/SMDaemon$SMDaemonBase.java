/*
 * Manages one connection to an smd daemon whose mode, root or user, is fixed at construction.
 * executeCommand sends a command through sendCommand, which starts the daemon when there is no
 * connection, then reads lines until a "*<status>" line. start launches the daemon through a shell
 * and accepts its connection on a file socket. reattach instead reconnects to a daemon that is
 * already running and collects the scripts it still holds as ZombieProcess objects. linkToFd sets
 * Fd and both streams together, and stop clears them together.
 */
package os.tools.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import lombok.SneakyThrows;
import os.devwom.smbrowserlibrary.utils.SuperUser;
import os.tools.main.SManagerApp;
import os.tools.manager.androidSH;
import os.tools.scriptmanager.R;

class SMDaemon$SMDaemonBase {
  private static final String LOG_TAG = SMDaemon$SMDaemonBase.class.getName();
  /**
   * Shared by every instance, set once start succeeds for the user or root shell, and read only to
   * build the "Already starting" message.
   */
  private static boolean initedAnytimeU=false;
  private static boolean initedAnytimeR=false;
  private FileDescriptor Fd;
  private InputStream inputStream;
  private OutputStream outputStream;
  private int daemonpid;
  /**
   * True while start runs. If a command issued by linkToFd fails during start, sendCommand calls
   * start again; this flag makes that nested call throw, with the failure as its cause.
   */
  private boolean starting;
  private final boolean rootMode;
  /**
   * Cached answer of getEXTERNAL_STORAGE; stop clears it so that a new daemon is asked again.
   */
  private volatile String SM_EXTERNAL_STORAGE;
  /**
   * buff and toRead are reused by every executeCommand call, and executeCommand's lock serializes
   * those calls.
   */
  private final StringBuilder buff;
  private final byte[] toRead;

  SMDaemon$SMDaemonBase(boolean rootMode) {
    Fd=null;
    daemonpid=-1;
    starting=false;
    SM_EXTERNAL_STORAGE = null;
    buff = new StringBuilder();
    toRead = new byte[1024];

    this.rootMode = rootMode;
  }

  void deattach() {
    // Only a live connection is told to detach; a NOROOTException from it drops the connection.
    if (Fd != null) {
      try {
        // start() throws NOROOTException without declaring it
        if (false) {
          throw (SMDaemon$NOROOTException) null;
        }
        executeCommand(null, "deattach");
      } catch (SMDaemon$NOROOTException e) {
        e.printStackTrace();
        stop();
      }
    }
  }

  /**
   * Gives "<files dir parent>/.socket_smd_root" or ".../.socket_smd_user"; the name is passed to
   * smd at launch and is where reattach connects.
   */
  private String getReattachSocketName() {
    String socketBase = SManagerApp.getContext().getFilesDir().getParent()+"/.socket_smd";
    if (rootMode)
      socketBase += "_root";
    else 
      socketBase += "_user";
    return socketBase;
  }

  Vector<SMDaemon$ZombieProcess> reattach() {
    Vector<SMDaemon$ZombieProcess> zombies = new Vector<SMDaemon$ZombieProcess>();
    try {
      // start() throws NOROOTException without declaring it
      if (false) {
        throw (SMDaemon$NOROOTException) null;
      }
      if (Fd != null) {
        // Already connected: tell the daemon to reattach and return no zombies.
        executeCommand(null, "reattach");
      } else {
        int sock =Exec.connectfilesocket(getReattachSocketName());
        // -1 means nothing is listening on the reattach socket, so there is no running daemon and
        // no script to recover.
        if (sock == -1)
          return zombies;
        FileDescriptor Fd = Exec.createFd(sock);
        OutputStream writeStream = new FileOutputStream(Fd);
        InputStream readStream = new FileInputStream(Fd);
        int storedsock=-1;
        try {
          String socketBase = SManagerApp.getContext().getFilesDir().getParent()+"/.socket_reconnect";
          storedsock=Exec.openfilesocket(socketBase);
          if (storedsock<0) {
            throw new RuntimeException("Unable open socket");
          }
          // Protocol order: send the name of a listening socket; the daemon answers with a 4-byte
          // big-endian count; for each script it connects twice, ptm first and then gui, and sends
          // pid (int), script id (long), launcher string and one TTY flag byte. The accepts must
          // follow this order.
          Misc.writeStr(writeStream, socketBase);
          byte[] buff = new byte[4];
          Misc.readAll(readStream, buff, 0, 4);
          int zombiecount = Misc.getBigEndianInt(buff, 0);
          for (int i = 0; i < zombiecount; i++) {
            int ptmFD = Exec.acceptfilesocket(storedsock, 0);
            int guiFD = Exec.acceptfilesocket(storedsock, 0);
            int pid = Misc.getBigEndianInt(readStream);
            long scriptId = Misc.getBigEndianLong(readStream);
            String launcher = Misc.readString(readStream);
            Misc.readAll(readStream, buff, 0, 1);
            boolean runningOnTTY = buff[0] != 0;
            zombies.add(new SMDaemon$ZombieProcess(guiFD, ptmFD, scriptId, launcher,
                pid, rootMode, runningOnTTY));
          }
          if (Exec.closefilesocket(storedsock)!=0)
            throw new RuntimeException("Unable close filesocket");
          // The reattach socket becomes the command connection; linkToFd also reads the daemon pid
          // through it.
          linkToFd(sock);

          int sversion = -1;
          sversion = executeCommand(null, "version");
          // daemon protocol version this build expects
          if (sversion != 11) {
            // On a version mismatch, each recovered script gets signal 15 and has its descriptors
            // closed, the reconnect socket file is removed, and the daemon gets signal 9 before
            // the connection is dropped. The next command then starts a new daemon.
            for (SMDaemon$ZombieProcess i : zombies)
              executeCommand(null, "killpid", "15", i.pid+"");
            for (SMDaemon$ZombieProcess i : zombies) {
              Exec.close(i.guiFD.getFD());
              Exec.close(i.ptmFD.getFD());
            }
            zombies.clear();
            executeCommand(null, "rm", "-f", socketBase);
            executeCommand(null, "killpid", "9", daemonpid+"");
            stop();
          } else {
            // Same protocol version: confirm the reattach.
            executeCommand(null, "reattach");
          }
          
        } catch (IOException e) {
          // An I/O failure closes both sockets; zombies collected before it are still returned.
          e.printStackTrace();
          Exec.close(sock);
          if (storedsock>=0)
            Exec.closefilesocket(storedsock);
        }
        // writeStream and readStream stay open: they share sock, now the daemon connection
        // (closing them closes it on OpenJDK)
      }
    } catch (SMDaemon$NOROOTException e2) {
      // NOROOTException is not expected here, so it is rethrown unchecked.
      throw new RuntimeException("Unexpected", e2);
    }
    return zombies;
  }

  @SneakyThrows
  private synchronized void start(boolean usingRoot, Exception e) {
    if (starting)
      if (e==null)
        throw new RuntimeException("Already starting "+usingRoot+" "+rootMode+" "+SMDaemon.rootDaemon+" "+
            initedAnytimeR+" "+initedAnytimeU+" "+SuperUser.getName());
      else 
        throw new RuntimeException("Already starting "+usingRoot+" "+rootMode+" "+SMDaemon.rootDaemon+" "+
            initedAnytimeR+" "+initedAnytimeU+" "+SuperUser.getName(),e);

    starting=true;
    // Any existing connection is closed before it is replaced.
    if (Fd != null)
      stop();

    String socketBase = SManagerApp.getContext().getFilesDir().getParent()+"/.socket_smd";

    int smdSock=Exec.openfilesocket(socketBase);
    if (smdSock<0)
      throw new RuntimeException("Unable create socket "+socketBase);

    try {
			Process procs;
			procs = Runtime.getRuntime().exec(androidSH.getShell(usingRoot));
			procs.getOutputStream().write(("export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:" + Unpacker.getMyLibrariesPath() + "\n").getBytes());	
			procs.getOutputStream().write(("export PATH="+SManagerApp.getContext().getFilesDir().getParent()+"/bin:$PATH\n").getBytes());
			String exec="smd "+socketBase+" "+getReattachSocketName()+"\n";
			procs.getOutputStream().write(exec.getBytes());
			procs.getOutputStream().write(("exit\n").getBytes());
			procs.getOutputStream().flush();
			byte[] buff=new byte[125];
			int rr=procs.getInputStream().read(buff,0,buff.length);
			if(new String(buff,0,rr).startsWith("-"))
				throw new Exception("Unable launch smd");
		} catch (Exception e1) {
			Exec.close(smdSock);
			(new File(socketBase)).delete();
			starting=false;
			throw new SMDaemon$NOROOTException(SManagerApp.getContext().getText(R.string.unablegrantroot).toString());
		}
    
    // Waits for the launched smd to connect back to the listening socket.
    int ret=Exec.acceptfilesocket(smdSock,1);
    if (ret<0) {
      // starting is cleared on each failure path so that a later call can try again.
      starting=false;
      throw new RuntimeException("Unable accept smd socket");
    }

    linkToFd(ret);
    
    starting=false;
    if (usingRoot)
      initedAnytimeR=true;
    else initedAnytimeU=true;
  }
  
  private void linkToFd(int ret) {
    // Wraps the descriptor in streams, then runs "ls /" with its output ignored and "getpid",
    // which must give status 0 and exactly one line, parsed as daemonpid. Fd is already set, so
    // these commands do not start a daemon.
    Fd = Exec.createFd(ret);
    inputStream = new FileInputStream(Fd);
    outputStream = new FileOutputStream(Fd);
    ArrayList<String> tmp = new ArrayList<String>();
    executeCommand(null,"ls", "/");
    if (executeCommand(tmp, "getpid") != 0)
      throw new RuntimeException("Unable read daemon pid");
    if (tmp.size()!=1)
      throw new RuntimeException("Unexpected daemon pid output");
    daemonpid=java.lang.Integer.parseInt(tmp.get(0));
  }
  
  private synchronized void stop(){
		// After this, Fd is null and the next sendCommand starts a new daemon.
		SMDaemon.doCloses(Fd, inputStream, outputStream);
    inputStream=null;
    outputStream=null;
    Fd=null;
    SM_EXTERNAL_STORAGE = null;
  }

  /**
   * Starts the daemon when not connected. A failed write restarts it once and retries; a second
   * failure throws unchecked, wrapping the first failure.
   */
  private void sendCommand(String cmd, String... args) {
    if (Fd == null)
      start(rootMode, null);
    try {
			SMDaemon.sendCommand(cmd, args, outputStream);
		} catch (IOException e) {
      e.printStackTrace();
      stop();
      start(rootMode, e);
      try {
				SMDaemon.sendCommand(cmd, args, outputStream);
			} catch (IOException e1) {
				throw new RuntimeException(e);
			}
		}
  }
  
  /**
   * Returns the integer after "*" on the closing line, with the lines before it in out. For
   * example, lines "a", "b", "*0" give out [a, b] and return 0. A read error returns -1.
   */
  synchronized int executeCommand(ArrayList<String> out, String cmd, String... args) {
    sendCommand(cmd, args);
    int ret;
    try {
			ret = SMDaemon.readOut(toRead, buff, inputStream, out);
		} catch (IOException e) {
      e.printStackTrace();
      ret = -1;
    }
		return ret;
  }

  /**
   * Joins the output lines with "\n" and adds no trailing newline, so ["x","y"] gives "x\ny". A
   * non-zero status or no lines throws.
   */
  private String getEnvVar(String var) {
    ArrayList<String> out= new ArrayList<String>();
    if (executeCommand(out, "getenv", var) != 0)
      throw new RuntimeException("UX");
    if (out.size()<1)
      throw new RuntimeException("UX");
    StringBuilder ret =new StringBuilder();
    for (int i=0;i<out.size()-1;i++)
      ret.append(out.get(i)+"\n");
    ret.append(out.get(out.size()-1));
    return ret.toString();
  }

  final ArrayList<String> getBg_jobs() {
    ArrayList<String> out = new ArrayList<String>();
    try {
      // start() throws NOROOTException without declaring it
      if (false) {
        throw (SMDaemon$NOROOTException) null;
      }
      executeCommand(out,"getbgjobs");
    } catch (SMDaemon$NOROOTException e) {
      e.printStackTrace();
    }
    return out;
  }

  final synchronized String getEXTERNAL_STORAGE() {
    // The daemon is asked only when storage is emulated. A blank or relative answer is reset to
    // null, so the next call asks again; a valid one is kept until stop.
    if (SM_EXTERNAL_STORAGE == null &&
    		Misc.isStorageEmulated()) {
      SM_EXTERNAL_STORAGE = getEnvVar("EXTERNAL_STORAGE");
      if (SM_EXTERNAL_STORAGE.trim().equalsIgnoreCase("") || 
          !SM_EXTERNAL_STORAGE.startsWith("/"))
        SM_EXTERNAL_STORAGE = null;
    }
    return SM_EXTERNAL_STORAGE;
  }

}
