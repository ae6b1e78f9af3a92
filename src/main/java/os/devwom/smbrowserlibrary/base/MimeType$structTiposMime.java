package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;

import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.SMsg;

/**
 * @local
 * Representa un mimetype interno de la aplicación
 * Para operar con los iconos la creación debe llamarse desde la parte gráfica
 */
class MimeType$structTiposMime
{
	private Bitmap linkIcon,icon;
	MimeType$structTiposMime(MimeType$TiposMime Tipo,String mime,int IMG)
	{
		this(Tipo,mime);
		try
		{
			icon=Bitmaps.getBitmapResource(IMG);
			linkIcon=Bitmaps.convertToLink(icon);
		}
		catch (OutOfMemoryError e)
		{
			SMsg.e(MimeType.LOG_TAG,"Out of memmory for "+Tipo+" "+mime);
			e.printStackTrace();
			// Falls back to the icons of tipos[0] when it has already been built; otherwise these
			// icons stay null.
			if (MimeType.tipos!=null && MimeType.tipos[0]!=null)
			{
				icon=MimeType.tipos[0].icon;
				linkIcon=MimeType.tipos[0].linkIcon;
			}
		}
	}
	private MimeType$structTiposMime(MimeType$TiposMime Tipo,String mime)
	{
		this.Tipo=Tipo;
		this.Mime=mime;
		if (mime.endsWith("*"))
		{
			englobaMultiple=true;
			this.Mime=mime.substring(0,mime.indexOf('*'));
		}
		this.linkIcon=null;
		this.icon=null;
	}
	private boolean englobaMultiple=false;
	public boolean engloba(String tipo)
	{
		if (englobaMultiple)
		{
			//Los ogg se consideran audios tambien
			if (tipo.startsWith(Mime))
				return true;
			// Audio also accepts "application/ogg", which the prefix test alone would miss.
			if (Tipo==MimeType$TiposMime.T_AUDIO && tipo.equals("application/ogg"))
				return true;
			return false;
		}
		else
			return tipo.equals(Mime);
	}
	public Bitmap getIcon(boolean isLink)
	{
		return isLink?linkIcon:icon;
	}
	MimeType$TiposMime Tipo;
	String Mime;
}
