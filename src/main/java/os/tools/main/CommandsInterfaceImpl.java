/*
 * Answers the browser library's command and environment queries by handing each one to the app's
 * own helpers: SMDaemon, FilerootFile, Environment, Exec, scriptManagerActivity and SManagerApp.
 * Most methods pass the call through unchanged. The two df methods post-process the daemon's
 * output: they drop the first row and return null when fewer than two rows come back. remount
 * turns the rootMount flag into a mount option and treats exit code 0 as success.
 */
package os.tools.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.FilerootAdapter.ExtraIcons;
import os.devwom.smbrowserlibrary.base.StaticInterface$CommandsInterface;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.scriptManagerActivity;
import os.tools.utils.Exec;
import os.tools.utils.Misc.Environment;
import os.tools.utils.SMDaemon;

class CommandsInterfaceImpl implements StaticInterface$CommandsInterface {
    private static final String LOG_TAG = CommandsInterfaceImpl.class.getName();

    @Override
    public boolean getRootMode() {
        return SMDaemon.getRootMode();
    }

    @Override
    public boolean initFilerrot(Context context) {
        return FilerootFile.initFilerrot(context);
    }

    @Override
    public ExtraIcons getExtraIcons(String path) {
        return new UpdateIcons(path);
    }

    @Override
    public Context getContext() {
        return SManagerApp.getContext();
    }

    @Override
    public boolean isInited(Activity activity) {
        return scriptManagerActivity.isInited(activity);
    }

    @Override
    public Bitmap gitDirBitmap() {
        return FilerootFile.getBitmap();
    }

    @Override
    public String convertExternalStorageToShell(String command) {
        return Environment.convertExternalStorageToShell(command);
    }


    @Override
    public ArrayList getDFInfoKb() {
        ArrayList ret = new ArrayList();
        // The df call fills ret in place; a failed call is only logged here, so the row-count
        // check below still decides the result.
        if (!SMDaemon.df(ret, "-ak"))
            SMsg.e(LOG_TAG, "Error reading dir info");
        // Fewer than two rows means nothing beyond the first row, which is removed as the df
        // header line; e.g. a header plus three mount rows returns those three rows.
        if (ret.size() < 2) {
            SMsg.e(LOG_TAG, "Error reading dir info unexpected output");
            ret = null;
        } else
            ret.remove(0);
        return ret;
    }

    @Override
    public ArrayList getDFInfoKb(String path) {
        ArrayList ret = new ArrayList();
        // Unlike the all-mounts variant, a failed df call here returns null at once instead of
        // only logging.
        if (!SMDaemon.df(ret, path, "-k")) {
            ret = null;
        } else {
            if (ret.size() < 2) {
                SMsg.e(LOG_TAG, "Error reading dir info unexpected output");
                ret = null;
            } else
                ret.remove(0);
        }
        return ret;
    }

    @Override
    public int killpid(String... args) {
        return SMDaemon.killpid(args);
    }

    @Override
    public boolean remount(String dir, String options, boolean rootMount) {
        // rootMount picks -w, otherwise -r. Success is exit status 0; e.g. remount("/system",
        // opts, true) passes -w -o remount /system opts.
        return SMDaemon.mount((rootMount) ? "-w" : "-r", "-o", "remount", dir, options) == 0;
    }

    @Override
    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public boolean allowHideBrowserStBar() {
        return true;
    }

    @Override
    public boolean getDebug() {
        return false;
    }

    @Override
    public void askReportNoFullCompatible(Activity context) {
        throw new RuntimeException("Unimplemented");
    }

    @Override
    public int copyStreams(InputStream input, OutputStream output, Object writeLock) {
        return Exec.copyStreams(input, output, writeLock);
    }

    @Override
    public ArrayList getMylsof(String fileName) {
        return SMDaemon.mylsof( fileName);
    }
}
