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
		FilerootFile.initFilerrot(activity, true);
		// The browser side: catchFileroot hands the archive root to readDirectory.
		executor = (FileBrowserExecutor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{FileBrowserExecutor.class}, (proxy, m, args) -> {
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
		opened = null;
		assertTrue(f.getName(), FilerootPacked.catchFileroot(executor, new FilerootFile(f.getPath())));
		assertNotNull(opened);
		return opened;
	}

	private static byte[] tar() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (TarArchiveOutputStream t = new TarArchiveOutputStream(bo)) {
			TarArchiveEntry e = new TarArchiveEntry("dir/a.txt");
			e.setSize(TEXT.length());
			e.setMode(0100640);
			e.setUserName("alice");
			e.setGroupName("staff");
			t.putArchiveEntry(e);
			t.write(TEXT.getBytes());
			t.closeArchiveEntry();
		}
		return bo.toByteArray();
	}

	private static byte[] zip() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("dir/a.txt"));
			z.write(TEXT.getBytes());
		}
		return bo.toByteArray();
	}

	/** A yaffs2 image: chunks of 2048 bytes, each followed by 64 spare bytes of tags. */
	private static byte[] yaffs2() {
		ByteBuffer b = ByteBuffer.allocate(4 * 2112).order(ByteOrder.LITTLE_ENDIAN);
		// object headers: root (id 1, empty name), dir (257), dir/a.txt (258); then a.txt's data
		Object[][] headers = {{3, 1, 1, "", 0}, {3, 257, 1, "dir", 0}, {1, 258, 257, "a.txt", TEXT.length()}};
		for (Object[] h : headers) {
			int at = b.position();
			b.putInt((Integer) h[0]).putInt((Integer) h[2]).putShort((short) 0).put(((String) h[3]).getBytes());
			b.position(at + 268);
			b.putInt((Integer) h[0] == 3 ? 040755 : 0100644);
			b.position(at + 292);
			b.putInt((Integer) h[4]);
			b.position(at + 2048);
			b.putInt(1).putInt((Integer) h[1]).putInt(0).putInt(0xFFFF);
			b.position(at + 2112);
		}
		b.put(TEXT.getBytes());
		b.position(3 * 2112 + 2048);
		b.putInt(1).putInt(258).putInt(1).putInt(TEXT.length());
		return b.array();
	}

	private static byte[] filter(byte[] data, OutputStream o, ByteArrayOutputStream bo) throws IOException {
		o.write(data);
		o.close();
		return bo.toByteArray();
	}

	/** The archive root lists "dir"; its member "a.txt" has the size, mode and bytes written. */
	private static void checkTree(SMBFileroot root) throws Exception {
		assertTrue(root.isRoot());
		SMBFileroot[] ls = root.listFiles(false);
		assertEquals(1, ls.length);
		assertEquals("dir", ls[0].getName());
		assertTrue(ls[0].isDirectory());
		SMBFileroot[] in = ls[0].listFiles(false);
		assertEquals(1, in.length);
		assertEquals("a.txt", in[0].getName());
		assertEquals("/dir/a.txt", in[0].getRealPath());
		assertEquals(TEXT.length(), in[0].getSize());
		assertEquals(TEXT, in[0].readText());
		assertEquals(ls[0].getRealPath(), in[0].getParentFile().getRealPath());
		// read-only
		try { in[0].getOutputStream(); fail(); } catch (IOException expected) { }
		try { ls[0].mkdir(); fail(); } catch (IOException expected) { }
	}

	@Test
	public void listsAndExtractsEachArchiveKind() throws Exception {
		checkTree(open(write("a.zip", zip())));
		// extracting a member to a local file
		File out = new File(tmp.getRoot(), "out.txt");
		assertTrue(opened.newObject("/dir/a.txt").copyTo(new FilerootFile(out.getPath())));
		assertEquals(TEXT, new String(Files.readAllBytes(out.toPath())));

		checkTree(open(write("a.tar", tar())));
		SMBFileroot tarMember = opened.newObject("/dir/a.txt");
		assertEquals("-rw-r-----", tarMember.getPermisionsStr());
		assertEquals("alice", tarMember.getUid());
		assertEquals("staff", tarMember.getGid());

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		checkTree(open(write("a.tgz", filter(tar(), new GZIPOutputStream(bo), bo))));
		bo = new ByteArrayOutputStream();
		checkTree(open(write("a.tar.bz2", filter(tar(), new BZip2CompressorOutputStream(bo), bo))));

		// Android backup: a 24-byte text header, then a zlib stream of the tar.
		bo = new ByteArrayOutputStream();
		bo.write("ANDROID BACKUP\n5\n1\nnone\n".getBytes());
		checkTree(open(write("a.ab", filter(tar(), new DeflaterOutputStream(bo), bo))));

		// A split tar: an empty X.tar followed by the parts X.tar.a, X.tar.b.
		byte[] t = tar();
		write("s.tar", new byte[0]);
		write("s.tar.a", Arrays.copyOfRange(t, 0, 700));
		write("s.tar.b", Arrays.copyOfRange(t, 700, t.length));
		checkTree(open(new File(tmp.getRoot(), "s.tar")));

		assertFalse(FilerootPacked.catchFileroot(executor, new FilerootFile(write("a.txt", TEXT.getBytes()).getPath())));
	}

	@Test
	public void opensNestedUris() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		File tgz = write("n.tgz", filter(tar(), new GZIPOutputStream(bo), bo));
		File zip = write("n.zip", zip());
		File img = write("n.img", yaffs2());
		PluginInterface.OnSubFileroot onSub = f -> { };
		for (String uri : new String[]{"tgz:" + Uri.fromFile(tgz) + "!//dir/a.txt", "zip:" + Uri.fromFile(zip) + "!//dir/a.txt",
				"yaffs2:" + Uri.fromFile(img) + "!//dir/a.txt"}) {
			SMBFileroot member = PluginInterfacePacked.getInstance().parseIntent(executor,
					new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), onSub);
			assertEquals(uri, TEXT, member.readText());
			assertEquals(uri, member.getEncodedPath());
		}
	}

	private void assertListingFails(String name, byte[] data, String message) {
		SMBFileroot root = open(write(name, data));
		try {
			root.listFiles(false);
			fail(name);
		} catch (SMBFilerootException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(message));
		}
		try {
			root.newObject("/dir/a.txt");
			fail(name);
		} catch (IOException expected) { }
	}

	@Test(timeout = 30000)
	public void corruptArchiveReportsItsError() throws Exception {
		byte[] junk = new byte[3000];
		for (int i = 0; i < junk.length; i++) junk[i] = (byte) (i * 7);
		assertListingFails("bad.zip", junk, "EOCD not found");
		assertListingFails("bad.tar", junk, "Possible tar file corruption");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] tgz = filter(tar(), new GZIPOutputStream(bo), bo);
		assertListingFails("cut.tgz", Arrays.copyOf(tgz, tgz.length / 2), "gzip data cut short");
		assertListingFails("bad.tgz", junk, "incorrect header check");
		assertListingFails("bad.tbz2", junk, "bzip2");
	}
}
