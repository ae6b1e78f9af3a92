/*
 * Holds one file's restore data: original MD5, selected file, readable copy, owning modifier.
 */
package os.devwom.smbrowserlibrary.base;

class FileAction
{
	final ExternalROModifier owner;
	String origMd5;
	SMBFileroot selectedArchive;
	SMBFileroot destArchive;
	
	FileAction(ExternalROModifier o)
	{
		owner=o;
		origMd5=null;
		selectedArchive=null;
		destArchive=null;
	}
}
