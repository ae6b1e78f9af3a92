/*
 * Shows a full-screen dialog for configuring how one script file is launched: its aliases,
 * argument line, option flags and whether it is an executable or a script. The dialog holds one
 * configScript record in data. loadData copies that record into the views and save copies the
 * views back and stores it. The alias list and the delete and new-alias buttons swap data for
 * another record before calling loadData again. The views are only found in onCreate, so loadData
 * and save may run only after the dialog has been created.
 */
package os.tools.manager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.ExternalROModifierIface;
import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.console.ConsoleActivity;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class scriptDialog extends Dialog implements View.OnClickListener {

	ListView aliases;
	ExternalROModifierIface parent;
	EditText args;
	EditText alias;
	TextView title;
	TextView exits;
	scriptFlagSelector flags;
	RadioGroup scriptExecutable;

	protected configScript data;
	protected Button run;

	public scriptDialog(ExternalROModifierIface parent, String realpath) {
		this(parent, configScriptDB.getRecord(parent.getBaseContext(), realpath));
	}

	public scriptDialog(ExternalROModifierIface parent, configScript data) {
		super(parent.getActivity());

		this.parent = parent;
		this.data = data;
	}

	// loads the data attached to the alias flags and so on
	final void loadData() {

		// Stays -1 when the current alias is not among the stored aliases, for example a new
		// unsaved alias, so no row is selected.
		int idx = -1;
		String lines[] = configScriptDB.getRecordAliases(getContext(), data.getRealpath());

		final aliasAdapter adapter = new aliasAdapter(getContext(),
				android.R.layout.simple_list_item_1, lines);

		for (int i = 0; i < lines.length; i++) {
			if (lines[i].equals(data.getAlias())) {
				idx = i;
				break;
			}
		}

		// Deleting is offered only when there are two or more aliases, so the last alias cannot be
		// removed this way.
		findViewById(R.id.deletealias).setEnabled((lines.length > 1));

		aliases.setAdapter(adapter);
		((aliasAdapter) aliases.getAdapter()).setSelected(idx);

		SMBFileroot fl = new FilerootFile(data.getRealpath());

		if (!fl.exists())
			exits.setText(R.string.filenotfound);
		else
			exits.setText("");

		// Only an unconfigured alias gets its type guessed from the file: an ELF binary sets bit
		// 16 and anything else clears it, while a stored record keeps its saved choice.
		if(!configScriptDB.isConfigured(getContext(), data.getRealpath(), data.getAlias())) {
			boolean isExecutable= fl.getTipoMime()==MimeType$TiposMime.T_ELF ? true : false ;
			// flag 16 marks a native executable
			data.setFlag(isExecutable, 16);			
		}
		
		args.setText(data.getArgs());
		flags.setFlags(data.getFlags());

		title.setText(data.getRealpath());
		alias.setText(data.getAlias());

		aliases.invalidateViews();
		aliases.setSelection(idx);
		
		// checks the kind of script
		if(data.getFlag(16))
			scriptExecutable.check(R.id.isexecutable);
		else
			scriptExecutable.check(R.id.isscript);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(parent.getActivity().getLayoutInflater()
				.inflate(R.layout.launchconfigurescript, null));
		
		// -1 is MATCH_PARENT, so the dialog fills the screen in both directions.
		getWindow().setLayout(-1, -1);
		
		aliases = (ListView) findViewById(R.id.aliases);
		run = (Button) findViewById(R.id.run);
		args=(EditText)findViewById(R.id.lineArgs);
		alias=(EditText)findViewById(R.id.alias);
		title=(TextView)findViewById(R.id.title);
		exits=(TextView)findViewById(R.id.notexists);
				
		flags=(scriptFlagSelector)findViewById(R.id.flags);
				
		scriptExecutable=(RadioGroup)findViewById(R.id.scriptexecutable);
				
		final HorizontalScrollView view = (HorizontalScrollView)findViewById(R.id.HorizontalScrollView01); 
		view.setHorizontalScrollBarEnabled(false);
		
		// Scroll to the far right
		view.post(new Runnable() {
		  @Override
		  public void run() {
		    view.fullScroll(View.FOCUS_RIGHT);

		  }
		});
		
		
		setActions();
		loadData();
	}
	
	private void setActions() {

		run.setOnClickListener(this);
		findViewById(R.id.deleteconfig).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.deletealias).setOnClickListener(this);
		findViewById(R.id.newalias).setOnClickListener(this);

		aliases.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parentView, View itemView, int position,
					long id) {
				
				final aliasAdapter ad = (aliasAdapter) parentView.getAdapter();
				// The row id is used as the list index, so this relies on the adapter's ids being
				// equal to the row positions.
				ad.setSelected( (int)id );
					
				data = configScriptDB.getRecordDeprecated(parent.getBaseContext(),
							data.getRealpath(), (String) ad.getItem((int)id));
					

				loadData();
			}

		});
	}

	protected final boolean save() {

		boolean ret=true;
		
		String salias= alias.getText().toString();
		
		// An empty alias is refused: the field is refilled with the stored alias, or with the
		// file's base name if there is none, and nothing is written.
		if( salias==null || salias.length()<=0 ) {
			
			salias= data.getAlias();
			
			if( salias==null || salias.length()<=0 )
				salias=data.getBaseName();
			
			alias.setText(salias);
			Toast.makeText(getContext(), R.string.bt_definealias,Toast.LENGTH_LONG).show();
			ret=false;
		} else {
			
			String oldalias= data.getAlias();
			data.setAlias(salias);
			// set replaces all bits with the selector's bits, so the executable bit from the radio
			// group must be applied after it.
			data.set(flags.getFlags());
			data.setArgs(args.getText().toString());
			
			data.setFlag(scriptExecutable.getCheckedRadioButtonId() == R.id.isexecutable, 16);
			
			// When the app is installed on external storage, bit 8 only brings up a warning
			// dialog; the record is still saved.
			if (data.getFlag(8))
				if (FilerootFile.isInstalledOnExternalSDCARD()) {
					launcherActivity.showExternalStorageDialog(parent
							.getActivity());

			}
			// On a rename the record under the new alias is stored first and the old alias is
			// removed afterwards, so a rename works as a copy followed by a delete.
			configScriptDB.putRecord(getContext(), data);
			
			if( !oldalias.equals(salias) )
				configScriptDB.removeRecord(getContext(), data.getRealpath(), oldalias);
			
		}
		
		return ret;
	}

	protected void run() {
		// Launches only when save accepted the alias.
		if( save() )
			ConsoleActivity.launch(parent.getBaseContext(), data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.edit:
			parent.launchExternalEditor(new FilerootFile(data.getRealpath()));

			break;
		
		case R.id.run:
			// The dialog closes even when save refused the alias and nothing was launched.
			run();
			dismiss();
			break;
		
		case R.id.exit:
			dismiss();
			break;
		
		case R.id.save:
		
			save();
			// Reloads so the alias list and the delete button match the stored records.
			loadData();
			break;

		case R.id.deleteconfig:
			configScriptDB.delete(getContext(), data.getRealpath());
			dismiss();
			break;

		case R.id.deletealias:
			configScriptDB.delete(getContext(), data);
			// After this alias is removed, the dialog shows whichever record getRecord now returns
			// for the path.
			data = configScriptDB.getRecord(parent.getBaseContext(), data.getRealpath());
			loadData();
			break;

		case R.id.newalias:
		
			final String realpath= data.getRealpath();
			final String baseName= data.getBaseName();
			String alias= baseName;
		
			// When the base name is taken, numbers are appended. With run.sh configured, run.sh1
			// is tried, then run.sh2, and so on up to run.sh9999; if all of them are taken, the
			// alias is left as run.sh9999.
			if( configScriptDB.isConfigured(getContext(), realpath, baseName) ) {
				
				int cont=1; // alias is the file name followed by the first free number
				while(cont<10000) {
					alias=baseName + cont;
					if( !configScriptDB.isConfigured(getContext(), realpath, alias) )
						break;
					
					cont++;
				}
			}
		
			// The new record exists only in memory until save stores it.
			data= new configScript(realpath);
			data.setAlias(alias);
				
			loadData();
			break;
		}
	}
}
