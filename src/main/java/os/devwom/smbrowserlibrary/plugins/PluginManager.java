/*
 * Keeps one shared, ordered list of connection handlers and routes URIs, intents and connection
 * edits through it. registerAddOns fills the list. The caller's local handlers come first, and the
 * first of them must accept the file scheme. Then, on request, it adds handlers loaded at runtime
 * from separately installed modules signed like this app, or a placeholder for each module that
 * could not be loaded. Most other methods walk the list under its lock, so registration must come
 * before any lookup. connectionInfo orders connections for display, and newConnectionDialog lists
 * the non-local handlers.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public class PluginManager {
	/**
	 * Registered handlers in lookup order: local ones at indexes 0..numLocalPlugins-1, then loaded
	 * modules or their placeholders. It is also the monitor that guards walks over the list.
	 */
	static ArrayList plugins = new ArrayList();
	/**
	 * Count of caller-supplied handlers at the front of plugins; newConnectionDialog lists only
	 * the entries after them.
	 */
	static int numLocalPlugins;
	
	/**
	 * Optional module packages, probed in this order; entry i pairs with packages_description[i].
	 */
	private static String[] packages = new String[] {
		"os.devwom.smanager.ssh",
		"os.devwom.smanager.ftp",		
		"os.devwom.smanager.cifs",
		"os.devwom.smanager.dropbox",
	};
	
	private static String[]  packages_description = new String[]{
		"Install ssh/sftp module",
		"Install ftp module",
		"Install Windows/cifs/samba module",
		"Install Dropbox module",
	};
	
	
	public static void registerAddOns(Context context, boolean parsePackages,
			PluginInterface... localInterfaces) {
		
	    // The two arrays are read by shared index, so lengths that differ would pair a package
	    // with another package's description.
	    if(packages.length != packages_description.length)throw new RuntimeException("Unexpected");
	    
		if (localInterfaces == null || localInterfaces.length < 1
				|| !localInterfaces[0].parsesUri(Uri.parse("file:///"))) {
			throw new RuntimeException(
					"First localInterface must parse \"file\"");
		}
		
		// The list is refilled in place while its lock is held, so readers that lock it never see
		// it half-built.
		synchronized (plugins) {
			// Registration replaces the list rather than appending, so calling again drops earlier
			// entries.
			plugins.clear();
			numLocalPlugins = localInterfaces.length;

			for (int i = 0; i < localInterfaces.length; i++) {
				plugins.add(localInterfaces[i]);
			}

			if(parsePackages ) {
				for (int i = 0; i < packages.length;i++) {
					try {
						// Only modules signed with this app's certificate are loaded; a mismatch
						// or a package that is not installed (no SIGNATURE_MATCH) ends in the
						// catch as a placeholder.
						if (context.getPackageManager().checkSignatures(
								context.getPackageName(), packages[i]) != PackageManager.SIGNATURE_MATCH) {
							throw new Exception("Signature mismatch "
									+ packages[i]);
						}
						String sourceDir = context.getPackageManager()
								.getApplicationInfo(packages[i], 0).sourceDir;
						// Each module gets its own directory under the app's files directory for
						// optimized dex output; it is created on first load.
						File dexOutput = new File(context.getFilesDir()
								.getAbsoluteFile(), packages[i]);
						if (!dexOutput.exists()) {
							if (!dexOutput.mkdir()) {
								throw new Exception("Unable mkdir"
										+ dexOutput.getAbsolutePath());
							}
						}

						// The parent is this app's class loader, so shared types such as
						// PluginInterface resolve to the same classes on both sides, and the cast
						// in parseClass can succeed.
						ClassLoader cl = new DexClassLoader(sourceDir,
								dexOutput.getAbsolutePath(), null,
								context.getClassLoader());

						// Every module must ship a class under this fixed name.
						Class c = cl
								.loadClass("os.devwom.smbrowserlibrary.plugins.Plugin");
						parseClass(c, context, packages[i]);
					} catch (Exception e) {
						// Module missing or unusable: offer its installation instead
						plugins.add(new DummyPlugin(packages[i],packages_description[i]));
					}
				}
			}
		}
	}

	/**
	 * Calls the module's static check(Context, String) with the package name and adds the returned
	 * handler only if getVersion() is at least 3. Any failure is rethrown unchanged, and
	 * registerAddOns turns an Exception into a placeholder; in that case nothing is added here.
	 */
	private static void parseClass(Class c, Context context,
			String packageName) {
		Method checkMethod = null;

		try {

			checkMethod = c.getMethod("check", new Class[] { Context.class,
					String.class });

			if (checkMethod == null) {
				throw new Exception("Unable found check");
			}

			// The null receiver works only because check is static.
			PluginInterface plugin = (PluginInterface) checkMethod.invoke(null,
					context, packageName);

			if (plugin == null) {
				throw new Exception("Unable invoque check");
			}

			// For example, a module reporting version 2 throws here and ends up as a placeholder.
			if (plugin.getVersion() < 3) {
				throw new Exception("Out of version " + plugin.getVersion());
			}

			plugins.add(plugin);

		} catch (Throwable t) {
			// rethrow always throws; the throw keyword just lets the method end without a return
			// path.
			throw rethrow(t);
		}
	}
	
	
	/**
	 * Makes one connectionInfo per preferred connection of each handler, in list order, using the
	 * handler's short description and the first folder icon any handler gives for that URI. Null
	 * or empty arrays add nothing, and the result is not sorted.
	 */
	public static ArrayList getUris(Context context) {
		ArrayList uris = new ArrayList();
		synchronized (plugins) {
			for (PluginInterface plugin : (ArrayList<PluginInterface>) plugins) {
				Uri[] uris2 = plugin.getPreferredConnections(context);
				if (uris2 != null && uris2.length > 0) {
					for (int i = 0; i < uris2.length; i++) {
						uris.add(new connectionInfo(plugin
								.getUriDescriptionSort(context, uris2[i]), uris2[i],getFolderIcon(uris2[i])));
					}
				}
			}
		}
		return uris;
		
	}
	
	/**
	 * Every real handler that accepts the URI is asked to remove it, not just the first; a null
	 * URI does nothing.
	 */
	public static void removeConfig(FileBrowserExecutor executor,Uri uri) {
		if (uri != null) {
			synchronized (plugins) {
				for (PluginInterface plugin : (ArrayList<PluginInterface>) plugins) {
					if(plugin instanceof DummyPlugin)continue;
					if (plugin.parsesUri(uri)) {
						plugin.removeConnection(executor,uri);
					}
				}
			}
		}
	}
	
	/**
	 * As in removeConfig, each matching handler receives the edit request with the same listener.
	 */
	public static void editConfig(FileBrowserExecutor executor,Uri uri,PluginInterface.onCreateConectionListener listener) {
		if (uri != null) {
			synchronized (plugins) {
				for (PluginInterface plugin : (ArrayList<PluginInterface>) plugins) {
					if(plugin instanceof DummyPlugin)continue;
					if (plugin.parsesUri(uri)) {
						plugin.editConnection(executor,uri,listener);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Placeholders are skipped because they stand for modules that were not loaded.
	 */
	public static boolean parsesUri(Uri uri) {
		if (uri != null) {
			synchronized (plugins) {
				for (PluginInterface plugin : (ArrayList<PluginInterface>) plugins) {
					if(plugin instanceof DummyPlugin)continue;
					if (plugin.parsesUri(uri)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static View getPropertiesView(Activity activity,SMBFileroot file,Button bookmarkButton) {
		// Uses the handler attached to the file itself, with no lookup in the list.
		return file.getPluginInstance().getPropertiesView(activity, file, bookmarkButton);
	}
	
	/**
	 * Reports saved connections through the activity result. The result stays cancelled unless
	 * some handler has connections. Under the "data" extra, PLUGINS lists the short descriptions.
	 * For each description D, the bundle holds the icon as PNG bytes under D, the names under
	 * D_NAMES and the URI strings under D_URIS.
	 */
	public static void returnConnections(Activity activity) {
		activity.setResult(Activity.RESULT_CANCELED);
		// The file root is reinitialised first; if that fails, the exception leaves the result
		// cancelled.
		if(!StaticInterface.cmds.initFilerrot(activity))throw new RuntimeException("Unable reinit");
		Intent in = new Intent();
		Bundle bundle = new Bundle();
		ArrayList<String> plugins2 = new ArrayList<String>();
		synchronized (plugins) {
			for (int m = 1;m<plugins.size();m++) {//Start at 1 to skip the file scheme
				PluginInterface plugin = (PluginInterface) plugins.get(m);
				ArrayList<String> sorts = new ArrayList<String>();
				ArrayList<String> uris = new ArrayList<String>();
				if(plugin instanceof DummyPlugin)continue;
				Uri[] parent_uris = plugin.getConnections(activity);
				if (parent_uris != null && parent_uris.length > 0) {
					String plugin_name = plugin.getSortDescription(activity);
					plugins2.add(plugin_name);//Needs to be saved on a per plugin basis
					Bitmap bmp = plugin.getIcon(activity);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument has no effect.
					bmp.compress(Bitmap.CompressFormat.PNG,100,os);
					bundle.putByteArray(plugin_name,os.toByteArray());
					for (int i = 0; i < parent_uris.length; i++) {
						sorts.add(plugin.getUriDescriptionSort(activity, parent_uris[i]));
						uris.add(parent_uris[i].toString());
					}
					bundle.putStringArrayList(plugin_name+"_NAMES", sorts);
					bundle.putStringArrayList(plugin_name+"_URIS", uris);
				}
			}
		}
		
		if(plugins2.size() > 0) {
			bundle.putStringArrayList("PLUGINS", plugins2);
			in.putExtra("data", bundle);
			activity.setResult(Activity.RESULT_OK,in);
		}
		
	}
	
	public static ArrayList getPlugins() {
		// Returns the live shared list, not a copy; callers that iterate it can lock on it as the
		// methods here do.
		return plugins;
	}

	public static SMBFileroot parseUri(FileBrowserExecutor activity,Uri uri,PluginInterface.OnSubFileroot subfileroot) throws IOException, PluginInterface.MalformedUri, PluginInterface.UnparseableUri {
		// Wrapping the URI as an Intent's data sends it through the same handler chain as
		// parseIntent.
		return parseIntent(activity,new Intent().setData(uri),subfileroot);
	}

	/**
	 * The first non-null icon in list order wins, so local handlers are asked first; returns null
	 * when none gives one.
	 */
	public static Bitmap getFolderIcon(Uri uri) 
	{
		for(int i = 0;i<plugins.size();i++) {
			Bitmap bmp = ((PluginInterface) plugins.get(i)).getFolderIcon(uri);
			if(bmp != null) return bmp;
		}
		return null;		
	}
	
	/**
	 * Asks each handler in list order, through its public parseIntent method found by reflection,
	 * to build a root. A null result means the handler declines, and the next one is tried. The
	 * first non-null root goes to subfileroot, if given, and is returned. A null intent returns
	 * null.
	 */
	public static SMBFileroot parseIntent(FileBrowserExecutor activity,Intent intent,PluginInterface.OnSubFileroot subfileroot) throws IOException, PluginInterface.MalformedUri, PluginInterface.UnparseableUri {
		if(intent != null) {
			for(int i = 0;i<plugins.size();i++) {
				PluginInterface pi  = (PluginInterface) plugins.get(i);
				try {
					Method m = pi.getClass().getMethod("parseIntent",new Class[]{FileBrowserExecutor.class, Intent.class,PluginInterface.OnSubFileroot.class});
					SMBFileroot file=null;
					try {
						file = (SMBFileroot) m.invoke(pi, activity ,intent,subfileroot);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						throw new RuntimeException("UX",e);
					} catch (InvocationTargetException t) {
						// Reflection wraps the handler's own exception; the three declared types
						// are unwrapped and rethrown as they are, and anything else becomes a
						// RuntimeException.
						Throwable actual = t.getTargetException();
						if(actual instanceof IOException) {
							throw (IOException)actual;
						}
						if(actual instanceof PluginInterface.MalformedUri) {
							throw (PluginInterface.MalformedUri)actual;
						}
						if(actual instanceof PluginInterface.UnparseableUri) {
							throw (PluginInterface.UnparseableUri)actual;
						}
						t.printStackTrace();
						throw new RuntimeException("Unexpected throwable", actual);
					}
					
					if(file != null) {
						if(subfileroot != null)subfileroot.run(file);
						return file;
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					throw new RuntimeException("UX",e);
				}
			}
			// Reached only when every handler returned null.
			throw new RuntimeException("Unexpected scheme "+intent.getData().getScheme());
		}
		return null;
	}

	public static SMBFilerootFile getNewSMBFilerootFile(String path) {
		try {
			return (SMBFilerootFile) PluginManager.parseUri(null,Uri.parse("file://"+path), null);
		} catch (PluginInterface.MalformedUri uri) {
			throw new RuntimeException("UX ",uri);
		} catch (PluginInterface.UnparseableUri uri) {
			throw new RuntimeException("UX ",uri);
		} catch (IOException e) {
			throw new RuntimeException("UX ",e);
		}
	}

	// Throws any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// T is inferred as RuntimeException at the call site, and the cast is erased, so even a
		// checked throwable leaves unchanged.
		throw (T) t;
	}

	/**
	 * Display entry for one connection; a null name becomes "" so that compareTo can call equals
	 * on it.
	 */
	public static class connectionInfo  implements Comparable<connectionInfo>{
		public final String name;
		public final Uri uri;
		public final Bitmap bmp;
		public connectionInfo(String name,Uri uri,Bitmap bmp) {
			if(name == null)name = "";
			this.name = name;
			this.uri = uri;
			this.bmp = bmp;
		}
		
		
		@Override
		public int compareTo(connectionInfo arg0) {
			String myScheme = uri.getScheme();
			String otherScheme = arg0.uri.getScheme();
			if(myScheme.equals(otherScheme)){
				if(name.equals(arg0.name)) {
					return uri.compareTo(arg0.uri);
				}
				else {
					return name.compareTo(arg0.name);
				}
			}else {
				if(myScheme.equals("file")) {
					return -1;
				}else {
					if(otherScheme.equals("file")) {
						return 1;
					}else {
						return myScheme.compareTo(otherScheme);
					}
				}
			}   
		}
		
	}

	/**
	 * Lists the short descriptions of all non-local handlers, placeholders included. Choosing one
	 * starts creation on that handler with this dialog as listener, or, when isUpdated() is false,
	 * calls Misc.launchMarket with its package name. Subclasses receive the new URI through
	 * onCreateConnection.
	 */
	public static abstract class newConnectionDialog extends FloatingDialogBuilder implements PluginInterface.onCreateConectionListener {	
	public abstract void onCreateConnection(Uri uri);
		
		public newConnectionDialog(final FileBrowserExecutor executor) {
			super(executor.getActivity());
			setNegativeButton(android.R.string.cancel, null);
			
			String[] defs = null;
			PluginInterface[] plugins = null;
			int ctg = 0;
			synchronized (PluginManager.plugins) {
			    // The arrays are sized for the whole list but filled from slot 0 with only the
			    // non-local entries. For example, 2 local handlers and 4 modules give ctg 4, so
			    // defs1 has 4 items.
			    defs = new String[PluginManager.plugins.size()];
			    plugins = new PluginInterface[defs.length];
			    for(int i = PluginManager.numLocalPlugins;i<PluginManager.plugins.size();i++) {
			    	PluginInterface plugin = (PluginInterface)PluginManager.plugins.get(i);
			    	defs[ctg] = plugin.getSortDescription(executor.getActivity());
			    	plugins[ctg] = plugin;
			    	// "<NULL>" keeps each item aligned with its entry in pis, which onClick
			    	// indexes directly by arg1.
			    	if(defs[ctg] == null) {
			    		defs[ctg] = "<NULL>";
			    	}
			    	ctg++;
			    }
			}
			
			final String[] defs1 = new String[ctg];
			System.arraycopy(defs, 0, defs1, 0, ctg);
			
			final PluginInterface[] pis = plugins;
			setItems(defs1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					final PluginInterface pi = pis[arg1];				
					if(pi.isUpdated()) {
						pi.createConnection(executor, newConnectionDialog.this);
					}else {
						Misc.launchMarket(executor.getActivity(), pi.getPackageName());
					}
				}
			});
			
			
			setTitle(R.string.addconnection);
		}
	}
}
