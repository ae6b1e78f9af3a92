package os.tools.console;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.tools.manager.fileops.modifyFiles;
import os.tools.utils.termProcess$GUIThreadDataControler;

/**
 * Worker thread for a move command. It uses the same argument layout as the copy thread: origins
 * from index 1, then the destination last, with at least three entries. The response is written
 * whatever the outcome.
 */
final class GUIFragmentControler$7 extends Thread {
    final /* synthetic */ ArrayList val$args;
    final /* synthetic */ FileOutputStream val$stream;
    final /* synthetic */ termProcess$GUIThreadDataControler val$guiDataThread;
    final /* synthetic */ modifyFiles.Parent val$parent;
    final /* synthetic */ modifyFiles val$files;

    GUIFragmentControler$7(ArrayList arrayList, modifyFiles.Parent parent, modifyFiles files, FileOutputStream fileOutputStream, termProcess$GUIThreadDataControler termprocess_guithreaddatacontroler) {
        this.val$args = arrayList;
        this.val$parent = parent;
        this.val$files = files;
        this.val$stream = fileOutputStream;
        this.val$guiDataThread = termprocess_guithreaddatacontroler;
    }

    public void run() {
        int retCode = -2;
        String missingArgs = null;
        if (this.val$args.size() < 3) {
            missingArgs = "Too few Arguments";
        }
        FileBrowserExecutor executor = this.val$parent.getCurrentExecutor();
        if (missingArgs == null) {
            try {
                Uri dst = Uri.parse((String) this.val$args.get(this.val$args.size() - 1));
                GUIFragmentControler.checkUri(dst);
                SMBFileroot dstFileroot = PluginManager.parseUri(executor, dst, null);
                // A single origin may target a plain file name; otherwise the destination must be a directory
                if (this.val$args.size() <= 3 && !((String) this.val$args.get(this.val$args.size() - 1)).endsWith("/") || dstFileroot.isDirectory()) {
                    int i;
                    ArrayList<SMBFileroot> origins = GUIFragmentControler.expandArgs(executor, this.val$args, 1, this.val$args.size() - 1, true);
                    // Catches a wildcard that expanded to several files when the destination is
                    // not a directory.
                    if (missingArgs == null && origins.size() > 1 && !dstFileroot.isDirectory()) {
                        missingArgs = "Destination is not a directory";
                    }
                    if (missingArgs == null && origins.size() <= 0) {
                        missingArgs = "No match origin files";
                    }
                    if (missingArgs == null) {
                        // Deleted entries are dropped before the move. Decrementing i after a
                        // removal re-examines the element that slid into that slot.
                        for (i = 0; i < origins.size(); i++) {
                            if (origins.get(i).isDeleted()) {
                                origins.remove(i);
                                i--;
                            }
                        }
                        // Moves never read options, so there is no recursive flag here, unlike the
                        // copy thread.
                        this.val$files.setMove(origins, dstFileroot);
                        this.val$files.show();
                        retCode = this.val$files.getRetCode();
                    }
                } else {
                    missingArgs = "Destination is not a directory";
                }
            } catch (PluginInterface.UnparseableUri e) {
                missingArgs = e.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "UnparseableUri";
                }
            } catch (PluginInterface.MalformedUri e2) {
                missingArgs = e2.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "MalformedUri";
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                missingArgs = e3.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "IOException";
                }
            } catch (SMBFilerootException e4) {
                e4.printStackTrace();
                missingArgs = e4.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "FilerootException";
                }
            }
        }
        // Runs on every path. retCode is -2 whenever missingArgs holds an error.
        GUIFragmentControler.writeResponse_smc_(executor.getActivity(), this.val$parent, retCode, missingArgs, this.val$stream, this.val$guiDataThread);
    }
}
