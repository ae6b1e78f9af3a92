package os.tools.utils;

import java.io.FileOutputStream;
import java.io.IOException;

import os.tools.console.GUIFragmentControler;
import os.tools.main.SManagerApp;

/** Thread that reads GUI instructions sent by a script */
class GuiThread extends Thread implements termProcess$GUIThreadDataControler {
	private final static String LOG_TAG = GuiThread.class.getName();

	/** Fifo for receive GUI instructions */
	BufferingIOStream mGuiFd;
	/** Last gui data received, null for not received any */
	volatile String guiData = null;
	/** Activity controler */
	final termProcess$GUIHandlerControler ctrl;
	/** Visible or hide */
	private boolean isVisible;
	/** Owner running */
	private final String launcher;

	/** Obtain a new and running GUI thread
	 * @param launcher Owner of the thread
	 */
	static GuiThread getNewRunningThread (termProcess$GUIHandlerControler ctrl, BufferingIOStream guiFd, 
			String launcher) {
		// The thread is started before the reference is returned, so callers always get a thread
		// that is already reading.
		GuiThread r = new GuiThread(ctrl, guiFd, launcher);
		r.start();
		return r;
	}
	
	@Override
	protected void finalize() {
		if (mGuiFd != null) {
	    	try {
	    		Exec.close(mGuiFd.getFD());
	        	mGuiFd.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
	}
	
    @Override
	public synchronized void guiDataShownIface () {
		guiData = null;
		ctrl.guiDataShownLocal();
	}

	synchronized boolean hasGuiData () {
		return guiData != null;
	}
	
	/** Construct one GUI reader thread */ 
	private GuiThread(termProcess$GUIHandlerControler ctrl, BufferingIOStream guiFd, String launcher) {
		super("Script GUI reader");
		this.ctrl = ctrl;
		this.mGuiFd = guiFd;
		this.isVisible = false;
		this.launcher = launcher;
	}

	@Override
	public void run() {
		StringBuilder bld = new StringBuilder();
		byte buffer[] = new byte[1024];

        // Get instructions from GUI
    	try {
    		String line;
    		// Loops until readLine returns null at end of stream; an IOException also ends the
    		// loop, and both paths reach the final post below.
    		while ((line = BufferingIOStream.readLine(buffer, bld, mGuiFd)) != null) {
    			// Stored before the visibility checks so that the posted activity creation reads
    			// this line through guiData.
    			guiData = line;
    			if (GUIFragmentControler.isBGGUIEvent(line))
    				notifyIsVisible();
    			else if (ctrl.checkVisible(this, launcher))
    				ctrl.notifyIsVisible();
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	// Runs on the main thread after the reader stops, clearing guiData and telling the
    	// controller no data is pending.
    	SManagerApp.post(new Runnable() { @Override public void run() { guiDataShownIface(); }});
	}

	/** Force hide the gui */
	@Override
	public void hideGUI() {
		synchronized (this) {
			if (isVisible) {
				GUIFragmentControler gui = ctrl.getGuiActivity();
				
				if (gui != null) {
					gui.hideGui();
				}
			}
			// Cleared even when no activity was found, so a later notifyIsVisible is needed to
			// mark the GUI shown again.
			isVisible = false;
		}
	}

	void notifyIsVisible () {
		synchronized (this) {
			isVisible = true;
		}
		
		if (mGuiFd != null) {
			// Activity creation is posted to the main thread; it replies through a stream on the
			// same descriptor the instructions came from.
			SManagerApp.post(new Runnable() {
				@Override
				public void run() {
					try {
						GUIFragmentControler.crearActividad(ctrl,
								new FileOutputStream(mGuiFd.getFD()), guiData, GuiThread.this);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
