/*
 * Checks PluginManager's plugin list and uri parsing, and MimeType's detection on real files in a
 * temporary folder. setUp reinitialises the file roots, which registers the plugins. file() writes
 * the given bytes under a name and wraps the path in a FilerootFile, so a test controls both
 * content and extension. The MIME checks move from content sniffing, to extension lookup, to
 * asking the package manager for a default app, whose answer is cached until updateMimes.
 */
package os.devwom.smbrowserlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import os.devwom.smbrowserlibrary.base.MimeType;
import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.DummyPlugin;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.PluginInterfacePacked;
import os.tools.plugins.PluginFileroot;

/** The app's plugins, parsing uris into file roots, and MIME types. */
@RunWith(RobolectricTestRunner.class)
public class PluginsAndMimeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        LibraryWiring.initFileroot(ctx);
    }

    @Test
    public void localPluginsFirstAndAbsentAddOnsOfferedForInstallation() throws Exception {
        List plugins = PluginManager.getPlugins();
        // Two local plugins, followed by entries for add-ons that are not installed; six in all
        // when none is installed.
        assertEquals(6, plugins.size());
        assertSame(PluginFileroot.getInstance(), plugins.get(0));
        assertSame(PluginInterfacePacked.getInstance(), plugins.get(1));
        // An absent add-on is a DummyPlugin that carries its package name and offers installation
        // instead of browsing.
        DummyPlugin ssh = (DummyPlugin) plugins.get(2);
        assertEquals("os.devwom.smanager.ssh", ssh.getPackageName());
        assertEquals("Install ssh/sftp module", ssh.getSortDescription(ctx));
        // Not installed, so not reported as up to date.
        assertFalse(ssh.isUpdated());

        final List<SMBFileroot> sub = new ArrayList<SMBFileroot>();
        // The callback receives the parsed roots; for a plain directory it gets the same single
        // object that is returned.
        SMBFileroot dir = PluginManager.parseUri(null, Uri.fromFile(tmp.getRoot()), sub::add);
        assertTrue(dir instanceof FilerootFile && dir.isDirectory());
        assertSame(dir, sub.get(0));
        try {
            // A scheme with no registered plugin fails with a RuntimeException that names the
            // scheme.
            PluginManager.parseUri(null, Uri.parse("gopher://host/x"), null);
            fail("unknown scheme");
        } catch (RuntimeException e) {
            assertEquals("Unexpected scheme gopher", e.getMessage());
        }
        try {
            // Registration expects the file plugin first, and a list starting with any other
            // plugin is rejected.
            PluginManager.registerAddOns(ctx, false, new DummyPlugin("p", "d"));
            fail("no file plugin first");
        } catch (RuntimeException e) {
            assertEquals("First localInterface must parse \"file\"", e.getMessage());
        }
    }

    /**
     * Overwrites any file of that name, so each call fully sets the content.
     */
    private SMBFileroot file(String name, byte[] content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(content);
        }
        return new FilerootFile(f.getPath());
    }

    @Test
    public void mimeTypesByContentAndExtensionAndTheirApps() throws Exception {
        // A shebang at the start is enough to type the file, even with no extension.
        assertEquals(MimeType$TiposMime.T_SCRIPT, file("run", "#!/bin/sh\n".getBytes()).getTipoMime());
        // The image signature in the content wins over the .dat extension.
        assertEquals(MimeType$TiposMime.T_IMAGE, file("pic.dat", new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10}).getTipoMime());
        SMBFileroot song = file("Song.MP3", new byte[]{1, 2, 3});
        assertEquals(MimeType$TiposMime.T_UNDEFINED, song.getTipoMime()); // nothing in the content: left to the extension
        assertEquals("audio/*", MimeType.getExtensionMimetype(song));
        // An unknown extension yields the marker "UNK".
        assertEquals("UNK", MimeType.getExtensionMimetype(file("notes.qqq", new byte[1])));

        // The Android type is the specific audio/mpeg, not the wildcard.
        assertEquals("audio/mpeg", MimeType.getAndroidMimetype(song));
        assertTrue(MimeType.hasDefaultApp(ctx, song)); // this app opens file:*/* itself
        // without a mime type only other apps count
        SMBFileroot odd = file("b.qqq", new byte[1]);
        // No app is installed yet that would view the odd file.
        assertFalse(MimeType.hasDefaultApp(ctx, odd));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        viewer.activityInfo.applicationInfo = new ApplicationInfo();
        viewer.activityInfo.applicationInfo.packageName = "com.example.viewer";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.viewer";
        pkg.applicationInfo = viewer.activityInfo.applicationInfo;
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        // The viewer matches a VIEW of a file uri with no type; the test expects the check to
        // query in this form for a file without a mime type.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse("file:///b.qqq")), viewer);
        assertFalse(MimeType.hasDefaultApp(ctx, odd)); // remembered
        MimeType.updateMimes();
        // updateMimes drops the cached answers, so the new viewer is now found.
        assertTrue(MimeType.hasDefaultApp(ctx, odd));
    }
}
