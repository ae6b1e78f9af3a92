/*
 * Installs raw resources as executable files and computes MD5 digests of files on disk. copyFile
 * skips the copy when testEqualFiles finds matching MD5 digests. It then calls
 * testAndSetExecutable, which runs the binary with the app's library path and retries chmod until
 * the binary exits with 0. getMd5File hashes whatever cat prints, going through su in root mode.
 * checkDirs creates a fixed set of subdirectories.
 */
package os.tools.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SManagerApp;
import os.tools.manager.androidSH;

public class Unpacker {

    private static final String LOG_TAG = Unpacker.class.getName();

    /**
     * Copies until read returns 0 or -1. It closes the output file but leaves is open for the
     * caller to close.
     */
    public static void copyStream(InputStream is, File file) throws IOException {
        byte[] buf = new byte[1024];
        OutputStream fos = new FileOutputStream(file);
        int readed;
        while ((readed = is.read(buf)) >0) {
            fos.write(buf, 0, readed);
        }
        fos.close();
    }

    /**
     * Copies the class file "fileId" to a location and sets the execution bit Returns null if non error or a string with
     * the error describing text
     */
    public static String copyFile(Context ctx, String pathDest, int fileId) {
        String error = null;
        // An identical existing file is kept and only checked for execution. Any other file is
        // deleted and replaced from the raw resource.
        if (testEqualFiles(ctx, pathDest, fileId))
            testAndSetExecutable(ctx, pathDest);
        else {
            File file = new File(pathDest);

            if (file.exists())
                file.delete();

            InputStream is = ctx.getResources().openRawResource(fileId);
            try {
                copyStream(is, file);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    is.close();
                } catch (IOException e1) {
                }

                // A failed copy returns this message instead of throwing, and the executable check
                // is skipped.
                error = "Couldn't install file - " + pathDest + "!";
                return error;
            }
            try {
                is.close();
            } catch (IOException e) {
            }
            // This can throw a RuntimeException if the file can never be run.
            testAndSetExecutable(ctx, pathDest);
        }

        return error;
    }

    /**
     * Builds a colon-separated search path. With files dir /data/data/app/files on API 19 it gives
     * /data/data/app/lib:/data/data/app/files, while on API 20 and above the native library dir
     * comes first instead.
     */
    @TargetApi(9)
    public static String getMyLibrariesPath() {

        String myLibsPath = SManagerApp.getContext().getFilesDir().getParent() + "/lib:"
                + SManagerApp.getContext().getFilesDir();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            myLibsPath = SManagerApp.getContext().getApplicationInfo().nativeLibraryDir + ":"
                    + SManagerApp.getContext().getFilesDir();
        } else {
            myLibsPath = SManagerApp.getContext().getFilesDir().getParent() + "/lib:"
                    + SManagerApp.getContext().getFilesDir();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                String nativeLibraryDir = SManagerApp.getContext().getApplicationInfo().nativeLibraryDir;
                // Also add the native library dir when the app is installed on asec storage
                if (nativeLibraryDir.contains("/asec/"))
                    myLibsPath += (":" + nativeLibraryDir);
            }
        }

        return myLibsPath;
    }

    /**
     * The file counts as executable only when running it with no arguments exits with 0, so the
     * binary must exit 0 when run bare. Each failed run triggers a repair attempt.
     */
    private static void testAndSetExecutable(Context ctx, String pathBinary) {
        int ret = -1;

        String chmodCmd = FilerootFile.getCommand(0) + " 755 '" + pathBinary + "'";
        // Because an explicit env array is passed, the child sees only this variable, with
        // /system/lib listed before the app's own directories.
        String myLibsEnv = "LD_LIBRARY_PATH=/system/lib:" + getMyLibrariesPath();
        String[] env = new String[1];
        env[0] = myLibsEnv;

        int maxIntents = 10;

        // First round: up to ten runs, with a call to Exec.chmod with mode 0755 after each
        // failure.
        for (int i = 0; i < maxIntents; i++) {
            try {
                Process p = Runtime.getRuntime().exec(pathBinary, env);
                ret = p.waitFor();

            } catch (Exception e) {
                ret = -1;
            }

            if (ret == 0)
                return;

            SMsg.e(LOG_TAG, "Unable execute '" + pathBinary + "'");
            Exec.chmod(pathBinary, 0755);
        }

        // The shell-based round needs a chmod command. Without one the method throws at once.
        String chmod = FilerootFile.getCommand(0);
        if (chmod == null)
            throw new RuntimeException("chmod not found");

        boolean useRoot = false;
        int i;
        // Runs chmod through an androidSH shell, first as the app user. On the tenth failed user
        // attempt it warns and sets i to -1, so the increment restarts the count at 0 for ten root
        // attempts, twenty attempts at most.
        for (i = 0; i < maxIntents; i++) {
            ret = -1;
            try {
                Process p1;
                p1 = Runtime.getRuntime().exec(pathBinary, env);
                ret = p1.waitFor();
            } catch (Exception e) {
                ret = -1;
                e.printStackTrace();
            }
            if (ret == 0)
                break;

            SMsg.e(LOG_TAG, "Unable execute '" + pathBinary + "'");
            try {
                androidSH p = new androidSH(useRoot);
                p.write(chmodCmd + ";exit\n");
                p.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((i == maxIntents - 1) && !useRoot) {
                String txt = "Unable chmod with user, using root";
                SMsg.w(LOG_TAG, txt);
                Toast.makeText(ctx, txt, Toast.LENGTH_LONG).show();

                useRoot = true;
                i = -1; // Restart the attempts using root
            }
        }

        // i reaches maxIntents only when every attempt has failed, because a success breaks out of
        // the loop early. The message carries the CPU ABI and the binary's stderr when run via sh.
        if (i >= maxIntents) {
            // Extra info for debugging behaviour
            try {
                throw new RuntimeException("Ubable execution (" + Build.CPU_ABI + ") to " + pathBinary + " "
                        + androidSH.execCommandReadERROUT(false, "sh -c " + pathBinary + ";exit 0"));
            } catch (IOException e) {
                throw new RuntimeException("Ubable set execution (" + Build.CPU_ABI + ")permissions to " + pathBinary, e);
            }
        }
    }

    /**
     * Returns true only if pathDest exists and its MD5 matches the resource's byte for byte. A
     * read error counts as a mismatch, so the file gets recopied.
     */
    private static boolean testEqualFiles(Context ctx, String pathDest, int resFile) {
        boolean ret = false;
        File file = new File(pathDest);

        if (file.exists()) { // If not exist, copy it
            byte[] md5sum_dst, md5sum_src;
            try {
                InputStream is = ctx.getResources().openRawResource(resFile);
                FileInputStream fis = new FileInputStream(file);

                md5sum_src = os.devwom.smbrowserlibrary.utils.FileUtils.computeMd5Sum(is);

                md5sum_dst = os.devwom.smbrowserlibrary.utils.FileUtils.computeMd5Sum(fis);

                is.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (md5sum_dst.length == md5sum_src.length) {
                boolean testall = true;
                for (int i=0;i<md5sum_dst.length && testall;i++) {
                    if (md5sum_dst[i]!=md5sum_src[i])
                        testall=false;
                }
                ret=testall;
            }
        }

        return ret;
    }

    /**
     * Hashes cat's output. In root mode a su shell receives a shell-quoted cat command followed by
     * exit; otherwise cat runs directly. The digest is returned as hex.
     */
    public static String getMd5File(String path) throws IOException{
        byte [] md5;
        SMBFileroot mFile = new FilerootFile(path);
        InputStream is;

        // Directories and missing paths are rejected before any process is started.
        if (mFile.isDirectory()) throw (new IOException("Is directory"));
        if (!mFile.exists()) throw (new IOException("Not Exist"));

        Process process;
        if (SMDaemon.getRootMode()) {
            process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            os.write(("cat '"+FilerootFile.validNameForShell(path)+"';exit\n").getBytes());
            os.flush();
        } else {
            process = Runtime.getRuntime().exec(new String[]{"cat", path});
        }

        is=process.getInputStream();

        md5=os.devwom.smbrowserlibrary.utils.FileUtils.computeMd5Sum(is);
        String value=os.devwom.smbrowserlibrary.utils.Misc.getHex(md5);

        try {
            is.close();
        } catch (IOException e) { e.printStackTrace();}

        return(value);
    }

    /**
     * Requires baseDir to exist, then creates each missing item one level deep. It returns false
     * at the first failed mkdir and leaves the directories already made in place. An empty items
     * array gives true.
     */
    public static boolean checkDirs(String baseDir,String []items) {
        File file=new File(baseDir);

        if (!file.exists()) return(false);

        for (String item : items) {
            file = new File(baseDir + "/" + item);
            if (!file.exists() && !file.mkdir())
                return false;
        }

        return(true);
    }
}
