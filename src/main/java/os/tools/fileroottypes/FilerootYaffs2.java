/*
 * Exposes a YAFFS2 image as a browsable tree by wrapping a RandomInputStream in Yaffs2InputStream
 * and passing it to FilerootPacked with the fixed scheme yaffs2. An image is recognised in three
 * ways: by the T_YAFFS2 MIME type, by a header probe on network files with an "img" extension, or
 * by a "yaffs2:source!//inner" URI. Child nodes come from the newObject overrides, and link, mode
 * and owner data are read from the Yaffs2Entry held in the inherited field me.
 */
package os.tools.fileroottypes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.OnSubFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.devwom.smbrowserlibrary.randominputstream.SMBFilerootRandomInputStream;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.tools.fileroottypes.yaffs2.Yaffs2Entry;
import os.tools.fileroottypes.yaffs2.Yaffs2InputStream;
import os.tools.scriptmanager.R;

public class FilerootYaffs2 extends FilerootPacked {

    private static final Bitmap folderIcon = Bitmaps.getBitmapResource(R.drawable.file_yaffs2);
    @Override
    public int compareTo(Object another) {
        return compareTo((SMBFileroot) another);
    }

    /**
     * The scheme is always yaffs2, so unlike the tar class no per-instance type is kept.
     */
    private FilerootYaffs2(FileBrowserExecutor executor, RandomInputStream source) {
        super(executor, new Yaffs2InputStream(source), Schemes.yaffs2);
    }

    // Comparable
    public int compareTo(SMBFileroot another) {
        // Same ordering as the tar nodes: -2 for foreign types, directories before files,
        // otherwise by real path.
        if (!(another instanceof FilerootYaffs2))
            return -2;  // no puede ordenarse
        if ((this.isDirectory() && another.isDirectory())
                || (!this.isDirectory() && !another.isDirectory())) {
            return this.getRealPath().compareTo(another.getRealPath());
        } else {
            if (this.isDirectory())
                return -1;
            else
                return 1;
        }
    }

    private FilerootYaffs2(FilerootYaffs2 parent) {
        super(parent);
    }

    private FilerootYaffs2(FilerootYaffs2 parent, MyEntry child) {
        super(parent, child);
    }

    @Override
    protected FilerootPacked newObject(FilerootPacked root) {
        return new FilerootYaffs2((FilerootYaffs2)root);
    }

    @Override
    protected FilerootPacked newObject(FilerootPacked root, MyEntry entry) {
        return new FilerootYaffs2((FilerootYaffs2) root, entry);
    }

    @Override
    public Bitmap getRootFolderIcon() {
        return folderIcon;
    }
    public static Bitmap getRootFolderIconStatic() {
        return folderIcon;
    }

    private Yaffs2Entry getYaffs2Entry() {
        return (Yaffs2Entry) this.me;
    }

    @Override
    public boolean isLink() {
        // A node without an entry (me null) is never a link; otherwise the entry's own flag
        // decides.
        return this.me == null ? false : getYaffs2Entry().isLink;
    }

    @Override
    public String getLink() {
        return getYaffs2Entry().getLinkName();
    }

    @Override
    public boolean isDeadlink() {
        return false;
    }

    @Override
    public void implReload() {
    }

    @Override
    public String getPermisionsStr() {
        final int mode = getYaffs2Entry().mode;
        char[] per = new char[10];
        // All ten characters, type included, come from mode2str on the entry's mode.
        mode2str(mode, per);
        return new String(per);
    }

    @Override
    public String getUid() {
        // Owner and group are numeric ids turned into decimal strings.
        return ""+getYaffs2Entry().uid;
    }

    @Override
    public String getGid() {
        return ""+getYaffs2Entry().gid;
    }

    @Override
    public boolean chmod(int mode) {
        return false;
    }

    @Override
    public int getPermisions() {
        return 0;
    }

    @Override
    public long du() {
        return 0;
    }

    ///////////////// ESTATICO

    public static boolean catchFilerootStatic(FileBrowserExecutor executor, SMBFileroot fileroot) {
        // Starts as true and is set to false on each branch that does not open an image, and on
        // any IOException.
        boolean res = true;
        try {
            if (fileroot.getTipoMime() == MimeType$TiposMime.T_YAFFS2) {
                executor.readDirectory(new FilerootYaffs2(executor, new SMBFilerootRandomInputStream(fileroot)));
            } else if (fileroot.getExtension().equals("img")
                    && fileroot.isNetworkFile()) {
                SMBFilerootRandomInputStream mayor = fileroot.getRandomInputStream();
                if (possibleImage(mayor)) {
                    // The probe has consumed header bytes, so the stream is rewound to 0 before
                    // being parsed as an image.
                    mayor.seek(0);
                    executor.readDirectory(new FilerootYaffs2(executor, mayor));
                } else
                    res = false;
            } else
                res = false;
        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    public static SMBFileroot parseFile(FileBrowserExecutor executor, SMBFileroot fileroot) throws IOException {
        return fileroot.getTipoMime() == MimeType$TiposMime.T_YAFFS2 ? new FilerootYaffs2(executor, new SMBFilerootRandomInputStream(fileroot)) : null;
    }

    public static SMBFileroot parseIntent(FileBrowserExecutor executor, Intent intent, OnSubFileroot onSub) throws IOException, MalformedUri, UnparseableUri {
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        SMBFileroot res = null;
        if (Schemes.yaffs2.toString().equals(scheme)) {
            // Parsed the same way as tar URIs: the text after "yaffs2:" is split at the last
            // "!//", the part before it is resolved through PluginManager, and the part after it
            // (keeping one slash) selects the inner node.
            String source = uri.toString().substring(Schemes.yaffs2.toString().length() + 1, uri.toString().length());
            final int puntoExclamacion = source.lastIndexOf("!//");
            if (puntoExclamacion < 0)
                throw new MalformedUri(uri.toString());
            String interior = source.substring(puntoExclamacion + 2);
            source = source.substring(0, puntoExclamacion);
            SMBFileroot fileroot = PluginManager.parseUri(executor, Uri.parse(source), onSub);
            res = new FilerootYaffs2(executor, fileroot.getRandomInputStream());
            // Anything other than "/" makes onSub receive the image root first, then the inner
            // node is returned.
            if (!interior.equals("/")) {
                onSub.run(res);
                res = res.newObject(interior);
            }
        }
        return res;
    }

    public static boolean parsesUri(Uri uri) {
        return Schemes.yaffs2.toString().equals(uri.getScheme());
    }

    /**
     * Header probe, read little-endian: a first int from 0 to 5, a second int equal to 1, an
     * unsigned short equal to 0xFFFF and one byte equal to 0. For example, 02 00 00 00, 01 00 00
     * 00, FF FF, 00 gives true, while a version of 2 gives false.
     */
    private static boolean possibleImage(SMBFilerootRandomInputStream mayor) throws IOException {
        boolean res = true;

        int magic = mayor.readIntLE();
        if (!(magic >= 0 && magic <= 5))
            res = false;
        else {
            int version = mayor.readIntLE();
            if (version != 1)
                res = false;
            else {
                // Masking turns the signed short -1 into 65535, so the comparison with 0xFFFF can
                // match.
                int nand_bytes_per_page = mayor.readShortLE() & 0xFFFF;
                if (nand_bytes_per_page != 0xFFFF)
                    res = false;
                else {
                    int endianess = mayor.read();
                    if (endianess != 0)
                        res = false;
                    else {
                        // saltar el espacio relleno con FF
                        mayor.seek(512);
                        // Reads 4-byte words from offset 512 up to 2048, stopping at the first
                        // word that is not all ones.
                        for (int i = 512; i < 2048; i += 4) {
                            if ((mayor.readIntLE() & 0xFFFFFFFF) != 0xFFFFFFFF)
                                break;
                        }
                    }
                }
            }
        }
        mayor.close();
        return res;
    }
}
