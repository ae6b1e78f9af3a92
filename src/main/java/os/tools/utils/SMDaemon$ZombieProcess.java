/*
 * Holds a script that reattach found still running: the descriptors received for gui and ptm are
 * wrapped in streams, along with pid, script id, launcher, root flag and TTY flag, ready for
 * ScriptCtl to adopt.
 */
package os.tools.utils;

import java.io.FileInputStream;

public class SMDaemon$ZombieProcess{
  public final BufferingIOStream guiFD;
  public final FileInputStream ptmFD;
  public final long scriptId;
  public final String launcher;
  public final int pid;
  public final boolean asRoot;
  public final boolean runningOnTTY;

  SMDaemon$ZombieProcess(int guiFD, int ptmFD, long scriptId, String launcher,
      int pid, boolean asRoot, boolean runningOnTTY) {
    this.guiFD = new BufferingIOStream(Exec.createFd(guiFD));
    this.ptmFD = new FileInputStream(Exec.createFd(ptmFD));
    this.scriptId = scriptId;
    this.launcher = launcher;
    this.pid = pid;
    this.asRoot = asRoot;
    this.runningOnTTY = runningOnTTY;
  }
}
