/*
 * Records one process by name and pid, plus the file paths it uses, appended in call order by
 * addFile.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Vector;

/**
 * @local
 */
class MountManager$PidUsing
{
	final String name;
	final int pid;
	final Vector files;
	public MountManager$PidUsing(String name,int pid)
	{
		this.name=name;
		this.pid=pid;
		this.files=new Vector();
	}
	void addFile(String file)
	{
		files.add(file);
	}
}
