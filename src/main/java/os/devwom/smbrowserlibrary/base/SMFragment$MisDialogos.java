/*
 * Hosts dialogs that an SMFragment builds. The dialog id is read from the arguments, the owner's
 * onCreateDialog and onPrepareDialog produce the dialog, and dismiss and cancel are routed back.
 * The owner comes from the target fragment, so it is restored together with this fragment. The
 * fragment is retained across configuration changes, and onDestroyView keeps that retention from
 * emitting a false dismiss.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SMFragment$MisDialogos extends android.support.v4.app.DialogFragment {
	/**
	 * Null until onCreate has run.
	 */
	SMFragment fragment;
	// The fragment manager re-creates a saved dialog through this constructor.
	public SMFragment$MisDialogos() {
		super();
	}
	/**
	 * Request code 0 is unused here, and the target only records the owner.
	 */
	public SMFragment$MisDialogos(SMFragment fragment) {
		super();
		setTargetFragment(fragment, 0);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps the same fragment object, with its owner reference, across activity
		// recreation.
		setRetainInstance(true);
		// The owner is the target fragment, which the fragment manager saves and restores.
		fragment = (SMFragment) getTargetFragment();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Precondition: the arguments carry "id", as SMFragment.showDialog sets them. For example,
		// showDialog(3) gives id 3.
		int id = getArguments().getInt("id");
		Dialog dialog = fragment.onCreateDialog(id);
		fragment.onPrepareDialog(id, dialog);
		return dialog;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View onCreateView = super.onCreateView(inflater, container, savedInstanceState);
		// The hosted dialog cannot be cancelled by the back key or an outside touch, so onCancel
		// fires only when code cancels it.
		setCancelable(false);
		return onCreateView;
	}

    @Override 
    public void onDestroyView() { 
        // A retained dialog is torn down with its view on a configuration change. Clearing its
        // dismiss message stops that teardown from reaching onDismiss and the builder's dismiss
        // hook.
        if (getDialog() != null && getRetainInstance()) {
        	getDialog().setDismissMessage(null); 
        }
        super.onDestroyView(); 
    }
	/**
	 * The builder registry is notified first, then the owning fragment.
	 */
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog)dialog;
			SMFragment$FloatingDialogCancelableDismissableBuilder.dismiss(alertDialog);
		}
		fragment.onDismisedDialog(dialog);
	}
	/**
	 * Only the builder's cancel hook is told, and the owner gets no cancel callback.
	 */
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog)dialog;
			SMFragment$FloatingDialogCancelableDismissableBuilder.cancel(alertDialog);
		}
	}
};
