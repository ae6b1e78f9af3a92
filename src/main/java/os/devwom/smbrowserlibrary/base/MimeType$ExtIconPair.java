package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;

/**
 * Guarda los metadatos necesarios para almacenar el icono de una extensión determinada y si esa extensión tiene o no asociada una aplicación
 * @local
 */
class MimeType$ExtIconPair
{
	/**
	 * Lowercase is not enforced; the cache key is the extension exactly as getExtension returns
	 * it.
	 */
	String ext;
	boolean hasApp;
	Bitmap icon;
	Bitmap linkicon;
}
