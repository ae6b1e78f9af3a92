/*
 * Dialog button handler that retries a remount of the stored path, passing rw, ctx and observer
 * straight to MountManager.remountDevicesPathChecking.
 */
package os.devwom.smbrowserlibrary.base;

import android.content.Context;
import android.content.DialogInterface;

import java.util.Vector;

/**
 * @local
 */
final class RemountClickListener implements DialogInterface.OnClickListener
{
	final Vector usingInfo;
	final Context ctx;
	final String path;
	final boolean rw;
	final MountManager$OnRemount observer;
	RemountClickListener(Vector usingInfo,Context ctx,String path,boolean rw,MountManager$OnRemount observer)
	{
		this.usingInfo=usingInfo;
		this.ctx=ctx;
		this.path=path;
		this.rw=rw;
		this.observer=observer;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		// Neutral has no break: it first runs MountManager.killRWProcesses on usingInfo, then
		// falls through into the positive case, so the remount retry follows at once. Any other
		// button does nothing.
		case DialogInterface.BUTTON_NEUTRAL:
			//Cerrar procesos RW y reintentar a continuación
			MountManager.killRWProcesses(usingInfo);
			//PASS
		case DialogInterface.BUTTON_POSITIVE:
			//Reintentar
			MountManager.remountDevicesPathChecking(ctx,path,rw,observer);
			break;
		}
	}
	
}
