/*
 * Presents tar archives, plain or gzip- or bzip2-compressed, as browsable file trees. The static
 * entry points are parseIntent for URIs of the form scheme:source!//inner, and parseFile and
 * catchFilerootStatic for a plain file. They pick the compression type from the URI scheme or the
 * file-name suffix. getStream then builds a RandomInputStream for that type, and the stream is
 * handed to the FilerootPacked superclass wrapped in a TarInputStreamFileroot. Child nodes come
 * from the newObject overrides and inherit the root's type, while link, permission and owner data
 * are read from the MyTarEntry held in the inherited field me.
 */
package os.tools.fileroottypes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.OnSubFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.tools.fileroottypes.randominputstream.BZip2RandomInputStream;
import os.tools.fileroottypes.randominputstream.GzipRandomInputStream;
import os.tools.fileroottypes.randominputstream.JoinedRandomFileInputStream;
import os.tools.fileroottypes.randominputstream.TrimedRandomFileInputStream;
import os.tools.scriptmanager.R;

public class FilerootTar extends FilerootPacked {

    /**
     * Icons are loaded once when the class initialises and shared by every instance;
     * getRootFolderIconStatic picks one of them by scheme.
     */
    private static final Bitmap folderIconTAR = Bitmaps.getBitmapResource(R.drawable.file_tar);
    private static final Bitmap folderIconTGZ = Bitmaps.getBitmapResource(R.drawable.file_tgz);
    private static final Bitmap folderIconTBZ = Bitmaps.getBitmapResource(R.drawable.file_tbz);

    /**
     * Set by the stream constructor and copied from the parent in both child constructors, so
     * every node of one archive reports the same scheme and icon.
     */
    private final Schemes tipo;

    @Override
    public int compareTo(Object another) {
        return compareTo((SMBFileroot) another);
    }

    private FilerootTar(FileBrowserExecutor executor, SMBFileroot source, FilerootPacked.Schemes tipo) throws IOException {
        this(executor, getStream(executor, source, tipo), tipo);
    }

    /**
     * Returns a stream of raw tar bytes: a split or single tar is read directly, tgz is decoded
     * through gzip and tbz2 through bzip2; any other scheme yields null.
     */
    private static RandomInputStream getStream(FileBrowserExecutor executor, SMBFileroot source, FilerootPacked.Schemes tipo) throws IOException {
        RandomInputStream rndis;
        if (tipo == Schemes.tar) {
            // A zero-size tar counts as split only if a sibling with ".a" appended exists. For
            // example, an empty backup.tar beside backup.tar.a and backup.tar.b gives the list
            // [backup.tar, backup.tar.a, backup.tar.b]. Letters are tried in order until the first
            // missing one, here ".c", and the files are joined in that order.
            if (source.getSize() == 0) {  // comprobacion de tar dividido en partes .a, .b, ...
                SMBFileroot padre = source.getParentFile();
                SMBFileroot next = padre.newChild(source.getName() + ".a");
                if (next.exists()) {
                    Vector<SMBFileroot> files = new Vector<SMBFileroot>();
                    files.add(source);
                    char c = 'a';
                    while (true) {
                        files.add(next);
                        ++c;
                        next = padre.newChild(source.getName() + "." + c);
                        if (!next.exists())
                            break;
                    }
                    return new JoinedRandomFileInputStream(files);
                }
            }
            rndis = source.getRandomInputStream();
        } else if (tipo == Schemes.tgz) {
            // For names ending in ".ab", the first 24 bytes are trimmed off before gzip decoding
            // starts.
            if (source.getName().endsWith(".ab")) {
                rndis = new GzipRandomInputStream(new TrimedRandomFileInputStream(source, 24, 0));
            } else
                rndis = new GzipRandomInputStream(source.getRandomInputStream());
        } else if (tipo == Schemes.tbz2) {
            rndis = new BZip2RandomInputStream(source.getRandomInputStream());
        } else
            rndis = null;

        return rndis;
    }

    private FilerootTar(FileBrowserExecutor executor, RandomInputStream source, FilerootPacked.Schemes tipo) {
        super(executor, new TarInputStreamFileroot(source), tipo);
        this.tipo = tipo;
    }

    private FilerootTar(FilerootTar parent) {
        super(parent);
        this.tipo = parent.tipo;
    }

    private FilerootTar(FilerootTar parent, FilerootPacked.MyEntry child) {
        super(parent, child);
        this.tipo = parent.tipo;
    }

    // Comparable
    public int compareTo(SMBFileroot another) {
        // Returns -2 for anything that is not a tar node. Otherwise directories sort before files
        // (-1 or 1), and two nodes of the same kind are ordered by their real path strings.
        if (!(another instanceof FilerootTar))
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

    @Override
    public Bitmap getRootFolderIcon() {
        return getRootFolderIconStatic(tipo);
    }

    public static Bitmap getRootFolderIconStatic(FilerootPacked.Schemes tipo) {
        Bitmap bmp;
        switch (tipo) {
            case tar:
                bmp = folderIconTAR;
                break;
            case tgz:
                bmp = folderIconTGZ;
                break;
            case tbz2:
                bmp = folderIconTBZ;
                break;
            default:
                throw new RuntimeException("Unexpected");
        }
        return bmp;
    }

    private MyTarEntry getTarEntry() {
        return (MyTarEntry) this.me;
    }

    @Override
    public boolean isLink() {
        boolean res = false;
        if (this.me != null) {
            // Only link flags '1' and '2' count as links; a node without an entry (me null) is
            // never a link.
            byte linkFlag = getTarEntry().data.linkFlag;
            // enlace duro o simbolico
            res = linkFlag == '1'
                    || linkFlag == '2';
        }
        return res;
    }

    @Override
    public String getLink() {
        return getTarEntry().getLinkName();
    }

    @Override
    public boolean isDeadlink() {
        return false;
    }

    @Override
    public void implReload() {
    }

    /**
     * Maps a tar link-flag byte to the type character at the start of an ls-style permission
     * string. Both 0 and '0' give '-', and '1' to '6' give L, l, c, b, d and p. Any other value
     * gives '?'.
     */
    private static final char linkFlag2kind(byte mode) {
        char kind = '?';
        switch (mode) {
            case 0:
            case '0':
                kind = '-';
                break;
            case '1':
                kind = 'L';
                break;
            case '2':
                kind = 'l';
                break;
            case '3':
                kind = 'c';
                break;
            case '4':
                kind = 'b';
                break;
            case '5':
                kind = 'd';
                break;
            case '6':
                kind = 'p';
                break;
        }
        return kind;
    }

    @Override
    public String getPermisionsStr() {
        final int mode = getTarEntry().data.mode;
        char[] per = new char[10];
        mode2str(mode, per);
        // mode2str fills all ten characters from the mode bits, then slot 0 is overwritten with
        // the type taken from the link flag.
        per[0] = linkFlag2kind(getTarEntry().data.linkFlag);
        return new String(per);
    }

    @Override
    public String getUid() {
        // The owner comes from the header's user-name field, not from a numeric id.
        return new String(getTarEntry().data.userName);
    }

    @Override
    public String getGid() {
        return new String(getTarEntry().data.groupName);
    }

    /**
     * Archive contents are read-only here: chmod always reports failure, and permissions and disk
     * usage are reported as 0.
     */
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

    @Override
    protected FilerootPacked newObject(FilerootPacked root) {
        return new FilerootTar((FilerootTar) root);
    }

    @Override
    protected FilerootPacked newObject(FilerootPacked root, MyEntry entry) {
        return new FilerootTar((FilerootTar) root, (MyTarEntry) entry);
    }

    ///////////////// ESTATICO

    public static boolean parsesUri(Uri uri) {
        String scheme = uri.getScheme();
        boolean res = false;
        // Only the scheme is compared, so any URI whose scheme is tar, tbz2 or tgz is claimed
        // whatever its path.
        Schemes[] values = new Schemes[]{Schemes.tar, Schemes.tbz2, Schemes.tgz};
        loop:
        for (int i = 0; i < values.length; ++i)
            if (values[i].toString().equals(scheme)) {
                res = true;
                break loop;
            }

        return res;
    }

    /**
     * The whole URI is lowercased, then bzip2 suffixes are checked first, then gzip, then plain
     * tar. For example, "A.TAR.GZ" gives tgz and "x.gtar" gives tar, while "x.zip" gives null.
     */
    private static Schemes getTipo(Uri uri) {
        Schemes res = null;
        String path = uri.toString().toLowerCase();
        if (path.endsWith(".tar.bz2") || path.endsWith(".tbz2") || path.endsWith(".tbz") || path.endsWith(".tb2"))
            res = Schemes.tbz2;
        else if (path.endsWith(".tar.gz") || path.endsWith(".tgz") || path.endsWith(".ab") || path.endsWith(".tar.gzip"))
            res = Schemes.tgz;
        else if (path.endsWith(".tar") || path.endsWith(".gtar"))
            res = Schemes.tar;

        return res;
    }

    public static SMBFileroot parseIntent(FileBrowserExecutor executor, Intent intent, OnSubFileroot onSub) throws IOException, MalformedUri, UnparseableUri {
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        SMBFileroot res = null;
        Schemes[] values = new Schemes[]{Schemes.tar, Schemes.tbz2, Schemes.tgz};
        schemes:
        {
            for (int i = 0; i < values.length; ++i) {
                Schemes itScheme = values[i];
                if (itScheme.toString().equals(scheme)) {
                    String source = uri.toString().substring(itScheme.toString().length() + 1, uri.toString().length());
                    final int puntoExclamacion = source.lastIndexOf("!//");
                    if (puntoExclamacion < 0) {
                        throw new MalformedUri(uri.toString());
                    }
                    String interior = source.substring(puntoExclamacion + 2);
                    source = source.substring(0, puntoExclamacion);
                    SMBFileroot fileroot = PluginManager.parseUri(executor, Uri.parse(source), onSub);
                    res = new FilerootTar(executor, fileroot, itScheme);
                    // When a path inside the archive is requested, onSub receives the archive root
                    // before the result is replaced by the inner node; "/" returns the root
                    // itself.
                    if (!interior.equals("/")) {
                        onSub.run(res);
                        res = res.newObject(interior);
                    }
                    break schemes;
                }
            }
        }
        // Stays null if the scheme matched none of the three types.
        return res;
    }

    /**
     * Directories are rejected with a RuntimeException, and an unrecognised suffix returns null
     * without opening anything.
     */
    public static SMBFileroot parseFile(FileBrowserExecutor executor, SMBFileroot fileroot) throws IOException {
        if (fileroot.isDirectory())
            throw new RuntimeException("Unexpected");

        final Schemes tipo = getTipo(Uri.parse(fileroot.getEncodedPath()));
        return tipo != null ? new FilerootTar(executor, fileroot, tipo) : null;
    }

    /**
     * Returns true only when the suffix is recognised and readDirectory finishes without an
     * IOException. An IOException is printed and turns into false.
     */
    public static boolean catchFilerootStatic(FileBrowserExecutor executor, SMBFileroot fileroot) {
        boolean res = false;
        final Schemes tipo = getTipo(Uri.parse(fileroot.getEncodedPath()));
        if (tipo != null) {
            if (fileroot.isDirectory())
                throw new RuntimeException("Unexpected");
            try {
                executor.readDirectory(new FilerootTar(executor, fileroot, tipo));
                res = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

}
