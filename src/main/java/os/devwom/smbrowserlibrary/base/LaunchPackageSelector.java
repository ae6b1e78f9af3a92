/*
 * A package picker that opens the readable copy in the chosen app, using the pending launch's
 * intent and request code.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import os.devwom.smbrowserlibrary.widgets.PackageSelector;

class LaunchPackageSelector extends PackageSelector
{
	final LaunchReadableFile owner;
	final SMBFileroot destino;
	

	LaunchPackageSelector(LaunchReadableFile o, Activity mParent, Intent chooser, SMBFileroot destino)
	{
		super(mParent,chooser);
		owner = o;
		this.destino = destino;
	}
	
	@Override
	public void onClick(ActivityInfo dat)
	{
		// Copies the starting intent so its action and extras carry over, then pins it to the
		// chosen activity and the copy's path. super_startActivityForResult avoids the check on
		// the reserved request code.
		ComponentName nm=new ComponentName(dat.applicationInfo.packageName, dat.name);
		Intent intent=new Intent(owner.initialIntent);
		intent.setComponent(nm);
		intent.setData(Uri.parse(destino.getEncodedPath()));
		owner.owner.mParent.super_startActivityForResult(intent, owner.requestCode);
	}
}
