/*
 * Runs scripts and file commands through the app's own daemon classes under Robolectric and checks
 * what comes back from the native side. setUp resets the shared static root mode to user mode and
 * gives every test the same cache folder "t", where scripts, logs and test files are written and
 * where launched scripts start. SMDaemon.userDaemon and SMDaemon.rootDaemon are static and outlive
 * a single test. Tests that need a freshly started daemon first end the running one, either with a
 * kill or by calling the private stop through reflection.
 */
package os.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;

/** The native layer (libsmexec, smd, smc) driven through the app's own daemon classes. */
@RunWith(RobolectricTestRunner.class)
public class SMDaemonTest {

  private Context ctx;
  /**
   * Working folder handed to every launched script; the pty test checks that pwd prints exactly
   * this path.
   */
  private File dir;

  @Before
  public void setUp() throws IOException {
    ctx = SManagerApp.getContext();
    // Every later FilerootFile and daemon call relies on this, so a failed init stops the test
    // here instead of later.
    assertTrue(FilerootFile.initFilerrot(ctx));
    // Root mode is static, so a test that ended while still in root mode would otherwise leak it
    // into the next one.
    SMDaemon.setRootMode(false);
    dir = new File(ctx.getCacheDir(), "t");
    // The folder survives between tests, so mkdirs may return false here; its result is
    // deliberately not checked.
    dir.mkdirs();
  }

  /**
   * Overwrites any existing file; a name with a subfolder, such as "x/f\tg", needs that folder to
   * exist already or FileOutputStream throws.
   */
  private String script(String name, String text) throws IOException {
    File f = new File(dir, name);
    FileOutputStream o = new FileOutputStream(f);
    o.write(text.getBytes("UTF-8"));
    o.close();
    return f.getPath();
  }

  /**
   * SM_ALIAS=t is what the pty test expects $SM_ALIAS to print, and 7 and "launcher" come back as
   * scriptId and launcher after a reattach.
   */
  private SMDaemon$ScriptCtl start(boolean tty, String log, String... argv) throws Exception {
    return new SMDaemon$ScriptCtl(ctx, false, tty, new String[] {"SM_ALIAS=t"}, 7, "launcher", log,
        argv, dir.getPath());
  }

  /** Reads the script's output until the daemon closes the ptm socket; a replay starts it over. */
  private static String output(SMDaemon$ScriptCtl s) throws Exception {
    StringBuilder sb = new StringBuilder();
    byte[] b = new byte[1024];
    try {
      for (;;) {
        try {
          int n = s.read(b);
          sb.append(new String(b, 0, n, "UTF-8"));
        } catch (SMDaemon$ScriptCtl$ScriptNewBuffException replay) {
          // Without this reset the text read before the replay would appear twice.
          sb.setLength(0); // the whole kept output follows
        }
      }
    } catch (IOException closed) {
    }
    return sb.toString();
  }

  @Test
  public void scriptRunsOnPtyWithOutputExitCodeAndPid() throws Exception {
    SMDaemon$ScriptCtl s = start(true, null, "sh",
        script("a.sh", "echo hello $1 $SM_ALIAS; pwd; [ -t 0 ] && echo tty; echo $$ >pid; exit 5"), "world");
    String out = output(s);
    assertTrue(out, out.contains("hello world t"));
    // On a pty the newline is turned into "\r\n", so the path must be followed by exactly that.
    assertTrue(out, out.contains(dir.getPath() + "\r\n"));
    assertTrue(out, out.contains("tty"));
    assertEquals(5, s.getRetCode());
    // output returns only once the socket is closed, so by then the script has ended.
    assertFalse(s.isRunning());
    assertEquals(new String(java.nio.file.Files.readAllBytes(new File(dir, "pid").toPath())).trim(),
        "" + s.getPid());
  }

  @Test
  public void backgroundScriptWritesItsLog() throws Exception {
    File log = new File(dir, "bg.log");
    // Without a pty, [ -t 1 ] fails and "no tty" is printed; stderr is redirected as well, so both
    // lines must end up in the log, in order.
    SMDaemon$ScriptCtl s = start(false, log.getPath(), "sh", "-c", "[ -t 1 ] || echo no tty; echo err >&2");
    // Called only to wait for the end; the text itself goes to the log, not to the reader.
    output(s);
    assertEquals(0, s.getRetCode());
    // Plain "\n" here, since no pty translates the newlines.
    assertEquals("no tty\nerr\n", new String(java.nio.file.Files.readAllBytes(log.toPath())));
  }

  /** Ends the user daemon an earlier test started in its own data dir: the next command starts one here. */
  private static void endDaemon() throws Exception {
    ArrayList<String> out = new ArrayList<String>();
    // The first output line of getpid is the daemon's pid.
    assertEquals(0, SMDaemon.userDaemon.executeCommand(out, "getpid"));
    Runtime.getRuntime().exec(new String[] {"kill", "-9", out.get(0)}).waitFor();
    String[] fds;
    // list() gives null once the /proc entry is gone, so the loop waits until the killed daemon
    // has closed all its descriptors before the next command can start a new one.
    while ((fds = new File("/proc/" + out.get(0) + "/fd").list()) != null && fds.length > 0)
      Thread.sleep(10);
  }

  @Test
  public void secondClientReattachesToRunningScript() throws Exception {
    endDaemon();
    File go = new File(dir, "go");
    // The shell polls for the go file every 0.05 s, up to 200 times, so "after" and exit 3 come
    // only once the test creates the file, leaving time to reattach while the script is still
    // running.
    SMDaemon$ScriptCtl s = start(true, null, "sh", "-c", "echo before; i=0; while [ ! -e " + go
        + " ] && [ $i -lt 200 ]; do sleep 0.05; i=$((i+1)); done; echo after; exit 3");
    // a new app process: its own connection to the same user daemon
    Vector<SMDaemon$ZombieProcess> zombies = new SMDaemon$SMDaemonBase(false).reattach();
    assertEquals(1, zombies.size());
    SMDaemon$ZombieProcess z = zombies.get(0);
    assertEquals(s.getPid(), z.pid);
    assertEquals(7, z.scriptId);
    assertEquals("launcher", z.launcher);
    assertTrue(z.runningOnTTY);
    // A control built from the ZombieProcess instead of a launch, as another app process would do.
    SMDaemon$ScriptCtl again = new SMDaemon$ScriptCtl(z);
    // Asked for before go exists, so "before" can only arrive through the kept buffer; output
    // restarts on the replay.
    again.requestFromBuffer();
    go.createNewFile();
    String out = output(again);
    assertTrue(out, out.contains("before") && out.contains("after"));
    assertEquals(3, again.getRetCode());
  }

  @Test
  public void filerootFileCommandsActOnTempFolder() throws Exception {
    String d = dir.getPath();
    FilerootFile x = new FilerootFile(d + "/x");
    x.mkdirs();
    // A tab in the name checks that names keep their tabs when they come back through the daemon's
    // listing.
    script("x/f\tg", "data");
    FilerootFile[] list = new FilerootFile(d + "/x").listFiles(false);
    assertEquals(1, list.length);
    FilerootFile f = list[0];
    assertEquals("f\tg", f.getName());
    assertEquals(4, f.getSize());
    // 0640 octal is rw for the owner, r for the group and nothing for others, hence "-rw-r-----".
    assertTrue(f.chmod(0640));
    // A fresh object from the real path, so the permissions are read anew rather than taken from
    // f.
    assertEquals("-rw-r-----", new FilerootFile(f.getRealPath()).getPermisionsStr());
    assertTrue(f.linkTo(new FilerootFile(d + "/ln"), false));
    FilerootFile ln = new FilerootFile(d + "/ln");
    assertTrue(ln.isLink() && ln.exists() && !ln.isDirectory());
    // Copies the folder x with its file, which is read back under w after the rename.
    assertTrue(x.copyToSameClass(new FilerootFile(d + "/z"), false, null));
    assertTrue(new FilerootFile(d + "/z").renameTo(new FilerootFile(d + "/w")));
    assertEquals("data", new FilerootFile(d + "/w/f\tg").readText());
    assertTrue(new FilerootFile(d + "/w").deleteReal());
    assertFalse(new File(d + "/w").exists());
    assertFalse(new FilerootFile(d + "/w").exists());
    try {
      new FilerootFile(d + "/w").listFiles(false);
      fail();
    } catch (SMBFilerootException gone) {
      assertEquals(SMBFilerootException.ENOENT, gone.id); // the daemon answers the errno
    }
    // a file the app cannot open itself goes through the daemon
    java.io.OutputStream o = new Exec.AttachedFileOutputStream(d + "/att");
    o.write("through smd".getBytes());
    o.close();
    java.io.InputStream in = new Exec.AttachedFileInputStream(d + "/att");
    assertEquals("through smd", new java.util.Scanner(in).nextLine());
    in.close();
  }

  @Test
  public void rootModeUsesSuOrFallsBackToUserWithMessage() {
    SMDaemon.setRootMode(true);
    ArrayList<String> out = new ArrayList<String>();
    // ls must succeed both with root and after falling back to user mode, so either branch below
    // is accepted.
    assertEquals(0, SMDaemon.ls(out, "-l", "-d", "/"));
    // Lets the toast posted to the main looper be shown before it is checked.
    shadowOf(Looper.getMainLooper()).idle();
    if (SMDaemon.getRootMode()) {
      assertEquals(null, ShadowToast.getLatestToast());
    } else {
      assertEquals(ctx.getText(R.string.unablegrantroot).toString(), ShadowToast.getTextOfLatestToast());
    }
    SMDaemon.setRootMode(false);
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void refusedRootFallsBackToUserWithMessage() throws Exception {
    // su as a SuperSU >= 1.93 is started ("su --mount-master"): this machine's su refuses that
    java.lang.reflect.Field type = os.devwom.smbrowserlibrary.utils.SuperUser.class.getDeclaredField("type");
    java.lang.reflect.Field version = os.devwom.smbrowserlibrary.utils.SuperUser.class.getDeclaredField("version");
    type.setAccessible(true);
    version.setAccessible(true);
    Object oldType = type.get(null);
    int oldVersion = version.getInt(null);
    // Enum.valueOf is used raw because the field's enum type is known only at run time; the old
    // values are kept for the finally block.
    type.set(null, Enum.valueOf((Class) type.getType(), "SuperSU"));
    version.setInt(null, 2);
    // a root daemon an earlier test connected would answer: this one has to be started
    java.lang.reflect.Field fd = SMDaemon$SMDaemonBase.class.getDeclaredField("Fd");
    java.lang.reflect.Method stop = SMDaemon$SMDaemonBase.class.getDeclaredMethod("stop");
    fd.setAccessible(true);
    stop.setAccessible(true);
    // A non-null Fd means a root daemon is already connected; it is stopped so that setRootMode
    // has to start su now.
    if (fd.get(SMDaemon.rootDaemon) != null)
      stop.invoke(SMDaemon.rootDaemon);
    try {
      SMDaemon.setRootMode(true);
      ArrayList<String> out = new ArrayList<String>();
      assertEquals(0, SMDaemon.ls(out, "-l", "-d", dir.getPath()));
      // The listing is tab-separated, and its last field is the folder name "t", which shows the
      // fallback daemon answered.
      assertTrue(out.toString(), out.get(0).endsWith("\tt"));
      assertFalse(SMDaemon.getRootMode());
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(ctx.getText(R.string.unablegrantroot).toString(), ShadowToast.getTextOfLatestToast());
    } finally {
      // Root mode itself is not reset here; setUp switches it off before the next test.
      type.set(null, oldType);
      version.setInt(null, oldVersion);
    }
  }
}
