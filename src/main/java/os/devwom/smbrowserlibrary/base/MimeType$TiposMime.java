package os.devwom.smbrowserlibrary.base;

/**
 * Tipos de mime soportados
 */
public enum MimeType$TiposMime 
{
	/**
	 * Desconocido
	 */
	T_UNKNOWN,
	
	/**
	 * Script
	 */
	T_SCRIPT,
	
	/**
	 * ELF
	 */
	T_ELF,
	
	/**
	 * Carpeta
	 */
	T_FOLDER,
	
	/**
	 * Audio
	 */
	T_AUDIO,
	
	/**
	 * Imagen
	 */
	T_IMAGE,
	
	/**
	 * Vídeo
	 */
	T_VIDEO,
	
	/**
	 * APK
	 */
	T_APK,
	
	/**
	 * Compreso
	 */
	T_COMPRESS,
	
	/**
	 * YAFFS2
	 */
	T_YAFFS2,
	
	/**
	 * Indefinido
	 */
	T_UNDEFINED,
}
