/*
 * Runs a delete command on its own thread. Every argument after element 0 is expanded into target
 * files, and no destination is parsed. Targets already marked deleted are filtered out, then the
 * list goes to the shared modifyFiles object through setDelete together with a FilerootFile for
 * "/" and true. Recursion follows the "-r" option, show() performs the work, and the code from
 * getRetCode(), or -2 with an error message, is passed to writeResponse_smc_.
 */
package os.tools.console;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.fileops.modifyFiles;
import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$8 extends Thread {
    final ArrayList args;
    final FileOutputStream stream;
    final termProcess$GUIThreadDataControler guiDataThread;
    final modifyFiles.Parent parent;
    final modifyFiles files;
    final ArrayList options;

    GUIFragmentControler$8(ArrayList args, modifyFiles.Parent parent, modifyFiles files, ArrayList options, FileOutputStream stream, termProcess$GUIThreadDataControler guiDataThread) {
        this.args = args;
        this.parent = parent;
        this.files = files;
        this.options = options;
        this.stream = stream;
        this.guiDataThread = guiDataThread;
    }

    public void run() {
        int retCode = -2;
        String missingArgs = null;
        // Only one target is required, since there is no destination argument.
        if (this.args.size() < 2) {
            missingArgs = "Too few Arguments";
        }
        // The executor is needed by the final response even when the argument check fails.
        FileBrowserExecutor executor = this.parent.getCurrentExecutor();
        if (missingArgs == null) {
            try {
                int i;
                // The expansion runs to the end of the list because every argument after element 0
                // is a target.
                ArrayList<SMBFileroot> origins = GUIFragmentControler.expandArgs(executor, this.args, 1, this.args.size(), true);
                // A pattern that matches nothing stops the command here with a message and code
                // -2.
                if (missingArgs == null && origins.size() <= 0) {
                    missingArgs = "No match origin files";
                }
                if (missingArgs == null) {
                    // Stepping i back after a removal makes the loop recheck the element that slid
                    // into the removed position.
                    for (i = 0; i < origins.size(); i++) {
                        if (origins.get(i).isDeleted()) {
                            origins.remove(i);
                            i--;
                        }
                    }
                    this.files.setDelete(origins, new FilerootFile("/"), true);
                    // Only "-r" enables recursion here; "-a" has no effect on deletion.
                    this.files.setRecursive(this.options.contains("-r"));
                    this.files.show();
                    retCode = this.files.getRetCode();
                }
            } catch (PluginInterface.UnparseableUri e) {
                // A null or empty exception message is replaced by the exception type name so the
                // response always carries text.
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
