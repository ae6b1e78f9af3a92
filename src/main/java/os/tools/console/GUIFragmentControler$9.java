/*
 * Creates a directory for each argument on its own thread. Arguments after element 0 are expanded
 * with false as the last flag, where the copy, move and delete commands pass true, and mkdir() is
 * called on each result. A failure on one directory does not stop the others. Failed paths are
 * collected into a single message, and writeResponse_smc_ receives code 0 when all succeed, or -2
 * and that message otherwise.
 */
package os.tools.console;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.tools.manager.fileops.modifyFiles;
import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$9 extends Thread {
    final ArrayList args;
    final FileOutputStream stream;
    final termProcess$GUIThreadDataControler guiDataThread;
    final modifyFiles.Parent parent;

    GUIFragmentControler$9(ArrayList args, modifyFiles.Parent parent, FileOutputStream stream, termProcess$GUIThreadDataControler guiDataThread) {
        this.args = args;
        this.parent = parent;
        this.stream = stream;
        this.guiDataThread = guiDataThread;
    }

    public void run() {
        int retCode = -2;
        String missingArgs = null;
        // At least one directory argument must follow element 0.
        if (this.args.size() < 2) {
            missingArgs = "Too few Arguments";
        }
        // Taken before validation so the response can use the executor's activity on every path.
        FileBrowserExecutor executor = this.parent.getCurrentExecutor();
        if (missingArgs == null) {
            try {
                ArrayList<SMBFileroot> origins = GUIFragmentControler.expandArgs(executor, this.args, 1, this.args.size(), false);
                // No empty-result check is made here: if the expansion returns no entries,
                // failCreate stays empty and the command reports 0.
                if (missingArgs == null) {
                    String failCreate = "";
                    Iterator<SMBFileroot> iterator = origins.iterator();
                    while (iterator.hasNext()) {
                        SMBFileroot origin = iterator.next();
                        try {
                            // An IOException here is caught per directory, so the loop continues
                            // with the remaining entries.
                            origin.mkdir();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Each failed path is added with a leading space, so failures at /a
                            // and /b produce the message "Unable create /a /b".
                            failCreate = failCreate + " " + origin.getEncodedPath();
                        }
                    }
                    if (failCreate.length() == 0) {
                        retCode = 0;
                    } else {
                        missingArgs = "Unable create" + failCreate;
                    }
                }
            } catch (PluginInterface.UnparseableUri e2) {
                // An exception thrown while expanding the arguments replaces the whole result; its
                // message, or its type name when that message is empty, becomes the response.
                missingArgs = e2.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "UnparseableUri";
                }
            } catch (PluginInterface.MalformedUri e3) {
                missingArgs = e3.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "MalformedUri";
                }
            } catch (IOException e4) {
                e4.printStackTrace();
                missingArgs = e4.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "IOException";
                }
            } catch (SMBFilerootException e5) {
                e5.printStackTrace();
                missingArgs = e5.getMessage();
                if (missingArgs == null || missingArgs.length() <= 0) {
                    missingArgs = "FilerootException";
                }
            }
        }
        GUIFragmentControler.writeResponse_smc_(executor.getActivity(), this.parent, retCode, missingArgs, this.stream, this.guiDataThread);
    }
}
