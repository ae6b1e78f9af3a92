/*
 * Runs a move command on its own thread, using the same argument layout as the copy command: the
 * last argument is the destination and the ones before it, after element 0, are the origins. Once
 * the destination is resolved and the origins are expanded and filtered, they go to the shared
 * modifyFiles object through setMove, show() runs the operation, and getRetCode() supplies the
 * result. No options are read, so no recursion flag is set here. The outcome, or the first error
 * found, is always reported through writeResponse_smc_.
 */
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

final class GUIFragmentControler$7 extends Thread {
    final ArrayList args;
    final FileOutputStream stream;
    final termProcess$GUIThreadDataControler guiDataThread;
    final modifyFiles.Parent parent;
    final modifyFiles files;

    GUIFragmentControler$7(ArrayList args, modifyFiles.Parent parent, modifyFiles files, FileOutputStream stream, termProcess$GUIThreadDataControler guiDataThread) {
        this.args = args;
        this.parent = parent;
        this.files = files;
        this.stream = stream;
        this.guiDataThread = guiDataThread;
    }

    public void run() {
        // -2 is reported for every failure path; it is overwritten only after show() has run.
        int retCode = -2;
        String missingArgs = null;
        // At least one origin and one destination are needed besides element 0, which the
        // expansion skips.
        if (this.args.size() < 3) {
            missingArgs = "Too few Arguments";
        }
        // The executor is fetched before validation because the closing response needs its
        // activity in every case.
        FileBrowserExecutor executor = this.parent.getCurrentExecutor();
        if (missingArgs == null) {
            try {
                Uri dst = Uri.parse((String) this.args.get(this.args.size() - 1));
                GUIFragmentControler.checkUri(dst);
                SMBFileroot dstFileroot = PluginManager.parseUri(executor, dst, null);
                // A single origin may target a plain file name; otherwise the destination must be a directory
                if (this.args.size() <= 3 && !((String) this.args.get(this.args.size() - 1)).endsWith("/") || dstFileroot.isDirectory()) {
                    // With exactly three arguments, a destination without a trailing "/" may name
                    // a new file; in every other case it has to exist as a directory, or the else
                    // branch reports an error.
                    int i;
                    ArrayList<SMBFileroot> origins = GUIFragmentControler.expandArgs(executor, this.args, 1, this.args.size() - 1, true);
                    // Wildcards can turn one argument into several origins, and several origins
                    // can only go into a directory.
                    if (missingArgs == null && origins.size() > 1 && !dstFileroot.isDirectory()) {
                        missingArgs = "Destination is not a directory";
                    }
                    if (missingArgs == null && origins.size() <= 0) {
                        missingArgs = "No match origin files";
                    }
                    if (missingArgs == null) {
                        // Deleted origins are removed in place, and decrementing i keeps the next
                        // element, now moved into slot i, from being skipped.
                        for (i = 0; i < origins.size(); i++) {
                            if (origins.get(i).isDeleted()) {
                                origins.remove(i);
                                i--;
                            }
                        }
                        this.files.setMove(origins, dstFileroot);
                        this.files.show();
                        retCode = this.files.getRetCode();
                    }
                } else {
                    missingArgs = "Destination is not a directory";
                }
            } catch (PluginInterface.UnparseableUri e) {
                // The exception message becomes the response text, or the exception type name when
                // the message is empty or null.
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
        GUIFragmentControler.writeResponse_smc_(executor.getActivity(), this.parent, retCode, missingArgs, this.stream, this.guiDataThread);
    }
}
