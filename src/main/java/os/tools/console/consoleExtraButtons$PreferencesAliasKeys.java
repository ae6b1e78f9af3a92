/*
 * Manages user-defined alias keys, each stored as one string entry in a private shared-preferences
 * file that maps the alias text to the command it sends. The add and edit dialogs collect input
 * and pass it to addAlias, updateAlias and removeAlias. Each write commits, then flags the console
 * button list for rebuilding through consoleExtraButtons.updateButtons and calls
 * preferences.updateAliasKeys. getButtons reads the same file back and turns its non-empty entries
 * into alias buttons sorted by alias text.
 */
package os.tools.console;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;

public class consoleExtraButtons$PreferencesAliasKeys
{
	/**
	 * Name of the preferences file every method here opens; each key is an alias and each value is
	 * its command.
	 */
	private static String PREFS_NAME = "aliaskeys";
	
	public static void addAliasDialog(final Preferences preferences)
	{
		final AlertDialog.Builder b = new AlertDialog.Builder(preferences);
		b.setTitle(R.string.addkey);
		LinearLayout dialog = new LinearLayout (preferences);
		dialog.setOrientation(LinearLayout.VERTICAL);
		//
		final TextView talias = new TextView(preferences);
		final TextView tcommand = new TextView(preferences);
		final CheckBox addEOL = new CheckBox(preferences);
		addEOL.setText(R.string.insertnl);		
		addEOL.setChecked(true);
		//
		final EditText ealias = new EditText(preferences);		
		final EditText ecommand = new EditText(preferences);
		//
		talias.setText(R.string.alias2);
		tcommand.setText(R.string.command);		
		dialog.addView(talias);
		dialog.addView(ealias);
		dialog.addView(tcommand);
		dialog.addView(ecommand);
		dialog.addView(addEOL);
		b.setView(dialog);
		// When the checkbox is ticked, a newline character is appended before validation. So an
		// empty command field with the box ticked becomes a one-character command and passes the
		// non-empty check in addAlias.
		b.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog,
													final int which)
								{
									addAlias(preferences,
											 ealias.getText().toString(),
											 ecommand.getText().toString() + (addEOL.isChecked() ? "\n" : ""));
								}
							});
		b.setNegativeButton(R.string.cancel,
							null);
		b.show();
	}

	/**
	 * Rejects an empty alias or command with a toast. An alias that already exists is left
	 * unchanged and the toast shows its stored command, so only new aliases reach updateAlias.
	 */
	static void addAlias(Preferences preferences,
								String alias,
								String command)
	{
		final SharedPreferences settings = preferences.getSharedPreferences(PREFS_NAME, 0);
		if((alias.length() > 0) && (command.length() > 0))
		{
			final String foundcommand = settings.getString(alias, null);
			if(foundcommand != null)
			{
				Toast.makeText(preferences,
							   preferences.getString(R.string.palreadyexists, foundcommand),
							   Toast.LENGTH_SHORT)
					.show();
			} 
			else 
			{
				updateAlias(preferences,
							alias,
							command);
			}
		} 
		else 
		{
			Toast.makeText(preferences,
						   R.string.fillallfields,
						   Toast.LENGTH_SHORT)
				.show();
		}
	}
	
	/**
	 * Inserts or overwrites the alias without any checks. commit writes synchronously, so the
	 * rebuild that updateButtons schedules for the next getAllButtons call already sees the new
	 * value.
	 */
	static void updateAlias(Preferences preferences,
								   String alias,
								   String command)
	{
		final SharedPreferences settings = preferences.getSharedPreferences(PREFS_NAME, 0);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(alias, command);
		editor.commit();
		consoleExtraButtons.updateButtons();
		preferences.updateAliasKeys();
	}
	
	/**
	 * Deletes the entry and triggers the same refresh as updateAlias; removing an alias that is
	 * not stored just commits an unchanged file.
	 */
	static void removeAlias(Preferences preferences, String alias)
	{
		final SharedPreferences settings = preferences.getSharedPreferences(PREFS_NAME, 0);
		final SharedPreferences.Editor editor = settings.edit();
		editor.remove(alias);
		editor.commit();
		consoleExtraButtons.updateButtons();
		preferences.updateAliasKeys();
	}

	public static Vector<consoleExtraButtons$extraButton> getButtons(Context context)
	{
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		Map<String,?> keys = settings.getAll();
		String[] keysS = new String[keys.size()];
		Vector<consoleExtraButtons$extraButton> buttons = new Vector<consoleExtraButtons$extraButton>();
		for(int i = 0; i < keysS.length; i++)
		{
			keysS[i] = "";
		}
		// Every stored key becomes an alias button unless its command is empty. The sort
		// afterwards orders them by alias text, because every element added here is an alias
		// button.
		for(String scankey: keys.keySet())
		{
			String command = settings.getString(scankey, "");
			if(!(command == null | command.length() <= 0))
			{
				buttons.add(new consoleExtraButtons$extraButton(scankey, command));
			}
		}
		Collections.sort(buttons);
		return buttons;
	}

	/**
	 * Opens an editor for an existing alias, prefilled with its stored command; an empty alias
	 * shows the fill-all-fields toast instead of the dialog.
	 */
	public static void editAliasDialog(final Preferences preferences, final String alias)
	{
		final AlertDialog.Builder b = new AlertDialog.Builder(preferences);
		b.setTitle(alias);
		LinearLayout dialog = new LinearLayout (preferences);
		dialog.setOrientation(LinearLayout.VERTICAL);
		final TextView tcommand = new TextView(preferences);
		final EditText ecommand = new EditText(preferences);
		tcommand.setText(R.string.command);		
		dialog.addView(tcommand);
		dialog.addView(ecommand);
		b.setView(dialog);
		final SharedPreferences settings = preferences.getSharedPreferences(PREFS_NAME, 0);
		if((alias.length() > 0) && (tcommand.getText().length() > 0))
		{
			ecommand.setText(settings.getString(alias, ""));
			final
				DialogInterface.OnClickListener dialogClickListener
				= new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog,
										final int which)
					{
						// OK overwrites the command through updateAlias with no duplicate or empty
						// check, so an emptied command stays stored, but getButtons then skips it.
						// Delete removes the alias through removeAlias.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								updateAlias(preferences,
											alias,
											ecommand.getText().toString());
							} break;
							case DialogInterface.BUTTON_NEUTRAL:
							{
								removeAlias(preferences,
											alias);
							} break;
							case DialogInterface.BUTTON_NEGATIVE:
							{
							} break;
						} 
					} 
				};
			b.setPositiveButton(R.string.ok, dialogClickListener);
			b.setNeutralButton(R.string.delete, dialogClickListener);
			b.setNegativeButton(R.string.cancel, null);
			b.show();
		} 
		else
		{
			Toast.makeText(preferences,
						   R.string.fillallfields,
						   Toast.LENGTH_SHORT)
				.show();
		}
	}
    
}
