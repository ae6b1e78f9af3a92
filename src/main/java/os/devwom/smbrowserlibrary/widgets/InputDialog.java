/*
 * Text-entry dialog: a vertical layout with a label, an EditText and, on request, a scan button
 * becomes the dialog view. OK and the keyboard's Done action both pass the text to the subclass's
 * OnOKAction and close the dialog only when it returns true, so rejected input keeps it open.
 * Cancel just closes. The scan button starts an external scan activity from the fragment with
 * request code RQ_BARCODE.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.utils.Misc;

public abstract class InputDialog extends FloatingDialogBuilder {

	public InputDialog(SMFragment f, final int title,final int pText) {
		this(f, title, pText,null,false);
	}

	public InputDialog(SMFragment f, final int title, final int pText,
			final boolean button) {
		this(f, title, pText,null,button);
	}

	public InputDialog(SMFragment f, final int title, final int pText,
			String currentText) {
		this(f, title, pText,currentText,false);
	}

	/**
	 * Created in the main constructor; setHint, setText and getText assume it exists.
	 */
	EditText input;

	public void setHint(final int pTextInput) {
		input.setHint(pTextInput);
	}
	
	public void setText(final String pTextInput) {
		input.setText(pTextInput);
	}
	
	public String getText(){
		return input.getText().toString();
	}

	public InputDialog(final SMFragment f,final int title, final int labelTextBox,String currentText,
			boolean button) {
		super(f.getActivity());
		final FragmentActivity ac= f.getActivity();
		setTitle(title);
		
		TextView htmlTextView = ViewsFactory.createTextView(ac);
		htmlTextView.setText(labelTextBox);
		// I add texts and a editText to a linearLayout
		LinearLayout lay = new LinearLayout(ac);
		lay.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		lay.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		lay.addView(htmlTextView);

		input = ViewsFactory.createEditText(ac);
		
		if(currentText!=null)
			input.setText(currentText);
		
		// input
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for Done even when the text is rejected, so the key is consumed;
				// other actions go on to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (OnOKAction(input.getText().toString()))
						dismiss();
					return true;
				}
				return false;
			}
		});

		lay.addView(input);
		
		
		if(button==true){
			Button sc = ViewsFactory.createButton(ac);
			sc.setText(R.string.qrcode);
			sc.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent sc = new Intent("com.google.zxing.client.android.SCAN");
					// Bound to one package, so without it installed startActivityForResult throws
					// ActivityNotFoundException, caught below.
					sc.setPackage("com.google.zxing.client.android");
					sc.putExtra("SCAN_MODE", "QR_CODE_MODE");
					try {
						// Started from the fragment, so the result arrives at the fragment with
						// RQ_BARCODE.
						f.startActivityForResult(sc, RQ_BARCODE);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(ac, "com.google.zxing.client.android must be installed",Toast.LENGTH_LONG).show();
						Misc.launchMarket(ac, "com.google.zxing.client.android");
					}
					
				}
			});
			lay.addView(sc);
		}
		
		setView(lay);

		// No-dismiss button: the platform's automatic close is replaced by this listener, which
		// calls dismiss itself.
		setPositiveButtonNoDismiss(
				R.string.ok,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (OnOKAction(input.getText().toString()))
							dismiss();

					}
				});

		setNegativeButton(R.string.cancel, null);

	}

	protected abstract boolean OnOKAction(String text);
	
	public static final int RQ_BARCODE=9999;
}
