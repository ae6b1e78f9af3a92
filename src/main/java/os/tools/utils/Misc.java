package os.tools.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFilerootException$PermissionDenied;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.tools.scriptmanager.R;

/** Miscelanea */
public class Misc {
	private static final int FLAG_EXTERNAL_STORAGE = 262144;

	/** Find if an application is installed in sdcard
	 * @param c Context
	 * @param packageName Package name of the application
	 * @return true for installed in sdcard
	 */
	public static boolean isInstalledOnSdCard(Context c, String packageName) {
		if (Build.VERSION.SDK_INT > 7) {
			PackageManager pm = c.getPackageManager();
			try {
			    // Only a bitwise test of the package flag; a missing package falls through to the
			    // files-path heuristic below.
			    if ((pm.getPackageInfo(packageName, 0).applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
			    		== ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
			        return true;
			    }
			    return false;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		try {
			String filesPath = c.getFilesDir().getAbsolutePath();
			// Heuristic on the app's own files dir, not on packageName: "/data/" means internal,
			// "/sdcard/" means external, anything else false.
			if (filesPath.startsWith("/data/"))
				return false;
			else if (filesPath.contains("/sdcard/"))
				return true;
		} catch (Throwable e) {
			return false;
		}
		return false;
	}
	
	/** Count number of occurrences of one character */
	public static int countOccurrences (String line, char ocurr) {
		int n = 0;
		for (int i=0; i<line.length(); i++)
			if (line.charAt(i) == ocurr)
				n++;
		return n;
	}

	/** Return true if an application is installed */
	public static boolean isInstalled(Context c, String packageName) {
		List<ApplicationInfo> packlist = c.getPackageManager().getInstalledApplications(0);
		for (int i = 0; i < packlist.size(); i++) {
			ApplicationInfo app = packlist.get(i);
			if (app.packageName.equals(packageName))
				return true;
		}
		return false;
	}
	
	/** Return version code if an application is installed and applicationLabel startWith \a appName
	 * @param appName Application label name prefix (it's insensitive)
	 * @return version code of the application or -1 if it's not installed
	 */
	public static int isInstalledStartsNameIgnoreCase(Context c, String appName) {
		List<ApplicationInfo> packlist;
		PackageManager pm;

		pm = c.getPackageManager();
		packlist = pm.getInstalledApplications(0);
		for (int i = 0; i < packlist.size(); i++) {
			String name = pm.getApplicationLabel(packlist.get(i)).toString();
			// Case-insensitive prefix match; the first matching label in list order wins, so
			// several matches give an arbitrary one.
			if (name!=null && name.toLowerCase().startsWith(appName.toLowerCase())) {
				try {
					int gingerBread = c.getPackageManager().getPackageInfo(packlist.get(i).packageName, 0).versionCode;
					return gingerBread;
				} catch (PackageManager.NameNotFoundException e) { }				
			}
		}		
		return -1;
	}
	
	@SuppressLint("NewApi")
	private static String getFilePath(Context context, Uri uri) {
	    String selection = null;
	    String[] selectionArgs = null;
	    // Document uris (KITKAT, Android 4.4, and later) must be resolved to a content or file uri
	    if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
	        if (isExternalStorageDocument(uri)) {
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
	            // A document id looks like "primary:Download/a.txt": the part before the first colon
	            // names the volume, primary or a removable one mounted under /storage by its id.
	            if ("primary".equalsIgnoreCase(split[0]))
	                return Environment.getExternalStorageDirectory() + "/" + split[1];
	            return "/storage/" + split[0] + "/" + split[1];
	        } else if (isDownloadsDocument(uri)) {
	            final String id = DocumentsContract.getDocumentId(uri);
	            // The download document id must be numeric, otherwise Long.valueOf throws before
	            // any query.
	            uri = ContentUris.withAppendedId(
	                 Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));    
	        } else if (isMediaDocument(uri)) {
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
	            final String type = split[0];
	            if ("image".equals(type)) {
	                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            } else if ("video".equals(type)) {
	                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	            } else if ("audio".equals(type)) {
	                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	            }
	            // Media ids look like "image:42"; the number after the colon selects the row by
	            // _id in the chosen collection.
	            selection = "_id=?";
	            selectionArgs = new String[] {
	                    split[1]
	            };
	        }
	    }    
	    if ("content".equalsIgnoreCase(uri.getScheme())) {
		    String[] proj = { "_data" };        
		        Cursor cursor = null;
		        try {
		            cursor = context.getContentResolver().query(uri, proj, selection, selectionArgs, null);
		            // Any failure here, including a null cursor or a missing _data column, is
		            // swallowed and ends in a null return.
		            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		            if (cursor.moveToFirst()) {
		                return cursor.getString(column_index);
		            }
		        } catch (Exception e) {
	
		        } finally {
		            if (cursor != null)
		                cursor.close();
		        }
	    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
	        return uri.getPath();
	    }
	    return null;
	}

	private static boolean isExternalStorageDocument(Uri uri) {
	    return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	private static boolean isDownloadsDocument(Uri uri) {
	    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	private static boolean isMediaDocument(Uri uri) {
	    return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	public static String getRealPathFromURI(Context context, Uri contentUri) throws SMBFilerootException$PermissionDenied, UnparseableUri {
	    String v;
		try {
			// keeps the URISyntaxException handler reachable for the compiler
			if (false) {
				throw (URISyntaxException) null;
			}
	        // A null path becomes UnparseableUri; a SecurityException from the provider becomes
	        // PermissionDenied.
	        if ((v = getFilePath(context, contentUri)) != null)
	        	return v;
	        throw new UnparseableUri("Unable parse " + contentUri);
        } catch (URISyntaxException e) {
        	e.printStackTrace();
			throw new SMBFilerootException$PermissionDenied("" + contentUri);
        } catch (SecurityException e) {
        	e.printStackTrace();
			throw new SMBFilerootException$PermissionDenied("" + contentUri);
		}  
	}
	
	private static void add (Uri nuri, ContentResolver cr, String file, boolean checkFileAndDirs, ArrayList a) {
		//TODO puede quedar vacio
		String pro[] = { "_id" };
		// With checkFileAndDirs the path is a LIKE prefix, so "/a/b" also matches "/a/bc" and
		// everything under "/a/b/".
		Cursor c = cr.query(nuri, pro, MediaStore.MediaColumns.DATA + " LIKE ?", 
				new String[] { checkFileAndDirs? file + '%' : file }, null);
		if (c.moveToFirst()) {
			do {
				a.add(Uri.parse(nuri + "/" + c.getLong(c.getColumnIndex(pro[0]))));
	    	} while (c.moveToNext());
		}
		c.close();
	}

	/** Return a list of uris of content provider from a root file list */
	public static ArrayList getContentUriFromFilerootFile(String file, ContentResolver cr, MimeType$TiposMime tipoMime, 
			boolean checkFileAndDirs) {
		ArrayList a= new ArrayList();
		String vol;
		
		// Paths under the external storage root query the "external" media volume; all others
		// query "internal".
		if (file.startsWith(android.os.Environment.getExternalStorageDirectory().getPath()))
			vol = "external";
		else
			vol = "internal";
		
		// checkFileAndDirs searches all three media tables regardless of the MIME type.
		if (checkFileAndDirs || tipoMime == MimeType$TiposMime.T_AUDIO)
			add(MediaStore.Audio.Media.getContentUri(vol), cr, file, checkFileAndDirs, a);

		if (checkFileAndDirs || tipoMime == MimeType$TiposMime.T_VIDEO)
			add(MediaStore.Video.Media.getContentUri(vol), cr, file, checkFileAndDirs, a);
    	
		if (checkFileAndDirs || tipoMime == MimeType$TiposMime.T_IMAGE)
			add(MediaStore.Images.Media.getContentUri(vol), cr, file, checkFileAndDirs, a);
		
		return a;
	}

	/** Disabling overscroll */ 
	public static void disableOverscroll(View v) {
		Class cls = v.getClass();
		try {
			// Looked up by reflection so the call works where the method or constant is absent;
			// any failure leaves the view unchanged.
			Method m = cls.getMethod("setOverScrollMode", Integer.TYPE); 
			Field f = cls.getField("OVER_SCROLL_NEVER");
			m.invoke(v, f.get(v));
		} catch (Exception e) {
		}
	}
	
	/** Update the notifications in compatible mode for android 4.0 -
	 * @param context context
	 * @param iconId Small icon to show
	 * @param bigImageId Big icon to show
	 * @param text Text to show in the notification
	 * @param title Ticker text (content text before Honeycomb)
	 * @param autoCancel Auto remove if the user click
	 * @param when Notification date
	 * @param contentIntent Where to redirect if the user click 
	 * @param id Notification identification
	 * @param isOngoint True for always show it
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void addNotification(Context context, int iconId, int bigImageId, String text, String title, boolean autoCancel,
			long when, PendingIntent contentIntent, int id, boolean isOngoint) {
		NotificationManager mNotifier =	(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String appName = context.getString(R.string.app_name);
		
		// API 10 and lower use the old constructor, where title becomes the content text; newer
		// ones use the builder, where it is the ticker.
		if(Build.VERSION.SDK_INT <= 10) {
			Notification not = new Notification(iconId, text, when);
			if (autoCancel) {
				not.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			if (isOngoint) {
				not.flags |= Notification.FLAG_NO_CLEAR;
			}
			not.setLatestEventInfo(context, appName, title, contentIntent);
			mNotifier.notify(id, not);
		} else {
			Notification.Builder b = new Notification.Builder(context)
				.setContentTitle(appName)
				.setContentText(text)
				.setAutoCancel(autoCancel)
				.setLargeIcon(Bitmaps.getBitmapResource(bigImageId))
				.setSmallIcon(iconId)
				.setTicker(title)
				.setContentIntent(contentIntent)
				.setWhen(when)
				.setOngoing(isOngoint);
			mNotifier.notify(id, b.getNotification());
		}			
	}
	
    /**
     * Update the notifications in compatible mode for android 4.0, taking the texts from resources
     * @param context context
     * @param iconId Small icon to show
     * @param bigImageId Big icon to show
     * @param textId Text to show in the notification
     * @param titleId Ticker text (content text before Honeycomb)
     * @param autoCancel Auto remove if the user click
     * @param when Notification date
     * @param contentIntent Where to redirect if the user click
     * @param id Notification identification
     * @param isOngoint True for always show it
     */  
	public static void addNotification(Context context, int iconId, int bigImageId, int textId, int titleId, boolean autoCancel,
			long when, PendingIntent contentIntent, int id, boolean isOngoint) {
		addNotification(context, iconId, bigImageId, context.getString(textId), context.getString(titleId), 
				autoCancel, when, contentIntent, id, isOngoint);
	}

	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager mNotifier =	(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifier.cancel(notificationId);
	}

	public static String unEsc(String fil) {
		// Character 27 is the escape prefix: ESC s, t and n give space, tab and newline, ESC ESC
		// gives ESC, any other follower is kept as-is.
		int i = fil.indexOf((char)27);
		if (i < 0)
			return fil; 
		char buff[] = fil.toCharArray();
		StringBuilder b = new StringBuilder(fil.length());
		b.append(buff, 0, i);
		while (i < buff.length) {
			if (buff[i] == 27) {
				// An ESC as the last character makes this index run past the array and throws.
				i++;
				switch (buff[i]) {
				case 's' :
					b.append(' ');
					break;
				case 't' :
					b.append('\t');
					break;
				case 'n' :
					b.append('\n');
					break;
				case 27 :
					b.append((char)27);
					break;
				default:
					b.append(buff[i]);
					break;
				}
			}
			else
				b.append(buff[i]);
			i++;
		}
		fil = b.toString();
		return fil;
	}
	
	public static final String STORAGE = "/storage/";
	/** Translate a path of the emulated external storage to its /data/media location */
	public static String getUnemulatedPath(String intentPath) {

		if (isStorageEmulated()) {
		    
		    if (intentPath.startsWith(STORAGE)) {
		        String emulatedPath = System.getenv("EMULATED_STORAGE_TARGET");
		        System.getenv("EMULATED_STORAGE_SOURCE");
		        System.getenv("EXTERNAL_STORAGE");
		        
		        String osExStore = android.os.Environment.getExternalStorageDirectory().toString();
		        // Only paths inside the external storage dir are rewritten; the rest of
		        // "/storage/" is returned unchanged.
		        if (intentPath.startsWith(osExStore + "/") || intentPath.equals(osExStore)) {
		        	// The suffix is cut by the length of the emulated target, so the storage path
		        	// must begin with it or the offsets would be wrong.
		        	if (!intentPath.startsWith(emulatedPath + "/"))
		        		throw new RuntimeException("Unexpected " + emulatedPath + " " + osExStore);
		            intentPath = "/data/media/" 
		                    + intentPath.substring((emulatedPath + "/").length());
		        }
		    }
		    
		}

		return intentPath;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isStorageEmulated() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        return android.os.Environment.isExternalStorageEmulated() 
	                && !TextUtils.isEmpty(System.getenv("EMULATED_STORAGE_TARGET"));
		return false;
	}

	// Reading and writing big endian ints
    public static void writeBigEndian(OutputStream os, int v) throws IOException {
        // Most significant byte first; 0x01020304 is written as 01 02 03 04.
        os.write((v >> 24) & 0xff);
        os.write((v >> 16) & 0xff);
        os.write((v >> 8) & 0xff);
        os.write((v >> 0) & 0xff);
    }

    public static void writeBigEndian(OutputStream os, long v) throws IOException {
        os.write((int)((v >> 56) & 0xff));
        os.write((int)((v >> 48) & 0xff));
        os.write((int)((v >> 40) & 0xff));
        os.write((int)((v >> 32) & 0xff));
        os.write((int)((v >> 24) & 0xff));
        os.write((int)((v >> 16) & 0xff));
        os.write((int)((v >> 8) & 0xff));
        os.write((int)((v >> 0) & 0xff));
    }
    
    public static int getBigEndianInt(byte[] buf, int offset) {
    	// Masking with 0xff keeps negative bytes from sign-extending; bytes FF 00 00 01 read back
    	// as 0xFF000001.
    	return (((buf[offset]&0xff)<<24) |
    			((buf[offset+1]&0xff)<<16) | 
    			((buf[offset+2]&0xff)<<8) | 
    			((buf[offset+3]&0xff)<<0));
    }

    public static long getBigEndianLong(byte[] buf, int offset) {
    	long a = 0;

    	for (int i=0; i<8; i++) {
    		// Shift before OR so after eight rounds the first byte lands in the top eight bits.
    		a <<= 8;
    		a |= (buf[offset+i] & 0xff);
    	}
    	return a;
    }

    public static long getBigEndianLong(InputStream is) throws IOException {
    	byte b[] = new byte[8];
    	readAll(is, b, 0, b.length);
    	return getBigEndianLong(b, 0);
    }
    
    public static int getBigEndianInt(InputStream is) throws IOException {
    	byte b[] = new byte[4];
    	readAll(is, b, 0, b.length);
    	return getBigEndianInt(b, 0);
    }
    
    public static void putBigEndianInt(byte[] buf, int offset, int v) {
    	buf[offset] = (byte)( (v>>24) &0xff);
    	buf[offset+1] = (byte)( (v>>16) &0xff);
    	buf[offset+2] = (byte)( (v>>8) &0xff);
    	buf[offset+3] = (byte)( (v>>0) &0xff);
    }
    
    /** Write one string in utf8 format for shell */
    public static void writeStr(OutputStream os, String o) throws IOException {
    	byte p[] = Exec.toUTF8FromNative(o);
    	// Format is a 4-byte big-endian byte count followed by the UTF-8 bytes; readString reads
    	// the same layout.
    	writeBigEndian(os, p.length);
    	os.write(p);
    }

    /** Write many strings in utf8 format for shell */
    public static void writeStrs(OutputStream os, String o[]) throws IOException {
    	// The array is preceded by its element count, then each string in the length-prefixed
    	// form.
    	writeBigEndian(os, o.length);
    	for (int i=0; i<o.length; i++)
    		writeStr(os, o[i]);
    }

    public static void readAll (InputStream is, byte[] buf, int offset, int length) throws IOException {
    	int pos = 0;
    	while (pos != length) {
    		int nr = is.read(buf, offset+pos, length-pos);
    		// A read of zero or less before length bytes arrive is reported as EOF; a length of 0
    		// reads nothing.
    		if (nr <= 0)
    			throw new IOException("Unexpected EOF");
    		pos += nr;
    	}
    }

    public static String readString(InputStream is) throws IOException {
    	byte buf[] = new byte[4];
    	readAll(is, buf, 0, 4);
    	int sz = getBigEndianInt(buf, 0);
    	// The size comes from the stream unchecked; a negative value makes this allocation throw.
    	buf = new byte[sz];
    	readAll(is, buf, 0, buf.length);
    	// Decoded with the platform default charset, not an explicit UTF-8.
    	return new String(buf);
    }

	/** External storage paths as seen by the shell when storage is emulated */
	public static class Environment {
		/** Convert a external storage path to shell path */
		public static String convertExternalStorageToShell(String fil) {
	        if (Misc.isStorageEmulated()) {
		        String exStPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		        if (fil.startsWith(exStPath))
		        	fil = getExternalStorageDirectory() + fil.substring(exStPath.length());
	        }
	        return fil;
		}

		@SuppressLint("SdCardPath")
		/** Obtain of local files storage */
		public static String getExternalStorageDirectory () {
			if (Misc.isStorageEmulated()) {
				String exst = SMDaemon.getEXTERNAL_STORAGE();
				if (exst == null)
					exst = "/sdcard";
				return exst;
			}
			else
				return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}
}
