/*
 * Shows scripts and folders from the script database as a browsable tree. It keeps the current
 * folder path in pwd and rebuilds the list adapter through readScripts whenever the folder, the
 * flag filter or the database changes. Tapping a folder opens it, and tapping a script goes to
 * onSelectedScript, which subclasses may override. Edit mode shows reorder and new-folder buttons
 * plus a long-press rename/move/delete menu; choosing move switches to move mode, where the user
 * browses to a target folder and pastes. onResume registers as a database listener and re-reads
 * the list, and onPause unregisters.
 */
package os.tools.filterscript;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import os.devwom.smbrowserlibrary.base.ExternalROModifierIface;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.tools.console.ConsoleActivity;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.Preferences;
import os.tools.manager.scriptDialog;
import os.tools.manager.scriptFlagSelector;
import os.tools.scriptmanager.R;

public abstract  class filterScriptsActivityInterface  extends ExternalROModifierIface implements android.view.View.OnClickListener, scriptsDBlistener
{
  /**
   * Flag mask from the constructor, applied to the flag selector once the view is built.
   */
  private int initialFlags;
  public filterScriptsActivityInterface(int initialFlags)
  {
    this.initialFlags  = initialFlags;      
  }

	    
  @Override
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)     {
		FilerootFile.initFilerrot (this.getBaseContext(), true);
				super.onCreateViewSMFragment(inflater, container, savedInstanceState,  R.layout.filterscript);
				flags = (scriptFlagSelector) findViewById (R.id.flags); 
				
					  flags.setFlags(initialFlags);
				
				
				edit			= findViewById (R.id.edit);
				movetofolder		= findViewById (R.id.movetofolder);
				
				findViewById (R.id.up).setOnClickListener(this);;				 
				findViewById (R.id.down).setOnClickListener (this);;
				findViewById (R.id.newfolder).setOnClickListener(this);;
				findViewById (R.id.done).setOnClickListener(this);;
				findViewById (R.id.paste).setOnClickListener(this);
				findViewById (R.id.cancel).setOnClickListener(this);
				updir	= (Button) findViewById (R.id.updir);		
				dwdir	= (Button) findViewById (R.id.dwdir);
				updir.setOnClickListener(this);
				dwdir.setOnClickListener(this);
				
				movetofolder.setVisibility(View.GONE);
				findViewById (R.id.HorizontalScrollView01).setHorizontalScrollBarEnabled(false);
				edit.setVisibility(View.GONE);	
				if (showFilter == false) flags.setVisibility(View.GONE);
				// Changing the filter rebuilds the list, because readScripts passes
				// flags.getFlags() to each new adapter.
				flags.setOnNewFlagsListener(new scriptFlagSelector.onNewFlagsListener() {
					
					@Override
					public void onNewFlags(int flags) {
						readScripts();						
					}
				});
				Scripts = (ListView) findViewById (R.id.scripts);
				Scripts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
							// Tap routing depends on which panel is visible: move mode wins over
							// edit mode, and only in plain browse mode does a tap open a folder or
							// script through selectedItem.
							if (movetofolder.getVisibility() == View.VISIBLE)
								seleccionadoMoveToFolder (parent, position);
							else 
							if (edit.getVisibility() == View.VISIBLE)
								seleccionadoToEdit (parent, position);
							else {
								final configScript item = (configScript)  parent.getAdapter().getItem(position);
								selectedItem(item);
						}
					}

					
				});
				
				Scripts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// In edit mode a long press selects the row and opens an action menu.
						// Otherwise the subclass hook onSelectedLongItem gets the first chance,
						// and then, with the single-touch preference on, a script opens
						// scriptDialog, since a single tap launches it directly.
						if (edit.getVisibility() == View.VISIBLE)
						{
							setSelection(position);
							final FloatingDialogBuilder d = new FloatingDialogBuilder(getBaseContext());
							final configScript item = (configScript)  ((scriptsAdapter )  Scripts.getAdapter()).getItem(position);
							d.setTitle(item.getAlias());
							CharSequence[] s;
							// These constants are indexes into the menu array. Index 2 (delete)
							// exists only in the folder array, so a script offers just move and
							// rename.
							final int OFM_MOVETO	= 0;
							final int OFM_RENAME	= 1;
							final int OFM_DELETE	= 2;
							if (item.getIsDirectory())
								s = new CharSequence[] {
									getResources().getString(R.string.moveto),									
									getResources().getString(R.string.rename),									
										getResources().getString(R.string.delete)
									};		
							else 
								s = new CharSequence[] {
									getResources().getString(R.string.moveto),									
									getResources().getString(R.string.rename)									
										};								

							d.setItems(s, new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									switch (which)
									{
									case	OFM_MOVETO	:
										// Move only records the item and swaps the edit panel for
										// the move panel; the database change happens when paste
										// is pressed in onClick, which writes pwd as the new
										// parent.
										selectedToMove	= item;
										edit		.setVisibility(View.GONE);
										movetofolder	.setVisibility(View.VISIBLE);
										break;
									case 	OFM_RENAME:																				
										new InputDialog (filterScriptsActivityInterface.this, R.string.rename, R.string.enternewname, item.getAlias()) {
											
											@Override
											protected boolean OnOKAction(String text) 
											{
												// An empty name is refused with a toast, and a false
												// result from renameRecordAlias is reported as a
												// name that already exists; both return false to the
												// dialog.
												if ((text == null) || (text.length() <= 0)) {
													SMFragment$Toast.makeText (filterScriptsActivityInterface.this, R.string.fillallfields, android.widget.Toast.LENGTH_SHORT).show();;
													return false;
												}
												if (configScriptDB.renameRecordAlias(filterScriptsActivityInterface.this.getBaseContext(), item, text ) == false)
												{
													SMFragment$Toast.makeText (filterScriptsActivityInterface.this, filterScriptsActivityInterface.this.getResources().getString(R.string.palreadyexists, text ), android.widget.Toast.LENGTH_SHORT).show();;
												return false;	
												}
												return true;
											}
										}.show();
										break;
										
									case 	OFM_DELETE:									
										AlertDialog.Builder alert = new AlertDialog.Builder(getBaseContext());

										alert.setTitle(getResources().getString(R.string.delete) + " " + item.getAlias() );																														
										String msg = getResources().getString (R.string.aresuredelete, item.getAlias());
										// For a folder the prompt warns that subfolders go too.
										// deleteFolder runs only when OK is pressed.
										if (item.getIsDirectory()) msg += " " + getResources().getString (R.string.andsubfolders);
										msg += "?";
										alert.setMessage(msg); 
										alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
										public void onClick(DialogInterface dialog, int whichButton) {  

										 configScriptDB.deleteFolder(getBaseContext(), item);
										}  
										});  

										alert.setNegativeButton(R.string.cancel, null);   
										alert.show(); 
										break;
									
									default:									
									}
										
								}
							});
												
							d.setNegativeButton(android.R.string.cancel, null);
							d.show();
						}
						else
						{
							final configScript item = (configScript)  parent.getAdapter().getItem(position);
							if (onSelectedLongItem(item)) return true;
							if ((Preferences.getModSingleTouchFavListViewFavorites(getBaseContext())) && (item.getIsDirectory() == false)) {
								
						      scriptDialog er = new scriptDialog (filterScriptsActivityInterface.this, item);
						      er.show();
						      return true;
							}
							return false;
						}
						// Returning true consumes the long press in edit mode.
						return true;
					}
				});
			}
	
	
			
			/**
			 * Posts to the UI thread so it can be called from any thread; it shows or hides the
			 * empty-list placeholder.
			 */
			protected void setShowEmptyList(final boolean b) {
				getActivity().runOnUiThread( new Runnable() {

					@Override
					public void run() {
							findViewById(R.id.emptylist).setVisibility(b ? View.VISIBLE : View.GONE);
					}
				});
			}

			/**
			 * Called by readScripts only when the root folder yields no items.
			 */
			protected abstract void onEmptyList();
			protected boolean onSelectedLongItem(configScript item) { return false;}
			/**
			 * With the single-touch preference on, a tap runs the script in ConsoleActivity;
			 * otherwise it opens scriptDialog.
			 */
			protected void onSelectedScript(final configScript item) {
		      
				if ((Preferences.getModSingleTouchFavListViewFavorites(getBaseContext()))) {				
			      ConsoleActivity.launch(getBaseContext(), item);
				}
				else
				{
			      scriptDialog er = new scriptDialog (this, item);
			      er.show();
				}
			}
			   
			final void selectedItem(final configScript item) {
				if (item.getIsDirectory())
		    	  dwDirectory (item);
		    	 else
		    		 {
		    			 onSelectedScript (item); 
		    		 }
				
			}
			

			/**
			 * Hides the placeholder, then builds a new adapter: rawmode omits the folder path,
			 * otherwise it lists pwd, and both use the current flags. The old selection index is
			 * handed to setSelection, which applies it only in edit mode. An empty result calls
			 * onEmptyList only at the root "/", not in a subfolder.
			 */
			protected void readScripts() {
				setShowEmptyList(false);
				final scriptsAdapter adapter = (scriptsAdapter) Scripts.getAdapter();
				int oldsel = -1;
				if (adapter != null) oldsel = adapter.getSelected();

				scriptsAdapter na;
				if (rawmode) {
					na = new scriptsAdapter (getActivity(), R.layout.scripts_list_item, R.id.archive,  flags.getFlags());
				}
				else
					na = new scriptsAdapter (getActivity(), R.layout.scripts_list_item, R.id.archive, pwd, flags.getFlags());
						
				if (na.getCount() <= 0) {
					if (pwd.equals("/"))
						onEmptyList();
				}
				setTitle (R.string.scripts);
				setSubtitle(pwd);
							Scripts.setAdapter(na);
						 
				setSelection(oldsel);
			}
	

		    @Override
				public void onClick(View v) {

		    	// Any view id without a case throws, so each view given this listener must appear
		    	// here.
		    	switch (v.getId())		    	
		    	{
		    		case R.id.up: 			  
		    			onUp();
		    		  break;
		    		case R.id.dwdir: onDwDir (); break;
		    		case R.id.updir: upDirectory (); break;
		    		case R.id.down: onDown(); break;
		    		case R.id.newfolder: onNewFolder(); break;
		    		case R.id.done: setEditMode(false); break;
		    		case R.id.paste: 
		    		// updateParent returns false when the target folder already has that name.
		    		// Either way, execution continues into the cancel case.
		    		if (configScriptDB.updateParent(this.getBaseContext(), selectedToMove, pwd) == false)
		    		SMFragment$Toast.makeText(this, getResources().getString(R.string.palreadyexists, selectedToMove.getAlias()), android.widget.Toast.LENGTH_SHORT).show();
		    			// falls through to leave move mode
		    		case R.id.cancel:
		    			edit.setVisibility(View.VISIBLE);
		    			movetofolder.setVisibility(View.GONE);
		    			selectedToMove = null;
		    		break;
		    		default: throw new RuntimeException ("unexpected button touch");
		    							
		    	}
		    }
					
			/**
			 * Scrolls only when the selection lies outside the visible rows; a negative index is
			 * ignored.
			 */
			private void testVisible(int newSelected) {
				    	if (newSelected >= 0)
				    	if ((Scripts.getLastVisiblePosition()< newSelected) ||
				    	(Scripts.getFirstVisiblePosition() >newSelected))
				    	{
				    		Scripts.setSelection(newSelected);
				    	}
			}
		    /**
		     * Moves the selected item one place down, saves the new order, then keeps it on
		     * screen. onUp is the mirror.
		     */
		    private void onDown () {
		    	final scriptsAdapter adapter = (scriptsAdapter) Scripts.getAdapter();
		    	adapter.selectedDown();
		    	adapter.save();
		    	testVisible(adapter.getSelected());
		    }
			
		    private void onUp () {
		    	final scriptsAdapter adapter = (scriptsAdapter) Scripts.getAdapter();		    	
		    	adapter.selectedUp();
		    	adapter.save();    	
		    	testVisible(adapter.getSelected());
		    }

		    /**
		     * setSelection enables this button only when the selection is an in-range folder.
		     */
		    private void onDwDir () {
		    	final scriptsAdapter adapter = (scriptsAdapter) Scripts.getAdapter();
		    	final configScript item = (configScript) adapter.getItem (adapter.getSelected());
		    	if (item.getIsDirectory())
		    	   		dwDirectory (item);		    	
		    }
			
			
		    /**
		     * The folder is added under pwd and saved. An empty name shows a toast and returns
		     * false.
		     */
		    private void onNewFolder () {
				new InputDialog (filterScriptsActivityInterface.this, R.string.newfolder, R.string.enterfolder) 
					{
						
						@Override
						protected boolean OnOKAction(String text) {
							if ((text  != null) &&(text .length() >0))
							{
								scriptsAdapter adapter = (scriptsAdapter) Scripts.getAdapter();
								adapter.addFolder (pwd ,  text  );
								adapter.save();								
							}
							else	
									{
								SMFragment$Toast.makeText(filterScriptsActivityInterface.this, R.string.fillallfields, android.widget.Toast.LENGTH_SHORT).show();
									return 	false;
									}
							return true;
						}
					}.show();
				
			}

		/**
		 * Current folder path: "/" at the root, otherwise no trailing slash, which upDirectory
		 * relies on when it cuts at the last slash.
		 */
		protected String pwd = "/";
		private Button updir;
		private Button dwdir;
		View edit;
		View movetofolder;
		/**
		 * Must be set before the view is created, because onCreateViewSMFragment2 reads it only
		 * once.
		 */
		protected boolean showFilter 	= false;
		configScript selectedToMove	= null;
		protected boolean rawmode		= false;
		scriptFlagSelector flags;
		protected ListView Scripts;


	/**
	 * In move mode a tap selects the row and, for a folder, opens it so the user can paste there.
	 */
	protected void seleccionadoMoveToFolder(
			AdapterView<?> parent, int position) {
		setSelection(position);
		final configScript item = (configScript)  ((scriptsAdapter ) Scripts.  getAdapter()).getItem(position);
		if (item.getIsDirectory())
			dwDirectory(item);
	}
	private void dwDirectory(final configScript item) {
		// Only folders can be entered; callers check getIsDirectory first.
		if (item.getIsDirectory() == false) throw new RuntimeException ("unexpected");
		// The folder's parent and alias are joined, so slashes may be doubled; doubled slashes are
		// then collapsed, e.g. "/" + "/" + "a" becomes "/a".
		pwd = item.getParent() +
			"/" +   item.getAlias();
		while (pwd.contains("//"))
			pwd = pwd.replace("//", "/"); 
		
		readScripts();
	}
	/**
	 * Drops the last path segment: "/a/b" becomes "/a", and "/a" becomes "" and then "/". At the
	 * root, "/" stays "/" and is just re-read.
	 */
	protected void upDirectory() {
		pwd = pwd.substring(0, pwd.lastIndexOf('/'));
		if (pwd.length() == 0) pwd = "/";
		readScripts();
		
	}
	
	protected void seleccionadoToEdit(AdapterView<?> parent, int position) {
setSelection(position);
	}
	/**
	 * The selection is stored in the adapter only in edit mode. dwdir is enabled only for an
	 * in-range folder, so setSelection(-1) disables it. The rows are redrawn in every mode.
	 */
	protected void setSelection(int position) {
		if (edit.getVisibility() == View.VISIBLE)
			{
			scriptsAdapter adapter = (scriptsAdapter) Scripts.getAdapter();
			adapter.setSelected(position);
			if ((position < 0) || (position >= adapter.getCount()))
				dwdir.setEnabled(false);
			else
			{
			configScript item = (configScript) adapter.getItem (adapter.getSelected());
			dwdir.setEnabled(item.getIsDirectory());
			}
			}
			Scripts.invalidateViews();
	}
	

	/**
	 * Entering edit mode selects the first row. Leaving clears the selection and re-reads the
	 * list. The inverse of the mode goes to setAllowLeave.
	 */
	protected void setEditMode (boolean value) {
		if (value)		
		{
			edit.setVisibility(View.VISIBLE);		
			setSelection(0);
		}
		else
		{
			edit.setVisibility(View.GONE);		
			setSelection(-1);
			readScripts();
		}
		setAllowLeave(!value);
	}
	
   	/**
   	 * Unregistering here keeps database changes from triggering reads while paused; onResume
   	 * re-registers and re-reads to pick up anything missed.
   	 */
   	@Override public void onPause() {
		configScriptDB.unregisterOnScriptsDBlistener (this);
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
   		configScriptDB.registerOnScriptsDBlistener (this);
		readScripts();
	}

  @Override public boolean parseIntent (Intent intent) { return true; }


@Override
public boolean onBackPressed() {
	// Away from the root, back goes up one folder. At the root, move or edit mode also calls
	// upDirectory, which stays at "/" and reloads. Only browse mode at the root passes back to the
	// superclass.
	if (pwd.equals("/") == false)
	{
		upDirectory();
		return true;
	}
	else
	if (movetofolder.getVisibility() == View.VISIBLE)
	{
		upDirectory();
		return true;
	}
	else
	if (edit.getVisibility() == View.VISIBLE)
	{
		upDirectory();
		return true;
	}
	return super.onBackPressed();
	
}


	/**
	 * Database change callback: the list is rebuilt from the current folder and flags.
	 */
	@Override
	public void onScriptDBlistener() {
   		this.readScripts();		
	}


	
}
