/*
 * Runs a copy command on its own thread. The last argument is parsed and resolved as the
 * destination, and the arguments between the first and the last are expanded into origin files.
 * The origins and the destination go to the shared modifyFiles object through setCopy, recursion
 * is set from the options, and show() is called before the result is read back with getRetCode().
 * Every path ends in one writeResponse_smc_ call that receives the result code and the message,
 * which is null only when no check or exception set one.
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

final class GUIFragmentControler$6 extends Thread {
    final ArrayList args;
    final FileOutputStream stream;
    final termProcess$GUIThreadDataControler guiDataThread;
    final modifyFiles.Parent parent;
    final modifyFiles files;
    final ArrayList options;

    GUIFragmentControler$6(ArrayList args, modifyFiles.Parent parent, modifyFiles files, ArrayList options, FileOutputStream stream, termProcess$GUIThreadDataControler guiDataThread) {
        this.args = args;
        this.parent = parent;
        this.files = files;
        this.options = options;
        this.stream = stream;
        this.guiDataThread = guiDataThread;
    }

    public void run() {
        // -2 remains the reported code whenever a check fails or an exception is caught; only a
        // completed copy replaces it with the value from getRetCode().
        int retCode = -2;
        String missingArgs = null;
        // Three entries is the minimum: element 0 is never expanded, so this leaves at least one
        // origin plus the destination.
        if (this.args.size() < 3) {
            missingArgs = "Too few Arguments";
        }
        // The executor is read before any check so that executor.getActivity() is available to the
        // final response even when arguments are missing.
        FileBrowserExecutor executor = this.parent.getCurrentExecutor();
        if (missingArgs == null) {
            try {
                Uri dst = Uri.parse((String) this.args.get(this.args.size() - 1));
                GUIFragmentControler.checkUri(dst);
                SMBFileroot dstFileroot = PluginManager.parseUri(executor, dst, null);
                // A single origin may target a plain file name; otherwise the destination must be a directory
                if (this.args.size() <= 3 && !((String) this.args.get(this.args.size() - 1)).endsWith("/") || dstFileroot.isDirectory()) {
                    // For example, [cmd, a, b.txt] passes the test above even when b.txt is not a
                    // directory, while four arguments, or three ending in "/", pass only when
                    // dstFileroot.isDirectory() is true.
                    int i;
                    ArrayList<SMBFileroot> origins = GUIFragmentControler.expandArgs(executor, this.args, 1, this.args.size() - 1, true);
                    // One origin argument can still expand to several files, so a destination that
                    // is not a directory is rejected again once the real count is known.
                    if (missingArgs == null && origins.size() > 1 && !dstFileroot.isDirectory()) {
                        missingArgs = "Destination is not a directory";
                    }
                    if (missingArgs == null && origins.size() <= 0) {
                        missingArgs = "No match origin files";
                    }
                    if (missingArgs == null) {
                        // Origins already marked as deleted are dropped, and i steps back after
                        // each removal so the element shifted into slot i is still checked.
                        for (i = 0; i < origins.size(); i++) {
                            if (origins.get(i).isDeleted()) {
                                origins.remove(i);
                                i--;
                            }
                        }
                        this.files.setCopy(origins, dstFileroot);
                        // Either "-r" or "-a" makes the copy recursive.
                        this.files.setRecursive(this.options.contains("-r") || this.options.contains("-a"));
                        this.files.show();
                        retCode = this.files.getRetCode();
                    }
                } else {
                    missingArgs = "Destination is not a directory";
                }
            } catch (PluginInterface.MalformedUri e) {
                // Each catch turns the exception into the response message and falls back to the
                // exception type name when the message is null or empty.
                missingArgs = e.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "MalformedUri";
                }
            } catch (PluginInterface.UnparseableUri e2) {
                missingArgs = e2.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "UnparseableUri";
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
