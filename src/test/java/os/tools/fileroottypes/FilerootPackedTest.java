/*
 * Builds archives in memory, opens them the way a tapped file is opened, through FilerootFile and
 * FilerootPacked.catchFileroot, and checks their members. A proxy stands in for the browser: it
 * records the root that catchFileroot passes to readDirectory and hands out the activity, and
 * open() reads that root back. tar(), zip() and yaffs2() each hold the same ENTRIES, and body()
 * gives every member its own contents. writeArchives also wraps the tar in gzip, bzip2 and an
 * Android backup, and splits it into parts. The tests check tar metadata, read-only access, nested
 * member URIs and the errors that corrupt archives raise.
 */
package os.tools.fileroottypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;

/** Archives opened as the browser opens a tapped file: FilerootPacked.catchFileroot on a FilerootFile. */
@RunWith(RobolectricTestRunner.class)
public class FilerootPackedTest {
	private static final String TEXT = "hello from inside the archive\n";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private SMBFileroot opened;
	private FileBrowserExecutor executor;

	@Before
	public void setUp() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Installs FilerootFile the same way FilerootFileTest does; the return value is not
		// checked here.
		FilerootFile.initFilerrot(activity, true);
		// The browser side: catchFileroot hands the archive root to readDirectory.
		executor = (FileBrowserExecutor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{FileBrowserExecutor.class}, (proxy, m, args) -> {
					// Records the root handed over. Every method other than getActivity returns
					// null.
					if (m.getName().equals("readDirectory") && args[0] instanceof SMBFileroot) opened = (SMBFileroot) args[0];
					return m.getName().equals("getActivity") ? activity : null;
				});
	}

	private File write(String name, byte[] data) {
		File f = new File(tmp.getRoot(), name);
		try (OutputStream o = new FileOutputStream(f)) {
			o.write(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return f;
	}

	private SMBFileroot open(File f) {
		// Cleared first, so a root left over from an earlier open cannot pass.
		opened = null;
		// catchFileroot must accept the file and must also have called readDirectory.
		assertTrue(f.getName(), FilerootPacked.catchFileroot(executor, new FilerootFile(f.getPath())));
		assertNotNull(opened);
		return opened;
	}

	/** The tree each archive holds: two files and a folder in "dir", a file at the root. */
	public static final String[] ENTRIES = {"dir/a.txt", "dir/b.txt", "dir/sub/c.txt", "top.txt"};

	public static byte[] body(String path) {
		// Prefixing the path makes every member differ; for example, top.txt holds "top.txt: hello
		// from inside the archive\n".
		return (path + ": " + TEXT).getBytes();
	}

	public static byte[] tar() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (TarArchiveOutputStream t = new TarArchiveOutputStream(bo)) {
			for (String path : ENTRIES) {
				TarArchiveEntry e = new TarArchiveEntry(path);
				e.setSize(body(path).length);
				// 0100640 is a regular file that its owner can read and write and its group can
				// read, which getPermisionsStr shows as -rw-r-----.
				e.setMode(0100640);
				e.setUserName("alice");
				e.setGroupName("staff");
				t.putArchiveEntry(e);
				t.write(body(path));
				t.closeArchiveEntry();
			}
		}
		return bo.toByteArray();
	}

	public static byte[] zip() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			for (String path : ENTRIES) {
				z.putNextEntry(new ZipEntry(path));
				z.write(body(path));
			}
		}
		return bo.toByteArray();
	}

	/** A yaffs2 image: chunks of 2048 bytes, each followed by 64 spare bytes of tags; an object header chunk
	 *  (tags' byte count 0xFFFF), then a file's data chunk. The root (id 1, empty name) comes first. */
	public static byte[] yaffs2() {
		// Room for 16 chunk-and-spare pairs; the tree needs 11. The root, dir and dir/sub take one
		// each, and each of the four files takes two, a header and a data chunk.
		ByteBuffer b = ByteBuffer.allocate(16 * 2112).order(ByteOrder.LITTLE_ENDIAN);
		java.util.List<String> ids = new java.util.ArrayList<String>(); // object id 256 + index
		// The root is written with type 3, the type used for folders here, and is its own parent.
		yaffs2Object(b, 3, 1, 1, "", null);
		for (String path : ENTRIES) {
			String parent = null;
			for (String name : path.split("/")) {
				String at = parent == null ? name : parent + "/" + name;
				if (!ids.contains(at)) {
					ids.add(at);
					// The last name of a path is the file, with type 1 and its body. Earlier names
					// are folders of type 3, whose parent is the id of the path before them, or 1
					// at the top level.
					yaffs2Object(b, at.equals(path) ? 1 : 3, 256 + ids.indexOf(at), parent == null ? 1 : 256 + ids.indexOf(parent),
							name, at.equals(path) ? body(path) : null);
				}
				parent = at;
			}
		}
		// Only the bytes written are returned: 11 × 2112 = 23232.
		return Arrays.copyOf(b.array(), b.position());
	}

	private static void yaffs2Object(ByteBuffer b, int type, int id, int parent, String name, byte[] data) {
		int at = b.position();
		// The header chunk starts with the type, the parent id, 0xFFFF and the name.
		b.putInt(type).putInt(parent).putShort((short) 0xFFFF).put(name.getBytes());
		// Writes the mode at offset 268 (040755 for a folder, 0100644 for a file) and the data
		// length at offset 292.
		b.position(at + 268);
		b.putInt(type == 3 ? 040755 : 0100644);
		b.position(at + 292);
		b.putInt(data == null ? 0 : data.length);
		b.position(at + 2048);
		// Tags in the spare area: 1, the object id, chunk 0, and byte count 0xFFFF, which marks a
		// header.
		b.putInt(1).putInt(id).putInt(0).putInt(0xFFFF);
		b.position(at + 2112);
		if (data != null) {
			b.put(data);
			// The data chunk's tags carry chunk 1 and the real byte count; the cursor then moves
			// past both chunk pairs.
			b.position(at + 2112 + 2048);
			b.putInt(1).putInt(id).putInt(1).putInt(data.length);
			b.position(at + 2 * 2112);
		}
	}

	private static byte[] filter(byte[] data, OutputStream o, ByteArrayOutputStream bo) throws IOException {
		// Closing writes the compressor's trailer into bo before its bytes are taken, so o must
		// wrap bo.
		o.write(data);
		o.close();
		return bo.toByteArray();
	}

	/** Writes one archive of each kind that a tap opens, all holding ENTRIES. */
	public static void writeArchives(File dir) throws IOException {
		byte[] t = tar();
		Files.write(new File(dir, "a.zip").toPath(), zip());
		Files.write(new File(dir, "a.tar").toPath(), t);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		Files.write(new File(dir, "a.tgz").toPath(), filter(t, new GZIPOutputStream(bo), bo));
		// A new buffer for each kind, so the outputs do not pile up in one buffer.
		bo = new ByteArrayOutputStream();
		Files.write(new File(dir, "a.tbz2").toPath(), filter(t, new BZip2CompressorOutputStream(bo), bo));
		// Android backup: a 24-byte text header, then a zlib stream of the tar.
		bo = new ByteArrayOutputStream();
		bo.write("ANDROID BACKUP\n5\n1\nnone\n".getBytes());
		Files.write(new File(dir, "a.ab").toPath(), filter(t, new DeflaterOutputStream(bo), bo));
		// A split tar: an empty X.tar followed by the parts X.tar.a, X.tar.b.
		Files.write(new File(dir, "s.tar").toPath(), new byte[0]);
		// The tar is cut at byte 700, partway through a 512-byte block, so the parts only make
		// sense when joined in order.
		Files.write(new File(dir, "s.tar.a").toPath(), Arrays.copyOfRange(t, 0, 700));
		Files.write(new File(dir, "s.tar.b").toPath(), Arrays.copyOfRange(t, 700, t.length));
		Files.write(new File(dir, "y.img").toPath(), yaffs2());
	}

	@Test
	public void aTarMemberKeepsItsModeAndOwnersAndArchivesAreReadOnly() throws Exception {
		// newObject reaches a member by its path inside the archive.
		SMBFileroot member = open(write("a.tar", tar())).newObject("/dir/a.txt");
		assertEquals("-rw-r-----", member.getPermisionsStr());
		assertEquals("alice", member.getUid());
		assertEquals("staff", member.getGid());
		// Members cannot be written, and folders cannot be made inside the archive.
		try { member.getOutputStream(); fail(); } catch (IOException expected) { }
		try { member.getParentFile().mkdir(); fail(); } catch (IOException expected) { }
		// A plain text file is not an archive, so catchFileroot declines it.
		assertFalse(FilerootPacked.catchFileroot(executor, new FilerootFile(write("a.txt", TEXT.getBytes()).getPath())));
	}

	@Test
	public void opensNestedUris() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		File tgz = write("n.tgz", filter(tar(), new GZIPOutputStream(bo), bo));
		File zip = write("n.zip", zip());
		File img = write("n.img", yaffs2());
		// Does nothing; parseIntent takes the callback, but these checks do not use it.
		PluginInterface.OnSubFileroot onSub = f -> { };
		// A member URI is the scheme, the archive's file URI, "!/", and the member's path with its
		// leading slash.
		for (String uri : new String[]{"tgz:" + Uri.fromFile(tgz) + "!//dir/a.txt", "zip:" + Uri.fromFile(zip) + "!//dir/a.txt",
				"yaffs2:" + Uri.fromFile(img) + "!//dir/a.txt"}) {
			SMBFileroot member = PluginInterfacePacked.getInstance().parseIntent(executor,
					new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), onSub);
			assertEquals(uri, new String(body("dir/a.txt")), member.readText());
			// The encoded path gives back exactly the URI that was parsed.
			assertEquals(uri, member.getEncodedPath());
		}
		// a member whose sibling's name is the start of its own, its text not only ASCII
		ByteArrayOutputStream zo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zo)) {
			// "run" is a prefix of "run.sh", so a lookup that matched by prefix would return the
			// wrong entry.
			for (String name : new String[]{"run", "run.sh"}) {
				z.putNextEntry(new ZipEntry(name));
				z.write((name + " ñ").getBytes());
			}
		}
		String uri = "zip:" + Uri.fromFile(write("p.zip", zo.toByteArray())) + "!//run.sh";
		assertEquals("run.sh ñ", PluginInterfacePacked.getInstance().parseIntent(executor,
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), onSub).readText());
	}

	private void assertListingFails(String name, byte[] data, String message) {
		SMBFileroot root = open(write(name, data));
		try {
			// Opening still succeeds on corrupt data; the failure shows up when listing, with the
			// expected text in the message.
			root.listFiles(false);
			fail(name);
		} catch (SMBFilerootException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(message));
		}
		try {
			// Reaching a member fails as well, with an IOException.
			root.newObject("/dir/a.txt");
			fail(name);
		} catch (IOException expected) { }
	}

	@Test(timeout = 30000)
	public void corruptArchiveReportsItsError() throws Exception {
		byte[] junk = new byte[3000];
		// A repeating pattern that forms no valid header for any of these formats.
		for (int i = 0; i < junk.length; i++) junk[i] = (byte) (i * 7);
		assertListingFails("bad.zip", junk, "EOCD not found");
		assertListingFails("bad.tar", junk, "Possible tar file corruption");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] tgz = filter(tar(), new GZIPOutputStream(bo), bo);
		// Half of a real gzip file, so its header is valid but the stream ends early.
		assertListingFails("cut.tgz", Arrays.copyOf(tgz, tgz.length / 2), "gzip data cut short");
		assertListingFails("bad.tgz", junk, "incorrect header check");
		assertListingFails("bad.tbz2", junk, "bzip2");
	}
}
