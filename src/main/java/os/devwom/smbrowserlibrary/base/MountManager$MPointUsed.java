/*
 * Holds one mount point path and the processes recorded as using it; addPid appends to an
 * initially empty list.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Vector;

/**
 * @local
 */
class MountManager$MPointUsed
{
	final String mPoint;
	final Vector pids;//<MountManager$PidUsing>
	MountManager$MPointUsed(String mPoint)
	{
		this.mPoint=mPoint;
		this.pids=new Vector();
	}
	void addPid(MountManager$PidUsing pid)
	{
		pids.add(pid);
	}
}
