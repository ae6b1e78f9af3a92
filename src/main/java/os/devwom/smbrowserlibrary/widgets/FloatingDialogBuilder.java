/*
 * Extends AlertDialog.Builder so a button can run a View.OnClickListener without the dialog
 * closing, and so button enabled state and a dismiss listener can be set before the dialog exists.
 * Per-button slots are indexed 0 positive, 1 neutral, 2 negative. create() installs a one-time
 * show listener that copies those slots onto the real buttons, wraps the list adapter and calls
 * the toShow hook. theDialog holds the last created dialog, so dismiss, isShowing and getListView
 * need create() to have run first.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.Misc;

public class FloatingDialogBuilder extends AlertDialog.Builder {
	/**
	 * Slot indexes; IDX_MAP turns a slot back into its DialogInterface button constant.
	 */
	private static int IDX_OK=0,IDX_NEUTRAL=1,IDX_NEGATIVE=2; 
	static int IDX_MAP[] = new int[]{DialogInterface.BUTTON_POSITIVE,DialogInterface.BUTTON_NEUTRAL,DialogInterface.BUTTON_NEGATIVE};
	/**
	 * Non-null entries replace the button's own click handling at show time, which skips the
	 * automatic dismiss.
	 */
	View.OnClickListener noDismisListenersButtons[] = new View.OnClickListener[3];
	DialogInterface.OnDismissListener onDismissListener = null;
	/**
	 * Only false entries are applied at show time, since buttons start enabled.
	 */
	boolean creationButtonEnabled[] = new boolean[]{true,true,true};
	private AlertDialog theDialog = null;


	public FloatingDialogBuilder(Context ctx) {
		super(ctx);
	}
	
	

	public AlertDialog.Builder setPositiveButton(int titleButton,
			final DialogInterface.OnClickListener listenerButton) {
		// Clearing the slot first lets a plain setter override an earlier no-dismiss setter for
		// the same button.
		setButton(DialogInterface.BUTTON_POSITIVE, null);
		return super.setPositiveButton(titleButton, listenerButton);
	}
	public AlertDialog.Builder setPositiveButton(CharSequence titleButton,
			final DialogInterface.OnClickListener listenerButton) {
		setButton(DialogInterface.BUTTON_POSITIVE, null);
		return super.setPositiveButton(titleButton, listenerButton);
	}

	public AlertDialog.Builder setNegativeButton(int titleButton,
			final DialogInterface.OnClickListener listenerButton) {
		setButton(DialogInterface.BUTTON_NEGATIVE, null);
		return super.setNegativeButton(titleButton, listenerButton);
	}
	public AlertDialog.Builder setNegativeButton(CharSequence titleButton,
			final DialogInterface.OnClickListener listenerButton) {
		setButton(DialogInterface.BUTTON_NEGATIVE, null);
		return super.setNegativeButton(titleButton, listenerButton);
	}
	
	public AlertDialog.Builder setNeutralButton(int titleButton,
			final DialogInterface.OnClickListener listenerButton) {
		setButton(DialogInterface.BUTTON_NEUTRAL, null);
		return super.setNeutralButton(titleButton, listenerButton);
	}
	public AlertDialog.Builder setNeutralButton(CharSequence titleButton,
			final DialogInterface.OnClickListener listenerButton) {
		setButton(DialogInterface.BUTTON_NEUTRAL, null);
		return super.setNeutralButton(titleButton, listenerButton);
	}


private static int getIDX_BUTTON(int which){
	switch(which){
	case DialogInterface.BUTTON_POSITIVE:
		return IDX_OK;
	case DialogInterface.BUTTON_NEUTRAL:
		return IDX_NEUTRAL;
	case DialogInterface.BUTTON_NEGATIVE:
		return IDX_NEGATIVE;
	}
	// Accepts only the three DialogInterface button constants; a slot index such as 0 throws.
	throw new RuntimeException("UX "+which);
}
	
	private void setButton(int which, View.OnClickListener listener) {
		noDismisListenersButtons[getIDX_BUTTON(which)] = listener;
	}

	protected void setPositiveButtonNoDismiss(final int labelId,final View.OnClickListener position0) {
		// Order matters: setPositiveButton clears the slot, so the listener must be stored after
		// it; the label makes the platform create the button.
		setPositiveButton(labelId, null);
		setButton(DialogInterface.BUTTON_POSITIVE, position0);
	}

	public void setNeutralButtonNoDismiss(final int labelId,
			final View.OnClickListener p) {
		setNeutralButton(labelId, null);
		setButton(DialogInterface.BUTTON_NEUTRAL, p);
	}

	/**
	 * Takes a DialogInterface button constant; before create() the value waits in
	 * creationButtonEnabled, afterwards it goes straight to the live button.
	 */
	public void setButtonEnabled(int idx,boolean state){
		if(theDialog==null){
			creationButtonEnabled[getIDX_BUTTON(idx)]=state;
			
		}else 
			theDialog.getButton(idx).setEnabled(state);
	}
	
	public void setNegativeButtonNoDismiss(final int labelId,
			final View.OnClickListener p) {
		setNegativeButton(labelId, null);
		setButton(DialogInterface.BUTTON_NEGATIVE, p);
	}
	
	public AlertDialog.Builder setItems(CharSequence[] items,
			final DialogInterface.OnClickListener listener) {
		return super.setItems(items, listener);
	}

	/**
	 * Hook run once at the end of the first show; empty by default.
	 */
	protected void toShow(AlertDialog shownDialog){}

	@Override
	public AlertDialog create() {

		AlertDialog dialog = super.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			public void onShow(DialogInterface dialog) {
				// Done on show because the buttons exist only once the dialog is shown.
				for(int i=0;i<noDismisListenersButtons.length;i++){
					//add listener
					Button btn = ((AlertDialog)dialog).getButton(IDX_MAP[i]);
					if(noDismisListenersButtons[i]!=null)
						btn.setOnClickListener(noDismisListenersButtons[i]);
					
					//setEnabled
					if(!creationButtonEnabled[i])
						btn.setEnabled(creationButtonEnabled[i]);
				}
				if(onDismissListener!=null){
					((AlertDialog)dialog).setOnDismissListener(onDismissListener);								
				}
				ListView v = getListView();
				if(v!=null){
					ListAdapter adapter = v.getAdapter();
					WrapperListAdapter wrapper = new WrapperListAdapter(adapter);
					v.setAdapter(wrapper);
				}
								
				
				((AlertDialog)dialog).setOnShowListener(null);
				toShow((AlertDialog)dialog);
			}
		});		
		// Kept so dismiss, isShowing, getListView and setButtonEnabled reach the dialog.
		theDialog = dialog;
		return dialog;
	}
	
	public void dismiss(){
		theDialog.dismiss();
	}
	
	public boolean isShowing(){
		return theDialog.isShowing();
	}
	
	public ListView getListView(){
		return theDialog.getListView();
	}

	public void setOnDismissListenerCompat(
			DialogInterface.OnDismissListener onDismissListener2) {
		onDismissListener = onDismissListener2;
		
	}	
	
	@Override
	public AlertDialog.Builder setTitle(CharSequence textTitle) {
		// Replaces the standard title with a centred TextView styled from theme attributes and the
		// accent colour.
		TextView title = new TextView(getContext());
		title.setTextAppearance(getContext(),Misc.getFromAttribute_ResId(getContext(),R.attr.textAppearanceSearchResultTitle));
		title.setMinHeight(getContext().getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material));
		title.setText(textTitle);
		title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		title.setTextColor(Misc.getFromAttribute_Color(getContext(),R.attr.colorAccent));
		
		this.setCustomTitle(title);

		return this;
	}
	
	@Override
	public AlertDialog.Builder setTitle(int title_res) {
		// Resolves the resource so both overloads share the styled custom title.
		return this.setTitle(this.getContext().getText(title_res));
	}
	
}
