package os.devwom.smbrowserlibrary.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.Bitmaps.Sizes;

/**
 * Clase estática que proporciona información de tipos mime
 */
public class MimeType
{
	private static final String M_UNK="UNK";
	private static final String M_UND="UND";
	private static final String M_FOLDER="application/x-directory";
	private static final String M_SCRIPT="text/script";
	private static final String M_ELF="application/x-executable";
	private static final String M_AUDIO="audio/*";
	private static final String M_IMAGE="image/*";
	private static final String M_VIDEO="video/*";
	private static final String M_APK="application/apk";
	/**
	 * Non-standard prefix for the internal compressed family; the trailing star makes it a prefix
	 * match.
	 */
	private static final String M_COMPRESS="SMWPRcompressed/*";
	private static final String M_YAFFS2="application/x-yaffs2-flashimage";
	
	private static ArrayList<MimeType$ExtIconPair> extIconPair=new ArrayList<MimeType$ExtIconPair>();
	
	final static String LOG_TAG=MimeType.class.getName();
	//Lista de mimetypes soportados por la aplicación
	static MimeType$structTiposMime[] tipos=
	{
		//Desconocido
		new MimeType$structTiposMime(MimeType$TiposMime.T_UNKNOWN,M_UNK,R.drawable.file_default),
		//Directorio
		new MimeType$structTiposMime(MimeType$TiposMime.T_FOLDER,M_FOLDER,R.drawable.file_folder),
		//Script
		new MimeType$structTiposMime(MimeType$TiposMime.T_SCRIPT,M_SCRIPT,R.drawable.file_script),
		//ELF
		new MimeType$structTiposMime(MimeType$TiposMime.T_ELF,M_ELF,R.drawable.file_executable),
		//Audio
		new MimeType$structTiposMime(MimeType$TiposMime.T_AUDIO,M_AUDIO,R.drawable.file_audio),
		//Imagen
		new MimeType$structTiposMime(MimeType$TiposMime.T_IMAGE,M_IMAGE,R.drawable.file_image),
		//Video
		new MimeType$structTiposMime(MimeType$TiposMime.T_VIDEO,M_VIDEO,R.drawable.file_video),
		//Compreso
		new MimeType$structTiposMime(MimeType$TiposMime.T_COMPRESS,M_COMPRESS,R.drawable.file_compress),
		//YAFFS2
		new MimeType$structTiposMime(MimeType$TiposMime.T_YAFFS2,M_YAFFS2,R.drawable.file_yaffs2),
		//APK
		new MimeType$structTiposMime(MimeType$TiposMime.T_APK,M_APK,R.drawable.file_apk),
		//Indefinido
		new MimeType$structTiposMime(MimeType$TiposMime.T_UNDEFINED,M_UND,R.drawable.file_default)
	};
	static private Map extensions=new HashMap()
	{
		private static final long serialVersionUID = 1L;
		{
			//Audio
			put("mp3", M_AUDIO);
			put("wav", M_AUDIO);
			//Imagenes
			put("jpg", M_IMAGE);
			put("jpeg", M_IMAGE);
			put("bmp", M_IMAGE);
			put("png", M_IMAGE);
			put("gif", M_IMAGE);
			//Video
			put("3gp", M_VIDEO);
			put("mp4", M_VIDEO);
			put("m4v", M_VIDEO);
			put("avi", M_VIDEO);
			put("mpeg",M_VIDEO);
			put("mov", M_VIDEO);
			//Tipos comprimidos
			put("rar", M_COMPRESS);
			put("gz", M_COMPRESS);
			put("tgz", M_COMPRESS);
			put("tar", M_COMPRESS);
			put("gtar", M_COMPRESS);
			put("gzip", M_COMPRESS);
			put("bz2", M_COMPRESS);
			put("tbz", M_COMPRESS);
			put("tbz2", M_COMPRESS);
			put("tb2", M_COMPRESS);
			put("ab", M_COMPRESS);
			put("zip", M_COMPRESS);
			put("arj", M_COMPRESS);
			put("jar", M_COMPRESS);
			//APK
			put("apk", M_APK);
		}
	};
	/**
	 * Aproxima un archivo a un tipo de archivo
	 */
	private static MimeType$structTiposMime getTipo(SMBFileroot f)
	{
		String MIME=f.getMime();
		// Order matters: the first entry whose engloba accepts the mime wins, so wildcard entries
		// placed earlier shadow later exact ones.
		for (int i=0;i<tipos.length;i++)
			if (tipos[i].engloba(MIME))
				return tipos[i];
		// Falls back to the first entry (T_UNKNOWN) when no entry matches, so the result is never
		// null.
		return tipos[0];
	}
	/**
	 * Devuelve el tipo de mime que describe al archivo proporcionado
	 */
	public static MimeType$TiposMime getType(SMBFileroot f)
	{
		return getTipo(f).Tipo;
	}
	/**
	 *  Obtiene el icono de un tipo mime
	 */
	private static Bitmap getIcon(MimeType$TiposMime tipo, boolean isLink)
	{
		for (int i=0;i<tipos.length;i++)
			if (tipos[i].Tipo==tipo)
				return tipos[i].getIcon(isLink);
		return tipos[0].getIcon(isLink);
	}
	/**
	 * Devuelve el icono de un apk 
	 * @param pathToApk ruta completa del apk
	 * @return el icono genérico si no se puede leer el apk, el icono del apk caso contrario
	 */
	private static Bitmap getApkIcon(final Context ctx,final String pathToApk,boolean isLink) 
	{
		PackageManager pm = ctx.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(pathToApk, 0);
		// A null info means the archive could not be parsed; the generic unknown icon is returned
		// instead.
		if (info == null)
			return tipos[0].getIcon(isLink);
		final ApplicationInfo app = info.applicationInfo;
		// The archive is not installed, so both source dirs must point at the file for the package
		// manager to load its resources and icon.
		app.sourceDir = pathToApk;
		app.publicSourceDir = pathToApk;
		Drawable icoLaucher=pm.getApplicationIcon(app);
		Bitmap b;
		if (icoLaucher instanceof BitmapDrawable)
			b=Bitmaps.getZoomSquaredBitmap(((BitmapDrawable)(icoLaucher)).getBitmap(), Sizes.DPI32);
		else
			b=Bitmaps.getZoomSquaredBitmap(Bitmaps.drawableToBitmap(icoLaucher),Sizes.DPI32);
		return isLink?Bitmaps.convertToLink(b):b;
	}
	/**
	 * Devuelve un icono muy rápido
	 */
	public static Bitmap getQuickIcon(final Context ctx,final SMBFileroot f)
	{
		if (f.isDirectory())
			return getIcon(MimeType$TiposMime.T_FOLDER,f.isLink());
		//Determino el tipo de mime
		MimeType$structTiposMime tipo=getTipo(f);
		// Only files with no recognised mime consult installed apps; known types keep their
		// built-in icon.
		if (tipo.Tipo==MimeType$TiposMime.T_UNKNOWN)
		{
			//comprobación por extensión
			return serchPorExtension(ctx,f);
		}
		return tipo.getIcon(f.isLink());
	}
	/**
	 * Devuelve el icono buscanco al máximo detalle
	 */
	@TargetApi(8)
	public static Bitmap getDepthIcon(final Context ctx,final SMBFileroot f)
	{
		if (f.isDirectory())
			return getIcon(MimeType$TiposMime.T_FOLDER,f.isLink());
		//Determino el tipo de mime
		MimeType$structTiposMime tipo=getTipo(f);
		if (tipo.Tipo==MimeType$TiposMime.T_APK)
		{
			// Only local files get the real apk icon; other SMBFileroot kinds fall through to the
			// generic apk icon.
			if (f instanceof SMBFilerootFile)
				return getApkIcon(ctx,f.getRealPath(),f.isLink());
		}
		else if (tipo.Tipo==MimeType$TiposMime.T_UNKNOWN)
		{
			//comprobación por extensión
			return serchPorExtension(ctx,f);
		}
		else if (f instanceof SMBFilerootFile)
		{
			switch (tipo.Tipo)
			{
				// These types have no usable content icon, so they fall through to the generic
				// icon below.
				default:case T_AUDIO:case T_COMPRESS:case T_ELF:case T_SCRIPT:case T_UNDEFINED:case T_UNKNOWN:
					//Imposible
				case T_APK://Ya hecho
					//Los demás no tienen aprovechable el icono
					break;
				case T_IMAGE:case T_VIDEO:
					if (StaticInterface.pref.getShowthumbnail())
					{
						Bitmap b;
						Sizes iconSizes=Sizes.DPI16;
						if (tipo.Tipo==MimeType$TiposMime.T_IMAGE)
							b=Bitmaps.decodeSquaredSampledBitmap(f.getRealPath(),Bitmaps.getPxSize(iconSizes));
						else
						{
							// Video thumbnails need ThumbnailUtils, available from API 8 (FROYO);
							// earlier versions throw instead.
							if (tipo.Tipo==MimeType$TiposMime.T_VIDEO && Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
								b=ThumbnailUtils.createVideoThumbnail(f.getRealPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
							else
								throw new RuntimeException("Unexpected");
						}
						// A null thumbnail (unreadable file) falls back to the type's generic
						// icon.
						if (b!=null)
						{
							if (tipo.Tipo==MimeType$TiposMime.T_VIDEO)
							{
								b=Bitmaps.overlay(Bitmaps.getZoomSquaredBitmap(b, iconSizes),Bitmaps.getZoomSquaredBitmapResource(R.drawable.video_overlay, iconSizes));
							}
							return b;
						}
					}
					break;
			}
		}
		return tipo.getIcon(f.isLink());
	} 
	/**
	 * Busca el icono por extensión
	 */
	private static Bitmap serchPorExtension(final Context ctx,final SMBFileroot f)
	{
		MimeType$ExtIconPair par=getPorExtensions(ctx,f);
		//Devuelvo
		return f.isLink()?par.linkicon:par.icon;
	}	
	/**
	 * Devuelve el icono (y si corresponde el linkicono) y si hay alguna app instalada que pueda manejar el archivo
	 */
	private static MimeType$ExtIconPair getPorExtensions(final Context ctx,final SMBFileroot f)
	{
		//Obtengo la extensión
		String ext=f.getExtension();
		MimeType$ExtIconPair par;
		// The cache is a shared list; the whole lookup-and-insert runs under its lock so two
		// threads cannot add the same extension twice.
		synchronized (extIconPair)
		{
			//Busco la extensión
			for (int i=0;i<extIconPair.size();i++)
			{
				par=extIconPair.get(i);
				if (ext.equals(par.ext))
					return par;
			}
			//He tenido que analizar la extensión (no estaba memorizada)
			//Me pregunto a android el mimetype, devuelve null si no lo conoce
			String mimesAndroid=android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			//Busco un Intent para seguir haciendo proxy a android 
			PackageManager pm = ctx.getPackageManager();
			ResolveInfo appToIcon,appToThrow;
			appToIcon=appToThrow=null;
			Intent i;
			if (mimesAndroid!=null)
			{
				//Según android, tengo un mimetype para buscar aplicación
				i = new Intent(Intent.ACTION_VIEW, null);
		        // Only the name is used to build the URI; resolution depends on the mime type, not
		        // on the file's real location.
		        i.setDataAndType(Uri.parse("file:" + "///" + f.getName()), mimesAndroid);
			    List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
			    for (ResolveInfo ri : apps)
			    {
			        // The app's own handler takes priority for the icon; otherwise the first
			        // foreign handler is remembered.
			        if (ri.activityInfo.packageName.equals(ctx.getPackageName()))
			        {
			        	appToIcon=ri;
			        	break;
			        }
			        else if (appToThrow==null)
			        	appToThrow=ri;
			    }
			}
			else if (!ext.isEmpty())
			{
				//Busco con un Intent VIEW y sin mimetype, ignorando la propia aplicación
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("file:" + "///" + f.getName()));
			    // Without a mime type only activities marked default are considered, and the app
			    // itself is skipped.
			    List<ResolveInfo> apps = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			    for (ResolveInfo ri : apps)
			    {
			        if (!ri.activityInfo.packageName.equals(ctx.getPackageName()) && appToThrow==null)
			        	appToThrow=ri;
			    }
			}
			//Si no está la propia aplicación uso la primera ajena
			if (appToIcon==null)
				appToIcon=appToThrow;
			//Objeto a devolver
			par=new MimeType$ExtIconPair();
			// The pair is cached even when no app was found, so the unknown result is remembered
			// until updateMimes clears the list.
			par.ext=ext;
			//Si no tengo de donde sacar el icono devuelvo el mío propio
			if (appToIcon==null)
			{
				par.icon=tipos[0].getIcon(false);
				par.linkicon=tipos[0].getIcon(true);
				par.hasApp=false;
			}
			else
			{
				//Obtengo el icono de la app
				par.icon=Bitmaps.drawableToBitmap(appToIcon.activityInfo.loadIcon(pm));
				//Ajusto tamaño
				if (par.icon.getWidth()>72)
					par.icon=Bitmaps.getSquaredBitmap(par.icon,72);
				par.linkicon=Bitmaps.convertToLink(par.icon);
				par.hasApp=true;
			}
			extIconPair.add(par);
			return par;
		}
	}
	/**
	 * Devuelve TRUE si el archivo lo tiene una aplicación y por tanto puede ser manejado por la misma
	 */
	public static boolean hasDefaultApp(final Context ctx,final SMBFileroot f)
	{
		// Performs the same cached lookup as the icon search, so it may query the package manager
		// on the first call for an extension.
		return getPorExtensions(ctx, f).hasApp;
	}
	/**
	 * Obtiene el mimetype de android
	 */
	public static String getAndroidMimetype(SMBFileroot f)
	{
		//Obtengo la extensión
		String ext=f.getExtension();
		//Me pregunto a android el mimetype
		String mime=android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		//Faillback
		if (mime==null)
		{
			//Tomo la que de forma propietaria la aplicación
			mime=getTipo(f).Mime;
			//Los desconocidos los fuerzo al final
			if (mime.equals(M_UNK) || mime.equals(M_UND))
				mime=null;
		}
		// Returns null when neither Android nor the internal table knows the type, including the
		// UNK and UND placeholders.
		return mime;	
	}
	/**
	 * Obtiene el mimetype por extensión
	 */
	public static String getExtensionMimetype(SMBFileroot f)
	{
		//Obtengo la extensión
		String ext=f.getExtension().toLowerCase(),mime=null;
		//Me pregunto al diccionario de mimetypes SMWPR
		if ((ext.length()>0))
			mime=(String)extensions.get(ext);
		// Empty or unlisted extensions yield the UNK marker rather than null.
		if (mime==null)
			return M_UNK;
		return mime;
	}
	
	/**
	 * Actualiza los metadatos relativos a los mimetypes
	 */
	public static void updateMimes()
	{
		synchronized (extIconPair)
		{
			// Drops all cached extension entries so newly installed or removed apps are picked up
			// on the next lookup.
			extIconPair.clear();
		}
	}
}
