/*
 * Runs a configured script as a terminal process and keeps a static, ordered registry of running
 * shells for the console. Each constructor fills the command, run directory and flags from a
 * configScript, or from an SMDaemon$ZombieProcess, and creates the termProcess that does the real
 * work. read() first emits a header line that echoes the command and then passes the process
 * output through. Each shell is wrapped in a dataEjecutando record that holds its foreground flag,
 * its terminal emulator and the background thread that reads its output. The static methods add,
 * remove and pick the foreground entry while holding the ejecutando lock, and updateButtons()
 * tells registered listeners that the list has changed.
 */
package os.tools.manager;

import term.emulator.config.EmulatorConfig;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.tools.batch.multiScriptsLauncher;
import os.tools.console.ConsoleActivity;
import os.tools.console.GUIFragmentControler;
import os.tools.console.ScriptShell;
import os.tools.console.ScriptStatusHandler;
import os.tools.console.smemulatorview.SMTerminalEmulator;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;
import os.tools.utils.SMDaemon;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptCtlException;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptNewBuffException;
import os.tools.utils.SMDaemon$ZombieProcess;
import os.tools.utils.cmdsplitter.CmdSplitter;
import os.tools.utils.termProcess;
import os.tools.utils.termProcess$GUIHandlerControler;

public class androidShellPty extends termProcess$GUIHandlerControler {

	private static final String LOG_TAG=androidShellPty.class.getName();
	
	/**
	 * Holds the dataEjecutando records in insertion order; index 0 is the fallback foreground
	 * entry, and removeFromFGBG picks the entry next to the removed one by position.
	 */
	static Vector ejecutando=new Vector(); 
	private static Vector listeners=new Vector();

    /**
     * Set by run() for launched scripts, or directly by the zombie constructor.
     */
    termProcess term=null;
    
	
	public static interface scriptsButtons{
		void updatedScripts();
	}

	/**
	 * The final fields are copied from the script before run() starts the process, so the process
	 * is already running when the constructor returns; a ScriptCtlException from run() reaches the
	 * caller.
	 */
	public androidShellPty(termProcess$GUIHandlerControler guiActivity,configScript script,
			int rows,int columns,boolean runOnTty,String[] env,String outFile) throws SMDaemon$ScriptCtl$ScriptCtlException{
		super(guiActivity);
		// read() later relies on FilerootFile.getBinDir() to shorten the echoed command.
		FilerootFile.initFilerrot(guiActivity.getContext());
		
		scriptFlags=new configScriptFlags(script);
		
		scriptId=script.getId();
		scriptAlias=script.getAlias();
		String[] full=script.getFullCmd();
		// When getFullCmd() returns null, a shell command that prints PARSE ERROR and exits with
		// 112 is run instead, so the console still shows something.
		if(full==null){
			full=new String[]{"sh","-c","echo PARSE ERROR;exit 112"};
		}
		scriptFullCmd=full;
		
		scriptRunDir=script.getRunDir();
		
		row=rows;col=columns;
		this.env=env;
		
		this.runOnTty=runOnTty;
		this.outFile=outFile;
		
		scriptFullCmdException=script.getFullCmdException();
		
		run();
	}

	/**
	 * Wraps an existing process that SMDaemon reported, without launching anything. A scriptId of
	 * 0 means a plain ScriptShell whose root flag comes from zombie.asRoot. Otherwise the record
	 * is looked up, and a missing record gives placeholder values that print SCRIPT REMOVED and
	 * exit with 111.
	 */
	public androidShellPty(termProcess$GUIHandlerControler guiActivity,SMDaemon$ZombieProcess zombie){
		super(guiActivity);
		runOnTty=zombie.runningOnTTY;
		
		configScript script=null;
		if(zombie.scriptId==0){
			script=new ScriptShell(null);
			script.setFlag(zombie.asRoot, 1);
		}else{
			script=configScriptDB.getRecord(guiActivity.getContext(), zombie.scriptId);
		}
		// With 0x0 stored, the first setPtyWindowSize call with positive sizes is forwarded to the
		// process.
		row=0;col=0;
		
		this.outFile=null;
		
		if(script!=null){
			scriptFlags=new configScriptFlags(script);
			scriptId=script.getId();
			scriptAlias=script.getAlias();
			
			String[] full=script.getFullCmd();
			if(full==null){
				full=new String[]{"sh","-c","echo PARSE ERROR;exit 112"};
			}
			scriptFullCmd=full;
			scriptRunDir=script.getRunDir();
			scriptFullCmdException=script.getFullCmdException();
		}else{
			scriptFlags=new configScriptFlags(0);
			scriptId=zombie.scriptId;
    		scriptAlias="<UNK>";
    		scriptFullCmd=new String[]{"sh","-c","echo SCRIPT REMOVED;exit 111"};
    		scriptRunDir="/";
    		scriptFullCmdException=null;
		}
		
		// Only the launcher is kept, and run() parses it back out of SM_LAUNCHER if the shell is
		// ever rerun.
		this.env=new String[]{"SM_LAUNCHER="+zombie.launcher};

		term=new termProcess(this,zombie,getScriptFlag(32),
				getScriptFlag(1088)?scriptAlias:null,scriptFlags);
	}
	
	@Override
	public Context getContext() {
		return getParentContext();
	}
	@Override
	public GUIFragmentControler getGuiActivity() {
		return getParentGuiActivity();
	}
	
	/**
	 * Each process returned by SMDaemon.removeZombies() becomes a background entry named by its
	 * alias and attached to ConsoleActivity.staticGUIController.
	 */
	public static void captureZombies(){
		Vector v=SMDaemon.removeZombies();
		if(v!=null){
			for(Iterator it=v.iterator();it.hasNext();){
				SMDaemon$ZombieProcess x=(SMDaemon$ZombieProcess) it.next();
				androidShellPty asp=new androidShellPty(ConsoleActivity.staticGUIController,x);
				addInBG(asp,asp.getScriptAlias());
			}
		}
	}
	
	public String getScriptAlias() {
		return scriptAlias;
	}

    private final long scriptId;
	private final String scriptAlias;
	private final String[] scriptFullCmd;
	private final String scriptRunDir;
	private final Exception scriptFullCmdException;
	
	
    public static void registerAsRuningListener(scriptsButtons d){
    	synchronized(listeners){
    		listeners.add(d);
    	}
    }
    public static void unregisterAsRuningListener(scriptsButtons d){
    	synchronized(listeners){
    		listeners.remove(d);
    	}
    }

    /**
     * Exit code 0 maps to green, a negative code to red and a positive code to blue.
     */
    public static int getExitCodeClor(int ex){
    	return (ex==0)?Color.GREEN:((ex<0)?Color.RED:Color.BLUE);
    }
    /**
     * For each channel, adding 0xFF in that byte subtracts one from the current value (or gives
     * 0xFF when it is 0), and the result is then masked by the imposed channel. Example: imposed
     * Color.GREEN 0xFF00FF00 and current 0xFF808080 give 0xFF007F00.
     */
    private static int mergeColors(int imposed,int current){
    	int res=0xFF000000;
    	//R
    	res|=(Math.min((current+0x00FF0000)&imposed&0x00FF0000,0x00FF0000));
    	//G
    	res|=(Math.min((current+0x0000FF00)&imposed&0x0000FF00,0x0000FF00));
    	//B
    	res|=(Math.min((current+0x000000FF)&imposed&0x000000FF,0x000000FF));
		return res;
    }    
    /**
     * Adds one button per entry in list order. The foreground entry is drawn disabled on the dark
     * primary color. A background entry whose process has ended has its text tinted by its exit
     * code.
     */
    public static void addBGButtons(LinearLayout where){
    	Context ctx=where.getContext();
		ctx.getResources().getColor(R.color.button_flat_text);
    	
		synchronized (ejecutando) {
			for(int i=0;i<ejecutando.size();++i){
				dataEjecutando de=(dataEjecutando)ejecutando.get(i);
				Button but=new Button(ctx,null,android.R.attr.actionButtonStyle);
				but.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
				but.setText(de.getName());
				but.setSingleLine();
				if(de.hasGuiData()){
					but.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				}else{  				
					but.setGravity(Gravity.CENTER);
				}
				if(de.getIsFG()){
					but.setTextColor(ctx.getResources().getColor(android.R.color.primary_text_dark));
					but.setBackgroundColor(Misc.getFromAttribute_Color(ctx,R.attr.colorPrimaryDark));
					but.setEnabled(false);
				}else{
		    		int col=ctx.getResources().getColor(android.R.color.tab_indicator_text);
		    		if(!de.getShell().term.isRunning()){
		    			col=mergeColors(getExitCodeClor(de.getShell().term.getRetCode()),col);
		    		}
		    		but.setTextColor(col);
		    		but.setEnabled(true);
				}
	    		// The pid in the tag is what the click handler passes to ConsoleActivity.reatach.
	    		but.setTag(Integer.valueOf(de.getShell().term.getPid()));
	    		but.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ConsoleActivity.reatach(v.getContext(),(Integer)v.getTag(),false);
						}
					});
				where.addView(but);
				
			}
		}
    }
    
    /**
     * Linear search by pid; returns null when no entry matches.
     */
    public static dataEjecutando getScript(int pid){
		synchronized (ejecutando) {
			for(Iterator<dataEjecutando> it=ejecutando.iterator();it.hasNext();){
				dataEjecutando de=it.next();
				if(pid==de.getShell().term.getPid()){
					return de;
				}
			}
		}
		return null;
    }
    
    /**
     * Every entry is sent to the background first, which starts its reader and hides its GUI, and
     * then only the entry with the given pid is brought forward. A second match for the same pid
     * throws. If nothing matches, the previous foreground entry, or else the first entry, is
     * brought forward, but null is returned, so a non-null result means the pid was found.
     */
    public static dataEjecutando setInFG(int pid,boolean showINFG,
    		int rows,int columns,int scrollLines,ScriptStatusHandler ssh){
    	dataEjecutando ddfg=null;
    	dataEjecutando dd=null;
    	synchronized (ejecutando) {
    		for(Iterator<dataEjecutando> it=ejecutando.iterator();it.hasNext();){
    			dataEjecutando de=it.next();
    			if(de.getIsFG()){
    				ddfg=de;
    			}
    			de.setInBG();
    			if(pid==de.getShell().term.getPid()){
    				if(dd!=null){
    					throw new RuntimeException("UX");
    				}
    				dd=de;
    			}
    		}
    		if(dd!=null){
	    		dd.setInFG(rows,columns,scrollLines,ssh);
    		}
    	}
    	if(dd==null){
    		if(ddfg!=null){
    			ddfg.setInFG(rows,columns,scrollLines,ssh);
    		}else{
    			dataEjecutando first=null;
    			synchronized (ejecutando) {
    				if(ejecutando.size()>0){
    					first=(dataEjecutando)ejecutando.get(0);
    					first.setInFG(rows,columns,scrollLines,ssh);
    				}
    			}
    			if(showINFG&&first!=null)first.notifyIsVisible();
    		}
    		dd=null;
    	}else{
    		if(showINFG)
    			dd.notifyIsVisible();
    	}
    	
    	return dd;
    }
    
    //return the pid of the script left in its place, or -1
    public static int removeFromFGBG(dataEjecutando dd){
		int idx=-1;
		synchronized (ejecutando) {
			if(dd==null){
				throw new RuntimeException("null data passed");
			}
	
			for(idx=0;idx<ejecutando.size();++idx){
				if(ejecutando.get(idx)==dd)
					break;
			}
			
			if(idx<ejecutando.size()){
				ejecutando.remove(idx);
				} else {
				throw new RuntimeException("data not found");
			}
			
			// The index is clamped to the new last position. Removing C from [A,B,C] yields B's
			// pid, removing A yields B's pid, and removing the only entry yields -1.
			idx=idx>=(ejecutando.size()-1)?ejecutando.size()-1:idx;
			if(idx<ejecutando.size()&&idx>=0){
				idx=((dataEjecutando)ejecutando.get(idx)).getShell().term.getPid();
			}else{
				idx=-1;
			}
		}
		return idx;
    }
    @Override
    public void guiDataShown(){
    	updateButtons();
    }
    @Override
    public void guiDataRequest(){
    	updateButtons();
    }

    /**
     * Notifica a los listeners que la lista de scripts ha cambiado
     */
	public static void updateButtons() {
		// Callbacks run on the calling thread while the listeners lock is held, so registering or
		// unregistering from another thread waits until every listener has run.
		synchronized(listeners){
			for(Iterator it=listeners.iterator();it.hasNext();){
				scriptsButtons s=(scriptsButtons)(it.next());
				s.updatedScripts();
			}
		}
	}
	
	/**
	 * The new entry gets its emulator and reader before it is locked into the list. Every existing
	 * entry is then moved to the background, and the new one is appended last.
	 */
	public static dataEjecutando addInFG(androidShellPty insert,
			String name,int fontSize,boolean firstVisible,
    		int rows,int columns,int scrollLines,ScriptStatusHandler ssh){
		dataEjecutando data=new dataEjecutando();
		data.shell=insert;
		data.name=name;
		data.setInFG(rows,columns,scrollLines,ssh);
		data.setFontSize(fontSize);
		synchronized (ejecutando) {
			for(Iterator<dataEjecutando> it=ejecutando.iterator();it.hasNext();){
				dataEjecutando de=it.next();
				de.setInBG();
			}
			ejecutando.add(data);
		}
		if(firstVisible)
			data.shell.notifyIsVisible();
		updateButtons();
		return data;
	}
	
	public static dataEjecutando addInBG(androidShellPty insert,String name){
		dataEjecutando data=new dataEjecutando();
		data.shell=insert;
		data.name=name;
		// setInBG starts a reader with no emulator, so the output is consumed but not displayed.
		// When that reader ends, the cleanup thread removes the entry.
		data.setFontSize(Preferences.getFontSize(insert.getContext()));
		data.setInBG();
		synchronized (ejecutando) {
			ejecutando.add(data);
		}
		updateButtons();
		return data;
	}

	public static void reatachToScript(final Context context,final String pwd){
		synchronized (ejecutando){
			// Item 0 is always "run shell", so item i+1 matches pids[i]. The pids are captured
			// when the dialog is built, not when an item is clicked.
			String justShellz[] = new String[ejecutando.size()+1];
			boolean defaultShellz[] = new boolean[ejecutando.size()+1];
			justShellz[0] = context.getString(R.string.runshell);
			defaultShellz[0] = true;
			
			final int[] pids=new int[ejecutando.size()];
			for(int i = 0;i<ejecutando.size();++i){
				justShellz[i+1]=((dataEjecutando)ejecutando.get(i)).name;
				defaultShellz[i+1]=true;
				pids[i] = ((dataEjecutando)ejecutando.get(i)).getShell().term.getPid();
			}
			FloatingDialogBuilder builder=new FloatingDialogBuilder(context);
			
			builder.setItems(justShellz, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						ConsoleActivity.runShell(context,pwd);
					}else{
						ConsoleActivity.reatach(context,pids[which-1],false);
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Obtiene el proceso preferido en la lista de procesos cuando se accede por primera vez a la consola.
	 * 
	 * Este sera o el activo, o el primero
	 */
	public static int getPreferredToReatach(){
		// Returns -1 when no shell is registered.
		synchronized (ejecutando) {
			int del0=-1;
			if(ejecutando.size()>0){
				del0	=	((dataEjecutando)ejecutando.get(0)).getShell().term.getPid();
			}
			for(int i=0;i<ejecutando.size();++i){
				if(((dataEjecutando)ejecutando.get(i)).getIsFG()){
					return ((dataEjecutando)ejecutando.get(i)).getShell().term.getPid();
				}
			}
			return del0;
		}
	}

	/**
	 * Pide visibilidad para una terminal.
	 */
	@Override
	public boolean askVisible(boolean noForce,String source){
		// Returns true only when noForce is set and this shell is already in the foreground;
		// otherwise listeners are notified and false is returned. Only a "WIDGET" source forces a
		// reattach.
		dataEjecutando dd=null;
		synchronized(ejecutando){
			for (Iterator<dataEjecutando> it=ejecutando.iterator();it
			.hasNext();){
				dataEjecutando de=it.next();
				if (de.shell == this) {
					if(noForce&&de.getIsFG()){
						return true;
					}
					dd=de;
				}
			}
		}
		updateButtons();
		if(dd!=null&&"WIDGET".equals(source))
			ConsoleActivity.reatach(getContext(), dd.getShell().term.getPid(),true);
		return false;
	}
	
	//helpers for dataEjecutando, data on running shell
	public static class dataEjecutando{

		protected String name;
		protected int FontSize;
		protected androidShellPty shell;
		/**
		 * te is the emulator the reader appends to. teMoving is a new emulator created by setInFG
		 * while a reader is already running, and it is swapped in when the process signals a fresh
		 * buffer.
		 */
		SMTerminalEmulator te=null;
		SMTerminalEmulator teMoving=null;
		/**
		 * Non-null only while a reader thread is running, which keeps it to at most one reader per
		 * entry.
		 */
		Thread backgroundReader=null;
		/**
		 * Once true, createReader does nothing until reRun() clears it.
		 */
		boolean outReaded=false;//read all data until end.
		/**
		 * Volatile because it is set by the reader thread and polled by doFirstSend's thread.
		 */
		volatile boolean firstReadDone=false;
		public void notifyIsVisible() {
			shell.notifyIsVisible();
		}
		public boolean hasGuiData() {
			return shell.hasGuiData();
		}
		private boolean isFG;

		ScriptStatusHandler ssh;//to notify exit status

		public String getName() {
			return name;
		}
		public androidShellPty getShell() {
			return shell;
		}
		/**
		 * Clearing ssh stops the reader from sending data and exit notifications to a view that is
		 * no longer shown.
		 */
		final void setInBG(){
			createReader();
			shell.hideGui();
			isFG=false;
			ssh=null;
		}
		private void doFirstSend(final Runnable action){
			if(shell.runOnTty){
				Thread.yield();
				(new Thread(){
					public void run(){
						//wait up to 1 second until the reader has got the first data
						for(int i=0;(i<500&&!firstReadDone);++i){
							SManagerApp.sleep(2);
						}
						action.run();
					}
				}).start();
			}else{
				action.run();
			}
		}
		/**
		 * An emulator is created only if none exists, so bringing a shown entry forward again
		 * reuses it. If no reader is running, createReader moves the new emulator straight into
		 * te. Otherwise it stays in teMoving, and requestFromBuffer asks the process to resend its
		 * buffer, which the reader sees as a ScriptNewBuffException.
		 */
		final	void setInFG(int rows,int columns,int scrollLines,ScriptStatusHandler ssh){
			synchronized(this){
				if((te==null)&&(teMoving==null)){
					shell.setPtyWindowSize(rows,columns);
					teMoving=new SMTerminalEmulator(shell,
							columns,rows,EmulatorConfig.DEFAULT,scrollLines,shell.runOnTty
							);
					teMoving.setDefaultUTF8Mode(true);
					createReader();
					if(teMoving!=null){
						try {
							shell.term.requestFromBuffer();
						}catch (IOException e) {
							// If the resend request fails, the pending emulator is dropped and the
							// reader keeps the old one.
							teMoving=null;
						}
					}
				}
			}
			isFG=true;
			this.ssh=ssh;
		}
		
		public void putInBG(){
			synchronized(ejecutando){
				setInBG();
			}
		}
		public void setFontSize(int fontSize) {
			FontSize = fontSize;
		}
		public int getFontSize() {
			return FontSize;
		}
		protected boolean getIsFG(){
			return isFG;
		}
		public SMTerminalEmulator getTE(){
			synchronized(this){
				// A pending emulator is returned when no active one exists yet.
				return te!=null?te:teMoving;
			}
		}
		
		/**
		 * This is allowed only when the previous output has been fully read, no reader is running
		 * and an emulator exists; anything else throws. The emulator is reset and a new reader is
		 * started for the restarted process.
		 */
		public void reRun(){
			synchronized(this){
				if(backgroundReader!=null){
					throw new RuntimeException("Unexpected");
				}
				if(te!=null){
					te.reset();
					shell.reRun();
					if(!outReaded){
						throw new RuntimeException("UX");
					}
					outReaded=false;
					createReader();
					return;
				}
				throw new RuntimeException("UX");
			}
		}
		
		private void createReader(){
			synchronized(this){
				// A reader is created only if none is running and the output has not already been
				// read to the end; a pending emulator is promoted first.
				if((!outReaded)&&(backgroundReader==null)){
					if(te==null){
						te=teMoving;
						teMoving=null;
					}
					backgroundReader=new Thread("backgroundReader"){
						public void run(){
							// The shell's monitor is held for the whole read loop, and shell.read
							// locks the same object, so reads on one shell are serialized.
							synchronized(shell){
			    			byte buf[]=new byte[1024];
			    			
			    			int r=0;
			    			try {
								while(true){
									try{
										r=shell.read(buf);
										break;
									}catch(SMDaemon$ScriptCtl$ScriptNewBuffException e){
										synchronized(dataEjecutando.this){
										if(teMoving==null){
											throw new RuntimeException("UX");
										}
										te=teMoving;
										teMoving=null;
										}
									}
								}
								// A read of 0 or less ends the output. Each chunk is appended to
								// the emulator, if any, and ssh is read under the ejecutando lock,
								// where setInBG and setInFG change it.
								while(r>0){
					    				synchronized(dataEjecutando.this){
				    				if(te!=null){
				    					te.append(buf,0,r);
				    				}
				    				firstReadDone=true;
				    			}
					    		synchronized(ejecutando){
					    			if(ssh!=null)
					    				ssh.notifyData();
							}
	   							r=0;
								while(true){
									try{
										r=shell.read(buf);
										break;
									}catch(SMDaemon$ScriptCtl$ScriptNewBuffException e){
										synchronized(dataEjecutando.this){
										if(teMoving==null){
											throw new RuntimeException("UX");
										}
										te=teMoving;
										teMoving=null;
										}
									}
								}
								}
								} catch (IOException e) {
									//a read error ends the output
								} catch (InterruptedException e) {
									throw new RuntimeException("UX",e);
							}
								
								// The exit code is reported only if an emulator existed, meaning
								// the entry was shown at some point.
								final int retCode=shell.getRetCode();
								boolean teValidated=false;
								synchronized(dataEjecutando.this){
									backgroundReader=null;
									outReaded=true;
									teValidated=te!=null;
								}
								//end of outputs
								if(teValidated){
									synchronized(ejecutando){
										if(ssh!=null){
											ssh.notifyEnd(retCode);
										}
									}
								}
							}
							// An entry that never got an emulator is removed from the list when
							// its output ends, and the launcher is told about it. The locks are
							// taken in the order ejecutando, then the entry.
							new Thread(){public void run(){
								boolean remove=false;
								
								synchronized(ejecutando){
									synchronized(dataEjecutando.this){
										if(te==null){
											remove=true;
											ejecutando.remove(dataEjecutando.this);
										}
									}
								}

								if(remove){
									multiScriptsLauncher.notifyNewBgScript(
											SManagerApp.getContext()
											,dataEjecutando.this, false, shell.getScriptFlag(1024));
									updateButtons();
								}
							}}.start();
						}
					};
					backgroundReader.setPriority(Thread.MIN_PRIORITY);
					backgroundReader.start();
				}
			}
		
		}
	}
	
	/**
	 * Each argument has quote and backslash characters backslash-escaped (the cases fall through
	 * into the shared append) and is wrapped in double quotes if it contains a space. Example: sh,
	 * -c, echo "hi" becomes sh -c "echo \"hi\"" with a trailing space.
	 */
	public String getCommand(){
		String com="";
    	for(int i=0;i<scriptFullCmd.length;++i){
			StringBuilder comTmp=new StringBuilder();
    		for(int j=0;j<scriptFullCmd[i].length();++j){
    			switch(scriptFullCmd[i].charAt(j)){
    			case '\'':
    			case '"':
    			case '\\':
    				comTmp.append('\\');
    			default:
    			}
    			comTmp.append(scriptFullCmd[i].charAt(j));
    		}
    		if(comTmp.indexOf(" ")>=0){
    			com+="\""+comTmp+"\" ";
    		}else{
    			com+=comTmp+" ";
    		}
    	}
		return com;
	}
	private final configScriptFlags scriptFlags;
	protected boolean getScriptFlag(int flag){
		return scriptFlags.getFlag(flag);
	}
	
	/**
	 * row and col store the last size sent to the process.
	 */
	final boolean runOnTty;
	private int row,col;
	private String env[];
	private final String outFile;
    
    /**
     * Relanza mediante run
     */
    final void reRun(){
		// A ScriptCtlException from run() is turned into an unchecked exception.
		try {
			if(false){
				throw (IOException)null;
			}
	    	run();
		} catch (IOException e) {
			throw new RuntimeException("su not found "+androidSH.getSuFile(),e);
		} catch (SMDaemon$ScriptCtl$ScriptCtlException e) {
			throw new RuntimeException("UX",e);
		}
    }
	
	private void run() throws SMDaemon$ScriptCtl$ScriptCtlException{
		// Resetting the header state makes a rerun echo the command again.
		headerSentStatus=0;headerSentPtr=0;
		String launcher="UNKNOWN";
    	if(env!=null){
    		for(int i=0;i<env.length;++i){
    			// The loop does not stop at the first match, so the last SM_LAUNCHER entry wins;
    			// without one, the launcher is UNKNOWN.
    			if(env[i].startsWith("SM_LAUNCHER=")){
    				launcher=env[i].substring("SM_LAUNCHER=".length());
    			}
    		}
    	}
		term=new termProcess(this,row,col,getScriptFlag(1),
    			runOnTty,env,getScriptFlag(32),
    			getScriptFlag(1088)?scriptAlias:null,scriptFlags,scriptId,launcher,outFile,scriptFullCmd,scriptRunDir);
	}
	
    //metodos de proceso: 
	public boolean kill(){
    	return term.kill();
    }
    public int getRetCode(){
    	return term.getRetCode();
    }
    
    /**
     * Vacia el buffer del proceso hasta recibir un nuevo buffer o un error de lectura.
     */
    private void moveToConsoleDependant(){
    	try {
			term.requestFromBuffer();
    	} catch (IOException e) {
    			return;
    	}
    	byte[] x=new byte[1024];
    	while(true){
    		try {
				term.read(x);
    		} catch (IOException e) {
				e.printStackTrace();
				break;
    		} catch (SMDaemon$ScriptCtl$ScriptNewBuffException e) {
				break;
    		} catch (InterruptedException e) {
    		}
    	}
    }
    
    public boolean isRunning(){
    	return term.isRunning();
    }
    public boolean isWakeLocker(){
    	return term.isWakeLocker();
    }
    public boolean isRunningAsRoot(){
    	return term.isRunningAsRoot();
    }

    
    /**
     * 0 means no header sent, 1 means partly sent, 2 means fully sent, and 3 means reads go
     * straight to the process. headerSentPtr is the offset of the next header character.
     */
    private int headerSentStatus=0;
    private int headerSentPtr=0;
    
    /**
     * The header is rebuilt on every call while it is being sent. It starts with "# " when flag 1
     * is set and "$ " otherwise, and drops the bin-directory prefix from the command. Any
     * resolution or parse error message is appended after it.
     */
    final int read(byte[] buf) throws IOException, InterruptedException, SMDaemon$ScriptCtl$ScriptNewBuffException{
    	synchronized(this){
	    	if(headerSentStatus<3){
	    		String header,com;
	    		String com2=getCommand()+"\r\n";
	    		String binDir=FilerootFile.getBinDir();
	    		String init="$ ";
	    		if(getScriptFlag(1))
	    			init="# ";
	    		if(com2.startsWith(binDir)){
	    			com=init+com2.substring(binDir.length());
	    		}else{
	    			com=init+com2;
	    		}
	    		
	    		if(scriptFullCmdException==null){
	    			header=com;
	    		}else{
	    			if(scriptFullCmdException instanceof IOException){
	    				header=com+"Error resolving interpreter:"+scriptFullCmdException.getMessage()+"\r\n"+
	    						   "Using default shell"+"\r\n";
	    				
	    			}else if(scriptFullCmdException instanceof CmdSplitter.ParseException){
	    				header=com+"Unable parse commandline:"+scriptFullCmdException.getMessage()+"\r\n";
	    			}else{
	    				throw new RuntimeException("UX exception",scriptFullCmdException);
	    			}
	    		}
	    		switch(headerSentStatus){
	    		case 0:
	    			//init status
	    			int max=Math.min(buf.length, header.length());
	    			if(max==header.length()){
	    				headerSentStatus=2;
	    			}else{
	    				headerSentStatus=1;
	    			}
	    			headerSentPtr=max;
	    			System.arraycopy(header.getBytes(), 0, buf, 0, max);
	    			return max;
	    		case 1:
	    			//incompleto
	    			max=Math.min(buf.length, header.length()-headerSentPtr);
	    			if(headerSentPtr+max==header.length()){
	    				headerSentStatus=2;
	    			}
	    			System.arraycopy(header.getBytes(), headerSentPtr, buf, 0, max);
	    			headerSentPtr+=max;
	    			return max;
	    		// After a 3-second pause when there was an error, the status becomes 3 and the
	    		// same call already returns process output.
	    		case 2:
	    			if(scriptFullCmdException!=null){
	    				//deja tiempo para leer el error
	    				Thread.sleep(3000);
	    			}
	    		}
	    		headerSentStatus=3;
	    	}
	    	return term.read(buf);
    	}
    }
    public void write(byte[] buf) throws IOException{
    	term.write(buf);
    }
    public void write(int info) throws IOException{
    	term.write(info);
    }
    public void write(String msg) throws IOException{
    	term.write(msg);
    }

    //simulate TIOCSWINSZ
    public void setPtyWindowSize(int rows, int columns){
	    	// Sizes of zero or less, and sizes equal to the stored ones, are not forwarded.
	    	if(((this.row!=rows)||(this.col!=columns))&&(rows>0)&&(columns>0)){
	    		this.row=rows;this.col=columns;
	    		term.setPtyWindowSize(rows, columns);
	    	}
    }

    @Override
	public void hideGui() {
    	term.hideGui();
    }
    public boolean hasGuiData() {
    	return term.hasGuiData();
    }
	/**
	 * The record is fetched from the database again on each call, so it reflects later edits to
	 * the script.
	 */
	public configScript getScript(Context ctx) {
		return configScriptDB.getRecord(ctx, scriptId);
	}
}
