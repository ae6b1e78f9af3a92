/*
 * Runs one background load for a path button. In READ mode it lists the children of the button's
 * current directory. In PARSE mode it first resolves the button's intent into a directory through
 * the plugins, then lists it. Results (children, exception, finished flag) are published while
 * holding the button's lock and then this thread's lock, the order every nested block here uses.
 * filesLoaded then posts a UI-thread step that clears parsingIntent and restores the button's
 * content. An object registered with setWaiter is notified once a directory is resolved or loading
 * ends, then cleared.
 */
package os.tools.manager;

import android.content.Intent;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBFilerootException$onClickListener;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.PluginInterfacePacked;

class ReaderThread extends Thread {
	public boolean parsingIntent = false;
	/**
	 * Shared empty array: the children value before loading finishes, and the value kept when
	 * listing is skipped or fails.
	 */
	protected static final SMBFileroot[] NULL_CHILDS = new SMBFileroot[0];
	private static final String LOG_TAG = ReaderThread.class.getName();
	private SMBFileroot[] children = NULL_CHILDS;
	/**
	 * Object a caller blocks on; it is notified and cleared once a directory is resolved or
	 * runRead publishes its results.
	 */
	Object waiter = null;
    private static Object lock = new Object();
	private SMBFilerootException exception;
	private boolean hasFinish;
	PwdButton parentButton;
    final Type tipo;

    ReaderThread(PwdButton parentButton,Type t) {
		super("SM ReaderThread");
		if (parentButton == null)
			throw new RuntimeException("UX");
		
		setPriority(MAX_PRIORITY);
		this.hasFinish = false;
		this.parentButton = parentButton;
        this.tipo=t;
	}
    
	synchronized void stopReading() {
	}

	PwdButton getParentButton() {
		return this.parentButton;
	}

	synchronized SMBFilerootException getException() {
		return exception;
	}
    
    synchronized SMBFileroot[] getChildren() {
		return children;
	}

	/**
	 * The runnable is posted to the UI thread, so restoreContent runs later on that thread and
	 * takes both locks itself instead of running inside the reader's locks.
	 */
	final void filesLoaded() {
		parentButton.parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (parentButton) {
					synchronized (ReaderThread.this) {
						parsingIntent = false;
						parentButton.restoreContent();
					}
				}
			}
		});
	}

	public void setWaiter(Object obj) {
		synchronized (parentButton) {
			synchronized (this) {
				waiter = obj;
			}
		}
	}

	boolean hasFinish() {
		synchronized (parentButton) {
			synchronized (this) {
				return hasFinish;
			}
		}
	}

	@Override
	public void run() {
        // Mode is fixed at construction; PARSE ends by calling runRead, so both modes publish
        // results through the same path.
        switch(tipo)
        {
            case READ:
                runRead(null);
                break;
            case PARSE:
                runParse();
                break;
        }
               
	}
    private void runParse()
    {      
        SMBFilerootException fileException = null;
		// Called with each resolved directory: it stores it on the button, marks it for reload and
		// runs filesLoaded. The waiter is woken only when the result is not a FilerootFile, so
		// plain files do not release a caller early.
		PluginInterface.OnSubFileroot subOnFileroot = new PluginInterface.OnSubFileroot() {

			@Override
			public void run(SMBFileroot dir) {
				synchronized (parentButton) {
					synchronized (ReaderThread.this) {
						parentButton.dir = dir;
						parentButton.setNeedReload();
						if (waiter != null && (!(dir instanceof FilerootFile))) {
							synchronized (waiter) {
								waiter.notify();
								waiter = null;
							}
						}
						filesLoaded();
					}
				}
			}
		};

		Intent inteToPars = null;
		PwdButton aux = null;
		// Intent and button are copied under the locks so the slow plugin parsing below runs
		// without holding them.
		synchronized (parentButton) {
			synchronized (ReaderThread.this) {
				inteToPars = this.parentButton.intent;
                aux = parentButton;
			}
		}
		if (inteToPars != null && aux != null) {
			try {
                    SMBFileroot i = PluginManager.parseIntent(aux,inteToPars,subOnFileroot);
                    // When the intent resolves to a non-directory, PluginInterfacePacked.parseFile
                    // is tried; a directory result replaces i and is pushed through the callback
                    // like any other resolved directory.
                    if (!i.isDirectory()) {
						SMBFileroot i2 = PluginInterfacePacked.parseFile(aux,i);
						if (i2 != null && i2.isDirectory()) {
							i = i2;
							subOnFileroot.run(i);
						}
					}
					if (!i.isDirectory())
						i.getParentFile();
			} catch (	PluginInterface.MalformedUri e) {
					// Both URI failures yield an exception whose click handler closes the button,
					// shown with the close-cancel icon.
					fileException = new SMBFilerootException("MalformedUri: "
							+ inteToPars.getData(),
							new SMBFilerootException$onClickListener() {

								@Override
								public boolean onClick(FileBrowserExecutor fa) {
									parentButton.close();
									return false;
								}
							}, Bitmaps.getBitmapResource(android.R.drawable.ic_menu_close_clear_cancel));
			} catch (PluginInterface.UnparseableUri e) {
					fileException = new SMBFilerootException(
							"UnparseableUri: " + inteToPars.getData(),
							new SMBFilerootException$onClickListener() {

								@Override
								public boolean onClick(FileBrowserExecutor fa) {
									parentButton.close();
									return false;
								}
							}, Bitmaps.getBitmapResource(android.R.drawable.ic_menu_close_clear_cancel));
				} catch (IOException e) {
					fileException = new SMBFilerootException(null, e);
				}
		}
		synchronized (parentButton) {
			synchronized (ReaderThread.this) {
				// When parsing succeeded but the button still points at a file, it steps to that
				// file's parent so runRead lists the folder containing it.
				if (fileException != null || parentButton.dir.isDirectory()) {
					// do nothing here
				} else {
					parentButton.dir = parentButton.dir.getParentFile();
				}
			}
		}
        // A parse exception makes runRead skip listing and publish the empty children with that
        // exception.
        runRead(fileException);
    }
        private void runRead(SMBFilerootException ex) {
		SMBFileroot[] c_aux_children = NULL_CHILDS;
		if (ex == null) {
			try {
				// A listing failure is kept as the exception, and the children stay the shared
				// empty array.
				c_aux_children = parentButton.parentActivity.getParsedFiles(parentButton.dir);
			} catch (SMBFilerootException e) {
				ex = e;
				e.printStackTrace();
			}
		}
		synchronized (parentButton) {
			synchronized (this) {
				children = c_aux_children;
				exception = ex;
				// hasFinish is set in the same locked block as children and exception, so a caller
				// that sees it true also sees the results.
				hasFinish = true;
				filesLoaded();
			}
			// The waiter is notified after the results are stored, so a thread woken here can read
			// them.
			if (waiter != null) {
				synchronized (waiter) {
					waiter.notify();
				}
			}
			waiter = null;
		}

	}

	/**
	 * Moves this reader to another button; a null button is rejected just as in the constructor.
	 */
	synchronized void updateParent(PwdButton pB) {
		if (pB == null)
			throw new RuntimeException("UX");
		this.parentButton = pB;
	}

 enum Type { READ, PARSE }
}
