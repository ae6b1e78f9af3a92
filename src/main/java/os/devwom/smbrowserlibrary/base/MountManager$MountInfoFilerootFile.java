package os.devwom.smbrowserlibrary.base;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.utils.RootInfo;

/**
 * Represents information about Filesystem capabilities
 */
public class MountManager$MountInfoFilerootFile implements RootInfo
{
	private String typefs;
	private final long size,usedT,available;
	private final int used100;
	private String mpoint,device;
	boolean rw;
	private MountManager$MountInfoFilerootFile(ArrayList du)
	{
		// A null result or a result that is not exactly one line becomes an eight-field
		// placeholder row so the value constructor always has every index it reads.
		this((du==null)?new String[]{"ERROR2","-1","-1","-1","0","ERROR2","ERROR2","ERROR2"}:((du.size()==1)?(((String)du.get(0)).split("\t")):(new String[]{"ERROR3","-1","-1","-1","0","ERROR3","ERROR3","ERROR3"})));
	}
	/**
	 * Create using a path
	 */
	public MountManager$MountInfoFilerootFile(String path)
	{
		this(StaticInterface.cmds.getDFInfoKb(path));
	}
	/**
	 * Create using values
	 * @param v
	 */
	private MountManager$MountInfoFilerootFile(String[] v)
	{
		device=v[0];
		long _size;
		try
		{
			// Values are read in kilobytes and stored in bytes, e.g. "2 048" → 2048 × 1024 =
			// 2097152; parse failures store -1.
			_size=Long.parseLong(v[1].replaceAll(" ", ""))*1024;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			_size=-1;
		}
		size=_size;
		long _usedT;
		try
		{
			_usedT=Long.parseLong(v[2].replaceAll(" ", ""))*1024;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			_usedT=-1;
		}
		usedT=_usedT;
		long _available;
		try
		{
			_available=Long.parseLong(v[3].replaceAll(" ", ""))*1024;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			_available=-1;
		}
		available=_available;
		int _used100;
		// A failed percentage parse yields 0, not -1.
		try {_used100=Integer.parseInt(v[4]);} catch (Exception e) {_used100=0;e.printStackTrace();}
		used100=_used100;
		mpoint=v[5];
		// Any options field starting with "rw" counts as read-write; everything else is treated as
		// read-only.
		rw=v[6].startsWith("rw");
		typefs=v[7];
	}
	/**
	 * Return a readable String of permisions for this filesystem
	 */
	@Override
	public String getInfo()
	{
		// Read-write vfat returns an empty string; a read-only ext4 returns "RO ext4".
		return ((rw?"":"RO ")+(typefs.equals("vfat")?"":(typefs))).trim();
	}
	/**
	 * Representative function
	 */
	@Override
	public String toString()
	{
		return device+" "+mpoint+" "+typefs+" rw="+rw+" used="+used100;
	}
	/**
	 * Return infrastructure device tag
	 * @return
	 */
	public String getDevice()
	{
		return device;
	}
	/**
	 * Return the filesystem mount point
	 * @return
	 */
	public String getMpoint()
	{
		return mpoint;
	}
	/**
	 * Get used space from 1000
	 */
	@Override
	public int getUsedPerThousand()
	{
		// The percentage is scaled to per-thousand, e.g. 37 → 370, so precision stays at whole
		// percents.
		return used100*10;
	}
	/**
	 * Get total space in bytes
	 * @return
	 */
	@Override
	public long getSize()
	{
		return size;
	}
	/**
	 * Get used space in bytes
	 * @return
	 */
	@Override
	public long getUsed()
	{
		return usedT;
	}
	/**
	 * Get available space in bytes
	 * @return
	 */
	@Override
	public long getAvailable()
	{
		return available;
	}
	/**
	 * Return true if this filesystem is mounted in RW mode, false on RO
	 * @return
	 */
	public boolean isMountedRW()
	{
		return rw;
	}
	
}
