package os.devwom.smbrowserlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import os.devwom.smbrowserlibrary.base.MimeType;
import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.DummyPlugin;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.plugins.fileroot.FilerootJavaFile;

/** Plugin registration, parsing uris into file roots, and MIME types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PluginsAndMimeTest {
    private Context ctx;

    @Before
    public void setUp() {
        LibraryWiring.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void absentAddOnsAreOfferedForInstallation() throws Exception {
        PluginInterface file = LibraryWiring.filePlugin();
        PluginManager.registerAddOns(ctx, true, file);
        List plugins = PluginManager.getPlugins();
        assertEquals(5, plugins.size());
        assertSame(file, plugins.get(0));
        DummyPlugin ssh = (DummyPlugin) plugins.get(1);
        assertEquals("os.devwom.smanager.ssh", ssh.getPackageName());
        assertEquals("Install ssh/sftp module", ssh.getSortDescription(ctx));
        assertFalse(ssh.isUpdated());

        final List<SMBFileroot> sub = new ArrayList<SMBFileroot>();
        SMBFileroot root = PluginManager.parseUri(null, Uri.parse("file:///"), sub::add);
        assertTrue(root.isRoot());
        assertSame(root, sub.get(0));
        assertNull(PluginManager.parseIntent(null, null, null));
        try {
            PluginManager.parseUri(null, Uri.parse("gopher://host/x"), null);
            fail("unknown scheme");
        } catch (RuntimeException e) {
            assertEquals("Unexpected scheme gopher", e.getMessage());
        }
    }

    @Test
    public void firstPluginMustParseFiles() {
        LibraryWiring.answers.put("parsesUri", false);
        try {
            PluginManager.registerAddOns(ctx, false, new DummyPlugin("p", "d"));
            fail("no file plugin");
        } catch (RuntimeException e) {
            assertEquals("First localInterface must parse \"file\"", e.getMessage());
        }
    }

    @Test
    public void mimeTypesByExtensionAndTheirApps() {
        SMBFileroot png = new FilerootJavaFile("/x/Photo.PNG");
        SMBFileroot odd = new FilerootJavaFile("/x/notes.qqq");
        assertEquals("image/*", MimeType.getExtensionMimetype(png));
        assertEquals("UNK", MimeType.getExtensionMimetype(odd));
        png.setMime(MimeType.getExtensionMimetype(png));
        assertEquals(MimeType$TiposMime.T_IMAGE, png.getTipoMime());
        odd.setMime("text/x-shellscript; charset=us-ascii");
        assertEquals("text/x-shellscript", odd.getMime());

        SMBFileroot pdf = new FilerootJavaFile("/x/a.pdf");
        assertEquals("application/pdf", MimeType.getAndroidMimetype(pdf));
        assertTrue(MimeType.hasDefaultApp(ctx, pdf)); // this app opens file:*/* itself
        // without a mime type only other apps count
        assertFalse(MimeType.hasDefaultApp(ctx, odd));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        viewer.activityInfo.applicationInfo = new ApplicationInfo();
        viewer.activityInfo.applicationInfo.packageName = "com.example.viewer";
        android.content.pm.PackageInfo pkg = new android.content.pm.PackageInfo();
        pkg.packageName = "com.example.viewer";
        pkg.applicationInfo = viewer.activityInfo.applicationInfo;
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse("file:///b.qqq")), viewer);
        assertFalse(MimeType.hasDefaultApp(ctx, new FilerootJavaFile("/y/b.qqq"))); // remembered
        MimeType.updateMimes();
        assertTrue(MimeType.hasDefaultApp(ctx, new FilerootJavaFile("/y/b.qqq")));
    }
}
