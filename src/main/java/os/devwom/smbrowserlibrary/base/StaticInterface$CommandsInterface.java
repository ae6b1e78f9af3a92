package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Operations the host application implements and installs through StaticInterface.setInterfaces,
 * which the library reaches as StaticInterface.cmds. These operations include root mode, storage
 * paths and free-space lists, remounting, stream copying, killing processes, per-file icons and
 * the host context. Several methods return a raw ArrayList, so the element types are fixed by the
 * implementation.
 */
public interface StaticInterface$CommandsInterface{
	public abstract boolean getRootMode();

	public abstract ArrayList getDFInfoKb();
	public abstract ArrayList getDFInfoKb(String path);
	
	abstract public String getExternalStorageDirectory();
	public abstract ArrayList getMylsof(String path);
	public abstract boolean initFilerrot(Context context);
	public abstract boolean remount(String device, String mpoint, boolean readonly);
	public abstract int copyStreams(InputStream in, OutputStream out, Object loop);
	public abstract boolean getDebug();
	public abstract String convertExternalStorageToShell(String path);
	public abstract FilerootAdapter.ExtraIcons getExtraIcons(String file);
	public abstract int killpid(String... strings);
	public abstract Context getContext();
	public abstract boolean isInited(Activity home);
	public abstract void askReportNoFullCompatible(Activity home);
	public abstract boolean allowHideBrowserStBar();

	public abstract Bitmap gitDirBitmap();
}
