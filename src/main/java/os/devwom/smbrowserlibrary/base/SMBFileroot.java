package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.randominputstream.SMBFilerootRandomInputStream;
import os.devwom.smbrowserlibrary.utils.RootInfo;

public interface SMBFileroot extends Comparable
{
	/**
	 * Octal masks for the POSIX st_mode field; S_IFMT isolates the file type bits, and the type
	 * constants compare against that masked value, not as single bits.
	 */
	public final static int S_IFMT =61440;//0170000
	public final static int S_IFSOCK =49152;//0140000
	public final static int S_IFLNK =40960;//0120000
	public final static int S_IFREG =32768;//0100000
	public final static int S_IFBLK =24576;//0060000
	public final static int S_IFDIR =16384;//0040000
	public final static int S_IFCHR =8192;//0020000
	public final static int S_IFIFO =4096;//0010000
	/**
	 * Permission bits from here down are independent flags and may be combined with OR, e.g.
	 * S_IRUSR|S_IWUSR|S_IRGRP|S_IROTH = 420 (0644).
	 */
	public final static int S_ISUID =2048;//0004000
	public final static int S_ISGID =1024;//0002000
	public final static int S_ISVTX =512;//0001000
	public final static int S_IRUSR =256;//0000400
	public final static int S_IWUSR =128;//0000200
	public final static int S_IXUSR =64;//0000100
	public final static int S_IRGRP =32;//0000040
	public final static int S_IWGRP =16;//0000020
	public final static int S_IXGRP =8;//0000010
	public final static int S_IROTH =4;//0000004
	public final static int S_IWOTH =2;//0000002
	public final static int S_IXOTH =1;//0000001
	String getEncodedPath();
	String getName();
	String getGid();
	String getUid();
	String getLsInfo();
	String getSID();
	boolean isNetworkFile();
	boolean exists();
	boolean isDirectory();
	boolean isRoot();
	SMBFileroot getParentFile();
	boolean contains(SMBFileroot n);
	void close() throws IOException;
	void mkdir() throws IOException;
	void mkdirs() throws IOException;
	boolean isClosed();
	String getDate();
	long getLDate();
	String getDirName();
	long getSize();
	/**
	 * Cancela todas las operaciones de entrada o salida que puedan estar en curso.
	 */
	void cancelIOEvents();
	int getPermisions();
	String getPermisionsStr();
	/**
	 * Takes the same POSIX bit layout as the constants above.
	 */
	boolean chmod(int permissions /*Parametros posix*/);
	boolean canOthersR();
	boolean canOthersW();
	MimeType$TiposMime getTipoMime();
	String getFormatedSize();
	Bitmap getIcon();
	void setIcon(Bitmap h);
	String getRealPath();
	RootInfo getMountInfo();
	Bitmap getRootFolderIcon();
	InputStream getInputStream() throws IOException;
	/**
	 * Retrieve an input stream which support true-random reads
	 * @return An instance of the class seekabled(By subclassing FileInputStream)
	 * Start at 0
	 */
	SMBFilerootRandomInputStream getRandomInputStream() throws IOException;
	/**
	 * Unlike getInputStream, each call yields a separate stream, so readers do not share position
	 * or state.
	 */
	InputStream getIndependentInputStream() throws IOException;//Igual que getInputStream, pero creando una instancia propia exclusiva
	OutputStream getOutputStream() throws IOException;
	/**
	 * MimeType compares this value exactly, expects it non-null, and may pass an empty string for
	 * files without extension.
	 */
	String getExtension();
	SMBFileroot[] listFiles(boolean includeFiles) throws SMBFilerootException;
	void reload();
	boolean delete();
	String getScheme();
	boolean isDeadlink();
	long du();
	String readText() throws IOException;
	SMBFileroot newObject(String dir) throws IOException;
	SMBFileroot newChild(String child);
	boolean isLink();
	boolean isDeleted();
	/**
	 * The value returned here is what MimeType classifies against, so it must not be null for
	 * getType and the icon lookups.
	 */
	String getMime();
	/**
	 * Cambiará el mime a uno concreto, lo suele hacer la clase que se encarga de la carga de datos
	 * @param mime El nuevo mime
	 */
	void setMime(String mime);
	/**
	 * Crea un archivo existente con un texto determinado.
	 * El archivo no debe existir, si es asi se sobreescribirá sin avisar
	 * @param texto El texto a guardar en el archivo
	 * @throws IOException
	 */
	void createWithText(String texto) throws IOException;
	boolean isCopiable(SMBFileroot f,FileBrowserExecutor api);
	/**
	 * Devuelve la interfaz que debe usar para tratar el objeto
	 */
	PluginInterface getPluginInstance();
	String getLink();
	boolean isParent(SMBFileroot parent);
	/**
	 * Realiza una operación de copia entre las dos entidades
	 * @throws SMBFilerootException 
	 */
	boolean copyTo(SMBFileroot otherFile) throws SMBFilerootException;
	/**
	 * The overwrite flag and progress status are passed on; callers choose between same-class and
	 * different-class copy variants.
	 */
	boolean copyTo(SMBFileroot otherFile,boolean overWrite, ProgressStatus pstatus) throws SMBFilerootException;
	boolean copyToSameClass(SMBFileroot otherFile,boolean overWrite, ProgressStatus pstatus) throws SMBFilerootException;
	boolean copyToDifferentClass(SMBFileroot otherFile,boolean overWrite, ProgressStatus pstatus) throws SMBFilerootException;
	/**
	 * Creates a link at the other file's location; overWrite decides whether an existing target
	 * may be replaced.
	 */
	boolean linkTo(SMBFileroot otherFile,boolean overWrite) throws SMBFilerootException;
	boolean renameTo(SMBFileroot otherFile) throws SMBFilerootException;
	/**
	 * Borra el archivo redireccionado o lo sustituye por el especificado
	 */
	boolean forceReplaceToFile(SMBFileroot f) throws SMBFilerootException;
}
