/*
 * Represents one entry of the local filesystem for the file browser and runs file operations on
 * it. Metadata comes from a tab-separated listing line, taken from the native initFileroot call
 * or, failing that, from the daemon's "ls -l -d"; parseLSout then fills the type flags, owner,
 * permissions, size and dates. Symbolic links are followed up to ten hops, and the object keeps
 * the link's name but takes the target's metadata. Most operations go through SMDaemon commands
 * (ls, rm, mv, cp, ln, chmod, chown, du, realpath), and streams fall back to daemon-attached
 * streams in root mode. The static initFilerrot must succeed before any constructor runs, because
 * testInit throws until then.
 */
package os.tools.fileroottypes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.MountManager;
import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBFilerootException$PermissionDenied;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.OnSubFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.smbrowserlibrary.utils.RootInfo;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.tools.fileroottypes.randominputstream.RandomFileInputStream;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.manager.androidSH;
import os.tools.plugins.PluginFileroot;
import os.tools.scriptmanager.R;
import os.tools.utils.Exec;
import os.tools.utils.Exec.AttachedFileInputStream;
import os.tools.utils.Exec.AttachedFileOutputStream;
import os.tools.utils.Misc;
import os.tools.utils.SMDaemon;
import os.tools.utils.Unpacker;
import os.tools.utils.Users;

public class FilerootFile extends SMBFilerootAbst implements SMBFilerootFile
{
	final private static String LOG_TAG=FilerootFile.class.getName();
	private static final long serialVersionUID = 1;

	/**
	 * Set once by initFilerrot after the helper binaries are unpacked; every constructor calls
	 * testInit, which throws while this is false.
	 */
	static private boolean isInited=false;
	/**
	 * Type flags come from the first character of the listing line; for a followed link they are
	 * copied from the target entry.
	 */
	private boolean isFifo;
	private boolean isSocket;
	private boolean isBlock;

	private boolean isChar;
	private boolean isLink;
	private boolean isDirectory;
	/**
	 * True when a link chain runs deeper than ten hops, or when a nested link object reports a
	 * dead chain.
	 */
	private boolean deadlink;

	private boolean exists;
	private String sid;
	private String perms;
	private String gid;
	private String uid;
	/**
	 * Holds only the display part of the listing date; the number after '&' is parsed into lDate.
	 */
	private String date;
	private String link;

	/**
	 * Device numbers stay -1 unless the entry is a block or character device.
	 */
	private int minor;

	private int major;
	/**
	 * -1 until a listing line is parsed; devices and links keep 0, and every other type takes the
	 * size column.
	 */
	private long size;
	private long lDate;
	
	public long getSize() {return size;}



	/**
	 * Index of chmod in SH_NEEDED_COMMANDS and SHC; chmod is the one command allowed to stay
	 * unresolved.
	 */
	public static final int  chmod_IDX=0;
	
	private static String[] SH_NEEDED_COMMANDS={"chmod"};
	/**
	 * resolved command lines for SH_NEEDED_COMMANDS
	 */
	private static String[] SHC=new String[SH_NEEDED_COMMANDS.length];

	@Override
	public int compareTo(Object another) 
	{
		return compareTo((SMBFileroot) another);
	}

	/**
	 * Resolves each needed command to an absolute path in the fixed system directories, falling
	 * back to "busybox <cmd>" when busybox is present; a missing chmod leaves its SHC slot null,
	 * while any other missing command with no busybox aborts class loading.
	 */
	static
	{
		String busybox=findExecutable("busybox");
		
		for(int i=0;i<SH_NEEDED_COMMANDS.length;i++)
		{
			SHC[i]=findExecutable(SH_NEEDED_COMMANDS[i]);
			if( SHC[i]==null)
			{
				if(busybox == null)
				{
					if(i!=chmod_IDX)
						throw new RuntimeException("Command not found"+SH_NEEDED_COMMANDS[i]);
				}
				else
					SHC[i]=busybox+" "+SH_NEEDED_COMMANDS[i];
			}
		}
	}
	/**
	 * Returns the resolved command line for an index such as chmod_IDX, which may be null when
	 * nothing was found.
	 */
	public static String getCommand(int i)
	{
		return SHC[i];
	}
	
	/**
	 * Returns null for a null intent or for a scheme other than file or content; otherwise the
	 * Intent constructor turns the URI into a path.
	 */
	public static SMBFileroot parseIntent(FileBrowserExecutor executor, Intent intent, OnSubFileroot onsub) throws SMBFilerootException$PermissionDenied, UnparseableUri
	{
		FilerootFile ret = null;
		if (  intent != null ) 
		{
			String scheme = intent.getData().getScheme();
			if ( ret == null && (scheme.equals("file") || scheme.equals("content")) )
			{
				ret=new FilerootFile(SManagerApp.getContext(), intent);
			}
		}
		return ret;
	}

	/**
	 * The first existing match wins, searched in order /system/bin, /system/xbin, /bin, /sbin;
	 * returns null when none has the name.
	 */
	private static String findExecutable(String varname)
	{
		String ret=null;
		String[] paths={"/system/bin/","/system/xbin/","/bin/","/sbin/"};
		for(int i=0;i<paths.length;i++)
		{
			File f = new File(paths[i]+varname);
			if(f.exists())
			{
				ret=f.getAbsolutePath();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Same as initFilerrot(ctx), but with raise set a failed initialisation throws instead of
	 * returning false.
	 */
	public static boolean initFilerrot(Context ctx,boolean raise)
	{
		boolean ok = FilerootFile.initFilerrot(ctx);
		if(ok) 
			return true;
		if(raise)
			throw new RuntimeException("Unable reinit");
		else
			return false;
	}
	/**
	 * Filled by initFilerrot; the getter calls testInit and throws before initialisation.
	 */
	private static boolean installedOnExternalSDCARD;
	public static boolean isInstalledOnExternalSDCARD() 
	{
		testInit();
		return installedOnExternalSDCARD;
		
	}

	public static void setInstalledOnExternalSDCARD(boolean installedOnExternalSDCARD) 
	{
		FilerootFile.installedOnExternalSDCARD = installedOnExternalSDCARD;
	}

	/**
	 * The "bin" sibling of the app's files directory, with a trailing slash so file names can be
	 * appended directly.
	 */
	public static String getBinDir()
	{
		return SManagerApp.getContext().getFilesDir().getParent()+"/bin/";
	}
	
	/**
	 * Runs its body once per process under the class lock: it loads the native library, decodes
	 * the icons, fills errno texts, registers plugins, unpacks the smd and smc helpers for the
	 * device ABI, and prepares the shell copy.
	 */
	synchronized static public boolean initFilerrot(Context ctx)
	{
		if(isInited==false)
		{
			Exec.ensureLoaded_native_Library();
			
			installedOnExternalSDCARD=Misc.isInstalledOnSdCard(ctx, ctx.getPackageName());
			bitmap=BitmapFactory.decodeResource(ctx.getResources(),R.drawable.icon);
			rootFolderBitmap=BitmapFactory.decodeResource(ctx.getResources(),R.drawable.file_folder);
			
			SMBFilerootException.fillErrno(ctx);
			
			PluginManager.registerAddOns(ctx, true, PluginFileroot.getInstance(), PluginInterfacePacked.getInstance());
			
			// A false return leaves isInited false, so a later call repeats every step.
			if( Unpacker.checkDirs(SManagerApp.getContext().getFilesDir().getParent(), new String[]{"bin"}) ==false)
				return false;

			String[] smFilenames={"smd","smc"};
			int[] default_executable={R.raw.smd,R.raw.smc};
			int[] executable_x86={R.raw.smd_x86,R.raw.smc_x86};
			int[] executable_mips={R.raw.smd_mips,R.raw.smc_mips};
			String binDir=getBinDir();

			// ARM ABIs, and any prefix other than x86 or mips, use the default build; entry i of
			// executables is written under smFilenames[i].
			int[] executables=default_executable;
			if(!Build.CPU_ABI.startsWith("armeabi"))
			{
				if(Build.CPU_ABI.startsWith("x86"))
					executables=executable_x86;
				else
				if(Build.CPU_ABI.startsWith("mips"))
					executables=executable_mips;
			}
			
			for(int i=0;i<executables.length;i++)
			{
				String err=Unpacker.copyFile(ctx, binDir+smFilenames[i], executables[i]);
				if(err!=null)
				{
					SMsg.d(LOG_TAG,"copy error "+err);
					return false;
				}
			}
			// The flag is set before the remaining steps, so an exception from the shell copy does
			// not make a later call unpack the binaries again.
			isInited=true;
			
			File strangeMyLS=new File(binDir,"myls");
			if(strangeMyLS.exists())
				strangeMyLS.delete();
			
			setRootMode(Preferences.getBrowseAsRoot());
			
			crete_tmp_shell(binDir);
		}
		return true;
	}
	
	static private String tmpShell=null;
	/**
	 * When Users.se_enabled(0) is not negative, keeps a copy of the system shell at binDir "sh"
	 * with mode 0755, copying it again when missing or when its MD5 differs, and throws if the
	 * copy or the mode change does not take.
	 */
	static private void crete_tmp_shell(String binDir) 
	{
		tmpShell=binDir+"sh";
		if( Users.se_enabled(0)>=0)
		{
			File standardShell = new File(androidSH.getShellFullPath());
			File echoerSh = new File(tmpShell);
			
			if( echoerSh.exists() == false || FileUtils.getMd5File(standardShell).equals(FileUtils.getMd5File(echoerSh))==false )
			{
				try {
					copyFileUsingStream(standardShell,echoerSh);
					if(FileUtils.getMd5File(standardShell).equals(FileUtils.getMd5File(echoerSh))==false )
						throw new RuntimeException("Unable copy equal standard mod="+"0"+Integer.toOctalString(Exec.getmod(tmpShell)));
				} catch (IOException e) {
					throw new RuntimeException("Unable copy standard sh mod="+"0"+Integer.toOctalString(Exec.getmod(tmpShell)),e);
				}
			}
			// Masking with 0777 compares only the nine rwx bits with 0755.
			if( (Exec.getmod(tmpShell) & 0777) != tmpShellMode )
			{
				Exec.chmod(tmpShell, tmpShellMode);
				if( (Exec.getmod(tmpShell) & 0777) != tmpShellMode )
					throw new RuntimeException("Unable change perms to sh mod="+"0"+Integer.toOctalString(Exec.getmod(tmpShell)));
			}
		}
	}
	// rwxr-xr-x
	static private final int tmpShellMode=0755;
	/**
	 * Returns the private shell copy only while its rwx bits are exactly 0755; otherwise it
	 * returns the system shell name.
	 */
	public static String getTmpShell()
	{
		if( (Exec.getmod(tmpShell) & 0777) == tmpShellMode)
			return tmpShell;
		else
			return androidSH.getShellName();
	}

	
	/**
	 * Copies in 1 KiB chunks until read returns no bytes, then closes both streams in the finally
	 * block.
	 */
	private static void copyFileUsingStream(File source, File dest) throws IOException 
	{
	    InputStream is = null;
	    OutputStream os = null;
	    try 
	    {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = is.read(buffer)) > 0)
	        {
	            os.write(buffer, 0, length);
	        }
	    } 
	    finally 
	    {
	        if (is != null) is.close();
	        if (os != null) os.close();
	    }
	}

	public static void setRootMode(boolean rootmode)
	{
		SMDaemon.setRootMode(rootmode);
	}

	private static void testInit(){
		if(isInited==false){
			throw new RuntimeException("Fileroot uninit");
		}
	}

	/**
	 * Escapes single quotes for use inside a single-quoted shell word: it's becomes it'\''s, which
	 * closes the quote, adds a literal quote and reopens it.
	 */
	public static String validNameForShell(String str)
	{
		return str.replace("'","'\\''");
	}
	
	private String name;
	private String baseDir;

	private static Bitmap bitmap;
	private static Bitmap rootFolderBitmap;



	/**
	 * Resets every parsed field to "unknown" before a new parse, so values from a previous path or
	 * reload cannot leak into the new state.
	 */
	private void clearThis()
	{
		isFifo=false;
		isSocket=false;
		isBlock=false;
		isChar=false;
		isLink=false;
		isDirectory=false;

		exists=false;
		deadlink=false;

		clearMime();
		
		sid=null;
		perms=null;
		gid=null;
		uid=null;
		link=null;
		date=null;
		baseDir=null;
		// The name is kept: init sets it again at once, and while a reload runs other threads
		// (the list's sort and views) still read it.
		resolvedRealpath=null;

		// -1 marks device numbers and size as not yet known.
		minor=-1;
		major=-1;
		size=-1;

		lDate=0;
	}


	/**
	 * A null result from the native call falls back to the daemon listing. An empty result, a
	 * failed ls, or anything other than exactly one non-empty line returns early, so exists stays
	 * false.
	 */
	private void initFileroot(int deep)
	{
		String fill=initFileroot(getPath(),"");
		if( fill!=null )
		{
			if( fill.length()<=0 )
				return;
		}
		else
		{
			String line=null;
			ArrayList<String> in= new ArrayList<String>();
			if(SMDaemon.ls(in,"-l","-d",getPath())!=0)
				return;

			int lines=0;
			for(String s: in)
			{
				if( s.length()!=0)
				{
					line=s;
					lines++;
				}
			}
			if(lines!=1)
				return;
			fill=line;
		}
		if( getPath().equals("/") && (fill.substring(fill.length()-2).equals("/") == false) ){
			fill=fill+"/";
		}
		parseLSout(fill,deep);
	}
	/**
	 * Fills all fields from one listing line; a null or empty line leaves the object as a
	 * non-existent entry.
	 */
	private void parseLSout(String fill,int deep)
	{
		if ( fill != null && fill.length() != 0 ) 
		{
			byte[] fb=fill.getBytes();

			exists=true;
			// 'd' falls through to the regular-file cases, so a directory also starts with size 0
			// before parseStandard reads the size column; an unknown type character throws.
			switch (fb[0])
			{
			case 'd':
				isDirectory=true;
			case 'S':
			case '-':
				size=0;
				break;
			case 'b':
				isBlock=true;
				size=0;
				break;
			case 'l':
				isLink=true;
				size=0;
				break;
			case 'c':
				isChar=true;
				size=0;
				break;
			case 'p':
				isFifo=true;
				size=0;
				break;
			case 's':
				isSocket=true;
				size=0;
				break;
			default:
				throw new RuntimeException("Unknown file "+fill);
			}
			try
			{
				if( isChar || isBlock )
					parseDevice(fill);
				else if( isLink )
					parseLink(fill,deep);
				else
					parseStandard(fill);
				// For a date column "X&42", date becomes "X" and lDate becomes 42. Any parse
				// failure is rethrown with the whole line.
				String l[]=date.split("&",2);
				date=l[0];
				lDate=Long.parseLong(l[1]);
				updateLsInfo();
			}catch (Exception e)
			{
				throw new RuntimeException("unable parse X"+fill+"X",e);
			}
		}
	}
	/**
	 * Device lines carry major and minor in place of size: perms, sid, uid, gid, major, minor,
	 * date, mime, name.
	 */
	private void parseDevice(String fill)
	{
		String l[]=fill.split("\t");
		perms=l[0];
		sid=l[1];
		uid=l[2];
		gid=l[3];
		
		major=Integer.parseInt(l[4]);
		minor=Integer.parseInt(l[5]);
		
		date=l[6];
		name=unEsc(l[8]);
		setMime(l[7]);
	}

	/**
	 * Link lines have no size column: perms, sid, uid, gid, date, mime, name, target. The target
	 * is unescaped and then followed.
	 */
	private void parseLink(String fill,int deep)
	{
		String l[]=fill.split("\t");

		perms=l[0];
		sid=l[1];
		uid=l[2];
		gid=l[3];
		date=l[4];
		name=unEsc(l[6]);
		setMime(l[5]);
		link=unEsc(l[7]);
		size=0;
		followlink(link,deep);
	}

	/**
	 * Past depth ten it marks the link dead and stops. Otherwise it builds a nested entry for the
	 * target at deep+1, which follows any further links, and copies the target's type flags and
	 * mime.
	 */
	private void followlink(String linkpath,int deep)
	{
		if(deep>10)
		{
			deadlink=true;
			SMsg.e(LOG_TAG, "deadLink Depth="+deep);
		}
		else
		{
			// strip trailing slashes from the link target
			while(linkpath.endsWith("/"))
			{
				int len=linkpath.length();
				// A target of only "/" is kept as it is.
				if(len<=1)
					break;
				linkpath=linkpath.substring(0, len-1);
			}
			
			FilerootFile vamos;
			{
				
				// Absolute targets are used as given, and relative ones are joined to this link's
				// baseDir.
				if(link.startsWith("/"))
					vamos= new FilerootFile(linkpath,deep+1);
				else	
					vamos= new FilerootFile(baseDir+"/"+linkpath,deep+1);
			}
			deadlink=vamos.deadlink;
			
			// follow only one
			isDirectory=vamos.isDirectory;
			// At the top level isLink keeps its own true value, so the entry still reports as a
			// link; nested levels take the target's flag.
			if(deep!=0)
				isLink=vamos.isLink;
			
			isChar=vamos.isChar;
			isBlock=vamos.isBlock;
			isFifo=vamos.isFifo;
			isSocket=vamos.isSocket;
			
			setMime(vamos.getMime());
		}
	}

	/**
	 * Field order is perms, sid, uid, gid, size, date, mime, name; the size column is parsed as a
	 * long.
	 */
	private void parseStandard(String fill)
	{
		String l[]=fill.split("\t");
		if(l == null || l.length<7)
			throw new RuntimeException("Unable parse X"+fill+"X");
		perms=l[0];
		sid=l[1];
		uid=l[2];
		gid=l[3];
		size=Long.parseLong(l[4]);
		date=l[5];
		name=unEsc(l[7]);
		setMime(l[6]);
	}
	/**
	 * Undoes the listing's escapes: ESC t becomes a tab, ESC n a newline and ESC ESC a single ESC.
	 * Names without ESC are returned unchanged.
	 */
	private String unEsc(String name)
	{
		int i=name.indexOf((char)0x1b);
		if(i>=0)
		{
			String escaped []={(char)0x1b+"t","\t",(char)0x1b+"n","\n",(char)0x1b +""+ (char)0x1b,(char)0x1b+""};
			for(i=0;i<escaped.length;i+=2)
			{
				name=name.replaceAll(escaped[i], escaped[i+1]);
			}
		}
		
		return name;
	}

	/**
	 * "/a/b" gives baseDir "/a" and name "b"; "/a" gives baseDir "/" and name "a"; "/" sets both
	 * to "/".
	 */
	private void computeDirAndName(String path)
	{
		if(path.equals("/"))
		{
			baseDir="/";
			name="/";
		}
		else
		{
			int i2=path.lastIndexOf('/');
			if(i2>0)
				baseDir=path.substring(0,i2);
			else
				baseDir="/";
			name=path.substring(i2+1);
		}
		if(name==null || name=="" || baseDir=="")
		{
			throw new RuntimeException("null name");
		}
	}
	/**
	 * Strips trailing slashes ("/a/b//" becomes "/a/b", "/" stays), splits the path, reads the
	 * metadata and, for a live link, replaces it with the target's.
	 */
	private void init(String path,int deep)
	{
		clearThis();

		while(path.endsWith("/") && path.length()!=1)
			path=path.substring(0,path.length()-1);

		computeDirAndName(path);

		initFileroot(deep);
		if(isLink && !deadlink)
		{
			boolean exists_save=exists;
			String link_save=link;

			// A relative link target is resolved against baseDir and undotted before the object is
			// reinitialised as the target.
			String target=link.startsWith("/") ? link : baseDir+"/"+link;
			target=undotPath(target);

			init(target,0);
			// The inner init overwrote every field with the target's values. The link's own name,
			// baseDir, exists, link text and isLink are restored, while size, permissions, owner
			// and dates stay those of the target.
			computeDirAndName(path);

			exists=exists_save;
			link=link_save;
			isLink=true;
		}
	}

	public String toString(){
		throw new RuntimeException("Quien me llama");
	}

	protected void clearMime() {
		super.clearMime();
	};



	/**
	 * Re-runs the whole parse on the real path, which also clears the cached resolved path.
	 */
	public void implReload()
	{
		init(getRealPath(),0);
	}

	public FilerootFile(String path)
	{
		testInit();
		init(path,0);
	}
	/**
	 * deep counts link hops so that followlink can stop long or circular chains.
	 */
	private FilerootFile(String path,int deep)
	{
		testInit();
		init(path,deep);
	}
	/**
	 * Builds an entry straight from a listing line without calling the native lookup; baseDir
	 * comes from the caller and the name comes from the line.
	 */
	private FilerootFile(String basedir,String lsline)
	{
		testInit();
		clearThis();
		baseDir=basedir;
		parseLSout(lsline,0);
	}

	/**
	 * A content URI is mapped to a filesystem path through Misc.getRealPathFromURI, and a file URI
	 * uses its path; throws when no path is found.
	 */
	FilerootFile(Context context,Intent intent) throws SMBFilerootException$PermissionDenied, UnparseableUri
	{
		String path=null;
		if("content".equals(intent.getData().getScheme()))
		{
			path=Misc.getRealPathFromURI(context,intent.getData());
		}
		else
		if("file".equals(intent.getData().getScheme()))
		{
			path=intent.getData().getPath();
		}
		if(path==null)
			throw new RuntimeException("Unable parse "+intent.getData().getEncodedPath());
		testInit();
		init(path,0);
	}

	
	public boolean exists() {
		return exists;
	}

	/**
	 * Cache for isDeadlink, computed on the first call and kept for the object's lifetime.
	 */
	private boolean unexistedLinkChecked=false;
	private boolean unexistedLink=false;

	/**
	 * Besides a chain that is too deep, it also counts a target that does not exist; it resolves
	 * the target once and caches the answer.
	 */
	synchronized public boolean isDeadlink()
	{
		if(unexistedLinkChecked == false)
		{
			unexistedLinkChecked=true;
			if(deadlink)
				unexistedLink=true;
			else
			{
				FilerootFile target=link.startsWith("/") ?
						new FilerootFile(link) : new FilerootFile(baseDir+"/"+link);
				unexistedLink = target.exists == false;
			}
		}
		return deadlink || unexistedLink;
	}

	/**
	 * Lexically normalises an absolute path without touching the filesystem: "/a/./b" becomes
	 * "/a/b", "/a/b/.." becomes "/a", and "/../x" becomes "/".
	 */
	static String undotPath(String path) 
	{
		if(path.startsWith("/")==false)
			throw new RuntimeException("Path must start with /");

		String rets=path.replace("//","/");
		
		for(;;)
		{
			String s=rets.replace("/./","/");
			if(rets.equals(s))
				break;
			rets=s;
		}
		while(true)
		{
			int inst=rets.indexOf("/..");
			if(inst<0)
				break;
			if(inst==0)
			{
				rets="/";
				break;
			}
			// Drops the component just before "/..": for "/a/b/..", inst is 4, i2 is 3 and the
			// result is "/a/", and the final step trims that to "/a".
			int i2=rets.substring(0,inst-1).lastIndexOf('/')+1;
			rets=rets.substring(0,i2)+
					rets.substring(inst+3);
		}
		if(rets.endsWith("/") && rets.equals("/") == false)
		{
			rets=rets.substring(0,rets.length()-1);
		}
		return rets;
	}
	/**
	 * Returns null for the root. For "/a/b" it returns "/a", and for "/a" it undots "/a/.." to
	 * "/".
	 */
	private String getParentTest()
	{

		String ret;
		if(name.equals("/"))
			ret=null;
		else
		{
			ret=undotPath(getRealPath());
			if(ret.equals("/"))
				ret=null;
			else
				ret=undotPath(ret+"/..");
		}
		return ret;
	}

	public FilerootFile getParentFile()
	{
		FilerootFile ret=null;
		String parent=getParentTest();
		if(parent!=null)
			ret=new FilerootFile(parent);
		return ret; 
	}
	/**
	 * With baseDir "/" and name "a" this yields "//a", which getRealPath reduces to "/a".
	 */
	private String getPath()
	{
		return name.equals("/")?"/":(baseDir+"/"+name);
	}

	private String resolvedRealpath;

	/**
	 * Only normalises the path text; links are resolved by getResolvedRealpath.
	 */
	synchronized public String getRealPath()
	{
		return name.equals("/")?"/":undotPath(getPath());
	}

	public boolean isDirectory()
	{
		return isDirectory;
	}
	/**
	 * Lists the entry through the daemon and drops blank lines; a non-zero status becomes an
	 * SMBFilerootException.
	 */
	private String[] privateList() throws SMBFilerootException
	{
		ArrayList<String> in= new ArrayList<String>();
		String temp=getRealPath();
		// The trailing slash makes ls list the contents of a directory that is reached through a
		// symbolic link, instead of the link itself.
		SMBFilerootException.checkException(SMDaemon.ls(in,"-l","-a",isDirectory?temp+"/":temp));
		int len=0;
		String[] salida=new String[in.size()];
		for(String s: in )
		{
			if(s.length()!=0)
				salida[len++]=s;
		}
		String[] ret=new String[len];
		System.arraycopy(salida, 0, ret, 0, len);
		return ret;
	}
	/**
	 * Each listing line becomes an entry with this directory's real path as baseDir, and links
	 * among them are followed during parsing. With directoriesOnly set, a second pass keeps only
	 * the directory entries, in their listed order.
	 */
	public FilerootFile[] listFiles(boolean directoriesOnly) throws SMBFilerootException
	{
		FilerootFile[] ret=null;
		String[] lines=privateList();
		if(lines==null)
			ret=null;
		else
		{
			int dirs=0;
			FilerootFile[] all= new FilerootFile[lines.length];
			int idx=0;
			String parent=getRealPath();
			for(String line:lines)
			{
				all[idx]=new FilerootFile(parent,line);
				if(all[idx].isDirectory)
					dirs++;
				idx++;
			}
			if(directoriesOnly==false)
				ret=all;
			else
			{
				ret=new FilerootFile[dirs];
				idx=0;
				for(int i=0;i<all.length;i++)
					if(all[i].isDirectory())
						ret[idx++]=all[i];
			}
		}
		return ret;
	}



	public String getName()
	{
		return name.equals("/")?"/":name;
	}
	public void mkdir() throws IOException
	{
		mkdirs(false);
	}
	public void mkdirs() throws IOException
	{
		mkdirs(true);
	}

	/**
	 * In root mode it tries java.io first and falls back to the daemon's mkdir, with "-p" for a
	 * whole tree. Without root it uses java.io only and throws when that returns false.
	 */
	private void mkdirs(boolean reqTree) throws IOException
	{
		if(SMDaemon.getRootMode())
		{
			File salida = new File(getRealPath());
			try{
				boolean os;
				if(reqTree)
					os=salida.mkdirs();
				else
					os=salida.mkdir();
				if(os == true)
					return;
			}catch (Exception e) {}

			// The argument array is ["-p", path] for a tree and [path] for a single level.
			String[] p = new String[reqTree?(1+1):(0+1)];
			if(reqTree)
				p[0]="-p";
			p[p.length-1]=getRealPath();
			if(SMDaemon.mkdir(p)!=0)
				throw new IOException("Unable create "+getRealPath());
		}
		else
		{
			File l = new File(getRealPath());
			if(reqTree)
			{
				if( l.mkdirs()==false)
					throw new IOException("Unable create "+getRealPath());
			}
			else
			{
				if( l.mkdir() == false)
					throw new IOException("Unable create2 "+getRealPath());

			}
		}
		reload();
	}

	public String getLink()
	{
		return link;
	}
	public boolean isLink()
	{
		return isLink;
	}
	/**
	 * Rejects null, empty, relative and root paths, then runs "rm -r" as a daemon background job;
	 * returns true only on exit status 0.
	 */
	private static boolean delete(String path)
	{
		testInit();
		if(path == null
				|| path.equals("/") || path.length()<=0 || path.startsWith("/") == false)
			throw new RuntimeException("Strange remove "+path);
		return SMDaemon.bg_rm("-r", path) != 0?false:true;
	}

	synchronized public boolean deleteReal()
	{
		return delete(getRealPath());
	}

	/**
	 * Moves through the daemon's mv; a destination of another class throws, and a non-zero status
	 * returns false.
	 */
	public boolean renameTo(SMBFileroot dest) throws SMBFilerootException
	{
		boolean ok=true;
		if( (dest instanceof FilerootFile) == false)
			throw new SMBFilerootException("Unable cross machines");
		if( SMDaemon.bg_mv(getRealPath(), dest.getRealPath()) != 0)
			ok=false;
		return ok;
	}
	/**
	 * "cp -a" keeps attributes, and force adds -f; a destination of another class throws.
	 */
	public boolean copyToSameClass(SMBFileroot dest, boolean force,ProgressStatus progress)
	{
		if( (dest instanceof FilerootFile) == false)
			throw new RuntimeException("Copying to other class "+dest.getClass());
		return (SMDaemon.bg_cp(force?"-af":"-a", getRealPath(), dest.getRealPath()) == 0 );
	}

	/**
	 * Creates a symbolic link at dest that points to this entry's real path.
	 */
	public boolean linkTo(SMBFileroot dest,boolean force) throws SMBFilerootException
	{
		if( (dest instanceof FilerootFile) == false)
			throw new SMBFilerootException("Unable cross machines");
		return (SMDaemon.ln(force?"-sf":"-s", getRealPath(), dest.getRealPath()) == 0);
	}

	/**
	 * A FilerootFile destination has its content overwritten by the daemon's cat; other classes go
	 * through the generic copyTo with force.
	 */
	public boolean forceReplaceToFile(SMBFileroot dest) throws SMBFilerootException
	{
		boolean ok=true;
		if( (dest instanceof FilerootFile))
		{
			if( SMDaemon.docat(getRealPath(), dest.getRealPath()) != 0)
				ok=false;
		}
		else
			ok=copyTo(dest, true);
		return ok;
	}
	
	public boolean chmod(int mode)
	{
		boolean ok=true;
		// "%04o" renders 0755 as "0755" and 04755 as "4755".
		if( SMDaemon.chmod(String.format("%04o", mode), getRealPath()) != 0)
			ok=false;
		return ok;
	}

	private boolean doChgroupChown(int uidgid,boolean recursive,boolean grouponly)
	{
		// grouponly prefixes a colon, so gid 1000 becomes ":1000" and chown changes only the
		// group.
		String cmdline=(grouponly?":":"")+uidgid;
		boolean ok=true;
		if(recursive)
		{
			if( SMDaemon.chown("-R", cmdline, getRealPath()) != 0)
				ok=false;
		}
		else
			if( SMDaemon.chown(cmdline, getRealPath()) != 0)
				ok=false;
		return ok;
	}

	public boolean chown(int uid,boolean recursive)
	{
		return doChgroupChown(uid, recursive, false);
	}

	public boolean chgrp(int gid, boolean recursive)
	{
		return doChgroupChown(gid, recursive, true);
	}
	/**
	 * Writes the bytes in the platform default charset through getOutputStream, so root mode may
	 * route them through a daemon stream.
	 */
	public void createWithTextImpl(String text) throws IOException
	{
		OutputStream destin=getOutputStream();
		destin.write(text.getBytes());
		destin.close();			
	}
	

	/**
	 * Reads byte by byte until end of stream and decodes with the platform default charset.
	 */
	public String readText() throws IOException
	{
		ByteArrayOutputStream buff= new ByteArrayOutputStream();
		InputStream inp=getInputStream();
		int i;

		while ( (i=inp.read()) !=-1 )
		{
			buff.write(i);
		}
		inp.close();
		return buff.toString();
	}

	/**
	 * Directories sort before non-directories, and entries of the same kind sort by real path
	 * text; any other class compares as -1.
	 */
	public int compareTo(SMBFileroot dest) 
	{
		int ret=-1;
		if((dest instanceof FilerootFile))
		{
			FilerootFile c=(FilerootFile)dest;
			boolean a=isDirectory();
			if(a ^c.isDirectory())
			{
				if(a)
					ret=-1;
				else
					ret=1;
			}
			else
				ret=getRealPath().compareTo(dest.getRealPath());
		}
		return ret;
	}
	public String getUid() {
		return uid;
	}
	public String getGid() {
		return gid;
	}
	public String getDate() {
		return date;
	}

	public long getLDate()
	{
		return lDate;
	}

	/**
	 * Characters 7 and 8 of the permission string are the "others" read and write bits; the parent
	 * directory must also be readable and writable by this process.
	 */
	public boolean canOthersRW()
	{
		boolean ret=false;
		if(perms.substring(7,9).equals("rw"))
		{
			File f=new File(getParentTest());
			if(f.canRead() && f.canWrite())
				ret=true;
		}
		return ret;
	}

	public boolean canOthersR()
	{
		return perms.substring(7,8).equals("r") && (new File(getParentTest())).canRead();
	}

	public boolean canOthersW()
	{
		return perms.substring(8,9).equals("w") && (new File(getParentTest())).canWrite();
	}

	public String getPermisionsStr() {
		return perms;
	}

	public String getSID() {
		return sid;
	}



	/**
	 * "du -sL" prints "N\tpath" with N in KiB, so "4\t/x" gives 4096 bytes; anything other than
	 * exactly one line returns -1.
	 */
	public long du()
	{
		long ret = -1;
		ArrayList<String> all = new ArrayList<String>();
		SMDaemon.du(all, "-sL",getRealPath());
		if(all.size()==1)
		{
			ret=Long.parseLong(all.get(0).split("\t",2)[0])<<10;
		}
		return ret;
	}
	public String[] find()
	{
		return find(getResolvedRealpath());
	}
	/**
	 * Takes the second tab-separated field of each "du -a" line, giving one path per line of
	 * output.
	 */
	static public String[] find(String path)
	{
		
		
		ArrayList<String> all = new ArrayList<String>();
		SMDaemon.du(all, "-a",path);
		String[] salida = new String[all.size()];
		int idx=0;
		for(String fi: all)
		{
			salida[idx++]=fi.split("\t",3)[1];
		}
		return salida;
	}
	
	/**
	 * Cached until clearThis runs. For a non-link it asks the daemon for the realpath of the path,
	 * and for a live link it asks for the realpath of the link text. Exactly one output line is
	 * accepted; otherwise an existing non-link keeps its lexical path, and as a last resort the
	 * realpath of baseDir is joined with the name.
	 */
	synchronized public String getResolvedRealpath()
	{
		if(resolvedRealpath==null)
		{
			ArrayList<String> all = new ArrayList<String>();
			if(isLink==false)
				SMDaemon.realpath(all,getRealPath());
			else
				if(isDeadlink() == false && link != null)
					SMDaemon.realpath(all, link);
			if(all.size()==1)
				resolvedRealpath=all.get(0);
			else
				if(isLink==false && (exists || isRoot()))
					resolvedRealpath=getRealPath();

			if(resolvedRealpath==null)
			{
				if(baseDir.equals("/"))
					resolvedRealpath="/"+name;
				else
				{
					all.clear();
					SMDaemon.realpath(all,baseDir);
					if(all.size()==1)
						resolvedRealpath=all.get(0)+"/"+name;
					else
						resolvedRealpath=getRealPath();
				}
			}
		}
		return resolvedRealpath;
	}

	



	/**
	 * Builds the numeric mode from the symbolic string: "-rwxr-xr-x" gives 0755 and "-rwsr-x--T"
	 * gives 05750. s, S, t and T set the setuid, setgid and sticky bits; returns -1 before
	 * parsing.
	 */
	public int getPermisions()
	{
		if(perms==null)
			return -1;
		int ret=0;
		if(perms.charAt(1)=='r')
			ret|=0400;
		if(perms.charAt(2)=='w')
			ret|=0200;
		char x=perms.charAt(3);
		if( x=='x' || x=='s')
			ret|=0100;
		if( x=='S' || x=='s')
			ret|=04000;
		if(perms.charAt(4)=='r')
			ret|=040;
		if(perms.charAt(5)=='w')
			ret|=020;
		x=perms.charAt(6);
		if( x=='x' || x=='s')
			ret|=010;
		if( x=='S' || x=='s')
			ret|=02000;
		if(perms.charAt(7)=='r')
			ret|=04;
		if(perms.charAt(8)=='w')
			ret|=02;
		x=perms.charAt(9);
		if( x=='x' || x=='t')
			ret|=01;
		if( x=='T' || x=='t')
			ret|=01000;
		return ret;
	}
	protected String getEncodedPathImpl()
	{
		return "file://"+Uri.fromFile( new File( getRealPath() )).getEncodedPath();
	}
	@Override
	public RootInfo getMountInfo()
	{
		return MountManager.getMountInfo(getRealPath());
	}
	@Override
	public FilerootFile newChild(String name)
	{
		return new FilerootFile(getRealPath()+"/"+name);
	}
	@Override
	public SMBFileroot newObject(String realname)
	{
		// Accepts only absolute paths without a trailing slash, and throws otherwise.
		if(realname.startsWith("/")==false)
			throw new RuntimeException("Must start /");
		if(realname.endsWith("/"))
			throw new RuntimeException("Cant end /");
		return new FilerootFile(realname);
	}
	@Override
	public boolean isRoot() {
		return this.getRealPath().equals("/");
	}

	/**
	 * Also stops every daemon background job, not only those of this entry.
	 */
	synchronized public void cancelIOEvents()
	{
		super.cancelIOEvents();
		cancelSubprocesses();
	}
	
	/**
	 * Sends the kill, then polls every 100 ms until the daemon reports no background jobs,
	 * ignoring interrupts.
	 */
	static synchronized private void cancelSubprocesses() {
		SMDaemon.kill_bg_jobs();
		while ( SMDaemon.getBg_jobs().size()>0 )
		{
			try {Thread.sleep(100);} catch (InterruptedException e) {}
		}
	}

	/**
	 * Outside root mode it always uses a plain FileOutputStream and lets failures propagate. In
	 * root mode it tries a plain stream when the file is writable, or absent with a writable
	 * parent, and otherwise, or on FileNotFoundException, opens a daemon-attached stream.
	 */
	public OutputStream getOutputStream()throws IOException
	{
		File filet_salida = new File(getRealPath());
		boolean rootMode=SMDaemon.getRootMode();
		if( rootMode==false ||
				filet_salida.canWrite() ||
				filet_salida.exists()==false && filet_salida.getParentFile().canWrite() )
		{
			try {
				return new FileOutputStream(filet_salida);
			}
			catch (FileNotFoundException fne) {
				if( rootMode==false )
					throw fne;
			}
		}

			
		return new AttachedFileOutputStream(getRealPath());
	}

	private static ArrayList getVideoIdFromFilePath(String filePath,ContentResolver cr,boolean isSdcard2) 
	{
		ArrayList uri_ids = new ArrayList();
        Uri imagesUri = MediaStore.Images.Media.getContentUri("external");
        String[] projection = { MediaStore.Images.Media._ID };
        filePath = filePath+(isSdcard2?"%":"");
        
        Cursor cursor = cr.query(imagesUri,projection, "_data LIKE ?", new String[]{ filePath }, null);
        
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	int columnIndex = cursor.getColumnIndex(projection[0]);
                uri_ids.add(Uri.parse(imagesUri + "/" + cursor.getLong(columnIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return uri_ids;
    }

	@Override
	public InputStream getInputStream() throws IOException
	{
		File filet_entrada = new File(getRealPath());
		boolean rootMode=SMDaemon.getRootMode();
		// Without root any open failure propagates; with root an unreadable file or a
		// FileNotFoundException switches to a daemon-attached stream.
		if( rootMode==false || filet_entrada.canRead() )
		{
			try {
				return new RandomFileInputStream(filet_entrada);
			}
			catch (FileNotFoundException fne) {
				if( rootMode==false )
					throw fne;
			}
		}

		return new AttachedFileInputStream(getRealPath());
	}




	/**
	 * Returns a listing line for the path, an empty string when there is no entry, or null to make
	 * the caller fall back to the daemon's ls.
	 */
	private native String initFileroot(String path, String dedebug);
	/**
	 * The app icon decoded by initFilerrot; it stays null until then.
	 */
	public static Bitmap getBitmap()
	{
		return bitmap;
	}
	public String getScheme() {
		return "file";
	}

	/**
	 * The folder icon decoded by initFilerrot, shared by every instance.
	 */
	public Bitmap getRootFolderIcon()
	{
		return rootFolderBitmap;
	}
	public static Bitmap getRootFolderIconStatic()
	{
		return rootFolderBitmap;
	}
	@Override
	public boolean isNetworkFile() 
	{
		return false;
	}
	@Override
	public PluginInterface getPluginInstance() {
		return PluginFileroot.getInstance();
	}	
}
