/*
 * Runs FilerootFile against real files in a temporary folder under Robolectric. It covers
 * installing the helper programs, creating, reading, listing, changing and deleting files, and
 * resolving file, content and document URIs. It also covers following links, cancelling a
 * background copy and reaching a root-only file. setUp clears the static isInited flag and calls
 * initFilerrot again, so every test starts from a fresh install. Most checks compare against the
 * real file system through java.io and java.nio, and one test looks for running processes in
 * /proc.
 */
package os.tools.fileroottypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.utils.Exec;
import os.tools.utils.SMDaemon;

/** Local files through FilerootFile, as the browser lists and changes them. */
@RunWith(RobolectricTestRunner.class)
public class FilerootFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Statics outlive a test while each test gets a new data folder: install again there.
		Field inited = FilerootFile.class.getDeclaredField("isInited");
		// isInited is private and static, so reflection is used to clear it; setBoolean takes null
		// because the field is static.
		inited.setAccessible(true);
		inited.setBoolean(null, false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity gives initFilerrot the data folder to install into. The test stops here if
		// the install reports failure.
		assertTrue(FilerootFile.initFilerrot(activity, true));
	}

	/** Another app's provider that shares a file by its path (the _data column). */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets the path before
		 * the query runs.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the URI and arguments: every query returns one row whose _data is path.
			MatrixCursor c = new MatrixCursor(new String[]{"_data"});
			c.addRow(new Object[]{path});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static String[] names(SMBFileroot[] files) {
		String[] n = new String[files.length];
		for (int i = 0; i < n.length; i++) n[i] = files[i].getName();
		// Sorted so comparisons do not depend on the order listFiles returns.
		Arrays.sort(n);
		return n;
	}

	@Test
	public void init() {
		// The helper programs are expected in a folder named bin beside the files folder, that is,
		// in the parent of getFilesDir().
		File bin = new File(activity.getFilesDir().getParent(), "bin");
		assertTrue(new File(bin, "smd").isFile());
		assertTrue(new File(bin, "smc").isFile());
		assertTrue(new File(bin, "sh").isFile());
	}

	@Test
	public void fileOps() throws Exception {
		String root = tmp.getRoot().getPath();
		FilerootFile dir = new FilerootFile(root);
		assertTrue(dir.exists());
		assertTrue(dir.isDirectory());

		// newChild only names a child; nothing exists on disk until mkdir.
		FilerootFile sub = dir.newChild("sub");
		assertFalse(sub.exists());
		sub.mkdir();
		assertTrue(new File(root, "sub").isDirectory());
		new FilerootFile(root + "/x/y").mkdirs();
		assertTrue(new File(root, "x/y").isDirectory());

		FilerootFile f = dir.newChild("f.txt");
		f.createWithText("hello");
		// A fresh object, so size and text are read from disk rather than from the object that
		// wrote them.
		f = new FilerootFile(root + "/f.txt");
		assertEquals(5, f.getSize());
		assertEquals("hello", f.readText());
		assertEquals("f.txt", f.getName());
		assertEquals(root + "/f.txt", f.getRealPath());
		assertEquals(root, f.getParentFile().getRealPath());
		// Compared in whole seconds, so a date stored with less precision still matches.
		assertEquals(new File(root, "f.txt").lastModified() / 1000, f.getLDate() / 1000);
		assertArrayEquals(new String[]{"f.txt", "sub", "x"}, names(dir.listFiles(false)));
		// Passing true keeps only folders, so f.txt drops out.
		assertArrayEquals(new String[]{"sub", "x"}, names(dir.listFiles(true)));
		// a listed archive carries its MIME type; a zip named .apk is an apk
		Files.write(new File(root, "x/y/z.zip").toPath(), new byte[]{'P', 'K', 3, 4, 0, 0});
		// Both files hold the same zip bytes; only the .apk name makes a.apk T_APK.
		Files.copy(new File(root, "x/y/z.zip").toPath(), new File(root, "x/y/a.apk").toPath());
		SMBFileroot[] packed = new FilerootFile(root + "/x/y").listFiles(false);
		// Sorted by name, a.apk comes before z.zip.
		Arrays.sort(packed, (a, b) -> a.getName().compareTo(b.getName()));
		assertEquals(MimeType$TiposMime.T_APK, packed[0].getTipoMime());
		assertEquals(MimeType$TiposMime.T_COMPRESS, packed[1].getTipoMime());

		assertTrue(f.chmod(0640));
		// reload() is needed before the permissions are read back.
		f.reload();
		assertEquals("-rw-r-----", f.getPermisionsStr());
		assertEquals(0640, f.getPermisions());

		// getUid gives the owner's name, not a number.
		assertEquals(Files.getOwner(new File(root, "f.txt").toPath()).getName(), f.getUid());

		assertTrue(f.copyTo(sub.newChild("g.txt")));
		assertTrue(f.linkTo(dir.newChild("ln"), false));
		// The link holds the absolute path of f.txt.
		assertEquals(root + "/f.txt", Files.readSymbolicLink(new File(root, "ln").toPath()).toString());
		FilerootFile other = dir.newChild("o.txt");
		other.createWithText("other contents");
		// o.txt replaces f.txt, so f now reads the other text. g.txt was copied earlier and still
		// reads "hello".
		assertTrue(new FilerootFile(root + "/o.txt").forceReplaceToFile(f));
		assertEquals("other contents", f.readText());
		assertTrue(dir.du() > 0);
		assertEquals("hello", new String(Files.readAllBytes(new File(root, "sub/g.txt").toPath())));
		assertTrue(f.renameTo(dir.newChild("h.txt")));
		// f is pointed at the new name, because the old object names a path that is gone.
		f = dir.newChild("h.txt");
		assertFalse(new File(root, "f.txt").exists());
		assertTrue(new File(root, "h.txt").exists());
		// sub still holds g.txt, so delete must remove a folder that is not empty.
		assertTrue(sub.delete());
		assertFalse(new File(root, "sub").exists());

		// content and file URIs open the same file
		SMBFileroot viaUri = FilerootFile.parseIntent(null, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "h.txt"))), null);
		assertEquals("other contents", viaUri.readText());
		Gallery.path = root + "/h.txt";
		Robolectric.setupContentProvider(Gallery.class, "h4.gallery");
		// The content URI is resolved through the _data column that Gallery returns.
		viaUri = FilerootFile.parseIntent(null, new Intent(Intent.ACTION_VIEW, Uri.parse("content://h4.gallery/images/7")), null);
		assertEquals(root + "/h.txt", viaUri.getRealPath());
		assertEquals("other contents", viaUri.readText());

		// a document picked on the primary volume and on a removable one (the id names the volume)
		ProviderInfo docs = new ProviderInfo();
		docs.authority = "com.android.externalstorage.documents";
		docs.packageName = "com.android.externalstorage";
		docs.name = "ExternalStorageProvider";
		// Registers a provider under the external storage authority that answers
		// DocumentsContract.PROVIDER_INTERFACE, so the URIs below count as documents.
		shadowOf(activity.getPackageManager()).addOrUpdateProvider(docs);
		shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(docs.packageName, docs.name),
				new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		// A document id is a volume, a colon, then a path; "primary" maps to the external storage
		// folder.
		viaUri = FilerootFile.parseIntent(null, new Intent(Intent.ACTION_VIEW, DocumentsContract.buildDocumentUri(docs.authority, "primary:Download/a.txt")), null);
		assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.txt", viaUri.getRealPath());
		// Any other volume id maps to /storage followed by that id.
		viaUri = FilerootFile.parseIntent(null, new Intent(Intent.ACTION_VIEW, DocumentsContract.buildDocumentUri(docs.authority, "1234-5678:Download/a.txt")), null);
		assertEquals("/storage/1234-5678/Download/a.txt", viaUri.getRealPath());
	}

	@Test
	public void aFileKeepsItsNameWhileAnotherThreadReloadsIt() throws Exception {
		FilerootFile file = new FilerootFile(tmp.newFile("a.txt").getPath());
		// the list's icon loader reloads an item while the list sorts by its name
		Thread loader = new Thread(() -> { for (int i = 0; i < 2000; i++) file.reload(); });
		loader.start();
		// Checks for as long as the loader runs; any moment where getName is not "a.txt" fails the
		// test.
		while (loader.isAlive())
			assertEquals("a.txt", file.getName());
	}

	@Test
	public void links() throws Exception {
		File target = tmp.newFile("t.txt");
		Files.write(target.toPath(), "abc".getBytes());
		// The target is relative, and getLink returns it as stored.
		Files.createSymbolicLink(new File(tmp.getRoot(), "l").toPath(), new File("t.txt").toPath());
		FilerootFile link = new FilerootFile(tmp.getRoot() + "/l");
		assertTrue(link.isLink());
		assertEquals("t.txt", link.getLink());
		assertFalse(link.isDeadlink());
		assertEquals("abc", link.readText());

		// a and b point at each other, so neither resolves and a counts as dead; d points at a
		// name that does not exist.
		Files.createSymbolicLink(new File(tmp.getRoot(), "a").toPath(), new File("b").toPath());
		Files.createSymbolicLink(new File(tmp.getRoot(), "b").toPath(), new File("a").toPath());
		assertTrue(new FilerootFile(tmp.getRoot() + "/a").isDeadlink());
		Files.createSymbolicLink(new File(tmp.getRoot(), "d").toPath(), new File("missing").toPath());
		assertTrue(new FilerootFile(tmp.getRoot() + "/d").isDeadlink());
	}

	private static boolean running(String cmdline) {
		// /proc/<pid>/cmdline holds a process's arguments, each ended by a NUL byte. Entries
		// without that file, and processes that end during the scan, throw and are skipped.
		for (File p : new File("/proc").listFiles())
			try {
				if (new String(Files.readAllBytes(new File(p, "cmdline").toPath())).equals(cmdline)) return true;
			} catch (Exception gone) {
			}
		return false;
	}

	@Test
	public void cancelEndsARunningBackgroundCopy() throws Exception {
		File src = tmp.newFile("s"), fifo = new File(tmp.getRoot(), "fifo");
		// mkfifo returns 0 on success.
		assertEquals(0, SMDaemon.mkfifo(fifo.getPath()));
		FilerootFile f = new FilerootFile(src.getPath());
		// Starts as true, so a false proves that copyToSameClass returned false.
		boolean[] copied = {true};
		// cp waits for a reader of the FIFO it writes to
		Thread copy = new Thread(() -> copied[0] = f.copyToSameClass(new FilerootFile(fifo.getPath()), false, null));
		copy.start();
		// The cp -a command from src to the fifo, in the NUL-separated form that cmdline uses.
		String cp = "cp\0-a\0" + src + "\0" + fifo + "\0";
		// Polls for up to 5 s (500 times 10 ms) until cp has started.
		for (int i = 0; !running(cp); i++) {
			assertTrue(i < 500);
			Thread.sleep(10);
		}
		// After cancelling, the copy must return false within 5 s, the cp process must be gone and
		// no background job may remain.
		f.cancelIOEvents();
		copy.join(5000);
		assertFalse(copy.isAlive());
		assertFalse(copied[0]);
		assertFalse(running(cp));
		assertTrue(SMDaemon.getBg_jobs().isEmpty());
	}

	@Test
	public void rootOnlyFileThroughTheRootDaemon() throws Exception {
		String secret = tmp.getRoot() + "/secret";
		// Reset in finally so root mode does not carry over to other tests.
		FilerootFile.setRootMode(true);
		try {
			OutputStream o = new Exec.AttachedFileOutputStream(secret);
			o.write("root only".getBytes());
			o.close();
			// Mode 0 leaves the file readable by root alone.
			assertTrue(new FilerootFile(secret).chmod(0));
			assertTrue(SMDaemon.getRootMode()); // su let the daemon start as root
			// The read must still succeed, which needs a process running as root.
			InputStream in = new Exec.AttachedFileInputStream(secret);
			assertEquals("root only", new java.util.Scanner(in).nextLine());
			in.close();
			assertEquals("----------", new FilerootFile(secret).getPermisionsStr());
		} finally {
			FilerootFile.setRootMode(false);
		}
	}
}
