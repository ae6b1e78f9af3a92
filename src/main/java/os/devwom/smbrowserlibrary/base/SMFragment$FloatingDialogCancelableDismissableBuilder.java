/*
 * Keeps a process-wide registry that pairs each AlertDialog this builder shows with the builder
 * itself. When the dialog fragment reports a dismiss or cancel, the matching builder's
 * onDismissIface or onCancelIface is called. toShow registers the dialog after the superclass has
 * shown it, and the static dismiss and cancel look it up with equals. Dismiss also removes the
 * entry. The usual listener setters throw, so subclasses get these events only through the two
 * hooks. Every read and write of the registry holds the registry's lock.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.Pair;

import java.util.Vector;

import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public abstract class SMFragment$FloatingDialogCancelableDismissableBuilder extends FloatingDialogBuilder{
	
	/**
	 * Shared by all builders, and an entry stays until its dialog is dismissed. Registering an
	 * equal dialog a second time throws "UX".
	 */
	private static Vector<Pair<AlertDialog, SMFragment$FloatingDialogCancelableDismissableBuilder>> createdDialogs = new Vector<Pair<AlertDialog, SMFragment$FloatingDialogCancelableDismissableBuilder>>();

	/**
	 * Called at most once for each registered dialog, while the registry lock is held.
	 */
	public abstract void onDismissIface();
	/**
	 * Optional cancel hook, empty by default. A cancel leaves the registry entry in place.
	 */
	public void onCancelIface(){
	}


	public SMFragment$FloatingDialogCancelableDismissableBuilder(Context context) {
		super(context);
	}

	/**
	 * The superclass runs first, then the dialog is registered. Showing an already registered
	 * dialog throws here.
	 */
	protected void toShow(AlertDialog d) {
		super.toShow(d);
		// add to show
		SMFragment$FloatingDialogCancelableDismissableBuilder.add(d,this);
	}
	
	/**
	 * Always throws, so cancel handling reaches subclasses only through onCancelIface.
	 */
	public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener){
		throw new RuntimeException("NO");
	}
	
	/**
	 * Always throws, so dismiss handling reaches subclasses only through onDismissIface.
	 */
	public void setOnDismissListenerCompat(DialogInterface.OnDismissListener onDismissListenerCompat) {
		throw new RuntimeException("NO");
	}
	
	/**
	 * Scans the list with equals and rejects a duplicate before appending, so each dialog has at
	 * most one entry.
	 */
	private static void add(AlertDialog ad, SMFragment$FloatingDialogCancelableDismissableBuilder i) {
		synchronized(createdDialogs){
			for (Pair<AlertDialog, SMFragment$FloatingDialogCancelableDismissableBuilder> pair : createdDialogs){
				if (pair.first.equals(ad)){
					throw new RuntimeException("UX");
				}
			}
			createdDialogs.add( Pair.create(ad, i) );
		}
	}

	/**
	 * An unregistered dialog is ignored. For a registered one, the hook runs before the entry is
	 * removed.
	 */
	static void dismiss(AlertDialog ad){
		synchronized(createdDialogs){
			for (Pair<AlertDialog, SMFragment$FloatingDialogCancelableDismissableBuilder> pair : createdDialogs){
				if (pair.first.equals(ad)){
					pair.second.onDismissIface();
					createdDialogs.remove(pair);
					// entries are unique; stop before the iterator sees the removal
					break;
				}
			}
		}
	}

	/**
	 * Leaves the entry registered, so a later dismiss still finds the builder and calls
	 * onDismissIface.
	 */
	static void cancel(AlertDialog ad){
		synchronized(createdDialogs){
			for (Pair<AlertDialog, SMFragment$FloatingDialogCancelableDismissableBuilder> pair : createdDialogs){
				if (pair.first.equals(ad)){
					pair.second.onCancelIface();
				}
			}
		}
	}
};
