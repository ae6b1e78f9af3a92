package os.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.tools.fileroottypes.FilerootFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Test support: resolving intents, waiting for work of other threads, finding views the code builds
 * without ids, serving a file over http.
 */
public class TestUi {
	/** Idles the main looper until the condition holds (reads and file operations run on threads). */
	public static void waitFor(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!cond.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a local folder in the tab and waits until the tab is on it. A read still running keeps
	 * the tab where it is (the browser does not interrupt it), so the folder is asked for again.
	 */
	public static void openFolder(FileBrowserExecutor tab, File folder) {
		waitFor(() -> {
			SMBFileroot current = tab.getCurrentSMBFileroot();
			if (current != null && folder.getPath().equals(current.getRealPath())) return true;
			tab.readDirectory(new FilerootFile(folder.getPath()));
			return false;
		});
	}

	/** The first view of the class c in the tree of v, or null. */
	public static <T extends View> T findView(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T e = findView(((ViewGroup) v).getChildAt(i), c);
				if (e != null) return e;
			}
		return null;
	}

	/** The intent aimed at the one activity the package manager resolves it to, as the system starts it. */
	public static Intent resolve(Intent intent) {
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		assertEquals(intent.toString(), 1, found.size());
		return intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
	}

	/**
	 * Serves data at path from 127.0.0.1, from the asked offset ("Range: bytes=N-") while ranges
	 * holds (each Range asked is added to asked), else whole.
	 */
	public static HttpServer serve(String path, byte[] data, BooleanSupplier ranges, List<String> asked) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null && ranges.getAsBoolean()) {
				asked.add(range);
				from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				ex.sendResponseHeaders(206, data.length - from);
			} else {
				ex.sendResponseHeaders(200, data.length);
			}
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data, from, data.length - from);
			} catch (IOException closedByClient) {
			}
		});
		server.start();
		return server;
	}
}
