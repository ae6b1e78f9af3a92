/*
 * Serves the file requests a script sends over its GUI socket. crearActividad splits the request
 * line with splitRequest and turns absolute paths into file URIs. It refuses unknown commands, or
 * a page that is not a modifyFiles.Parent, with code -2; otherwise it starts one worker thread per
 * request and hands it the reply stream. expandArgs resolves argument URIs into files.
 * writeResponse_smc_ writes the reply lines and then signals guiDataThread. showDialog lets worker
 * threads open a dialog by moving the call to the main thread.
 */
package os.tools.console;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.tools.manager.fileops.modifyFiles;
import os.tools.utils.termProcess$GUIHandlerControler;
import os.tools.utils.termProcess$GUIThreadDataControler;

/**
 * A page that answers the requests a running script sends with the smc command.
 *
 * Protocol on the script's GUI socket (UTF-8 text):
 * - request: one line, words separated by TAB, ended by '\n'; inside a word TAB, '\n' and ESC are
 *   written ESC t, ESC n and ESC ESC. The first word is the command:
 *   "copy [-r|-a] SRC... DST", "move SRC... DST", "delete [-r] FILE...", "mkdir DIR...". Words
 *   starting with '-' are options; the others are absolute paths (taken as file URIs) or URIs,
 *   whose last element may hold the wildcards '*' and '?' (expanded here).
 * - reply: zero or more message lines (an error text, e.g. "Too few Arguments"), then one line
 *   "*" followed by the return code: 0 done, 1 some file failed, -2 the request was refused.
 *   smc prints the message lines on stderr and exits with the code.
 */
public abstract class GUIFragmentControler extends SMFragment {

    static final String CMD_COPY = "copy";
    static final String CMD_MOVE = "move";
    static final String CMD_DELETE = "delete";
    static final String CMD_MKDIR = "mkdir";

    /**
     * Undoes the protocol's escaping word by word: ESC t gives TAB, ESC n gives a newline, and ESC
     * followed by any other char gives that char, so ESC ESC gives one ESC. A lone ESC at the end
     * of a word is kept as it is. Empty words from doubled or leading TABs are dropped, so
     * "copy\t\ta" yields [copy, a]. A null line yields an empty list.
     */
    private static ArrayList<String> splitRequest(String line) {
        ArrayList<String> words = new ArrayList<String>();
        if (line != null) {
            for (String w : line.split("\t")) {
                if (w.length() > 0) {
                    StringBuilder word = new StringBuilder();
                    for (int i = 0; i < w.length(); i++) {
                        char c = w.charAt(i);
                        if (c == '\033' && i + 1 < w.length()) {
                            c = w.charAt(++i);
                            c = c == 't' ? '\t' : c == 'n' ? '\n' : c;
                        }
                        word.append(c);
                    }
                    words.add(word.toString());
                }
            }
        }
        return words;
    }

    /** True for requests that run without showing anything of the script (the file requests). */
    public static boolean isBGGUIEvent(String line) {
        ArrayList<String> words = splitRequest(line);
        if (words.isEmpty()) {
            return false;
        }
        return isFileCommand(words.get(0));
    }

    private static boolean isFileCommand(String cmd) {
        return CMD_COPY.equals(cmd) || CMD_MOVE.equals(cmd) || CMD_DELETE.equals(cmd) || CMD_MKDIR.equals(cmd);
    }

    /**
     * Runs a script's request line and answers it on stream. The file requests run in their own
     * thread with the console's modifyFiles.
     */
    public static void crearActividad(termProcess$GUIHandlerControler ctrl, FileOutputStream stream, String line,
            termProcess$GUIThreadDataControler guiDataThread) {
        // A null line gets no reply at all.
        if (line == null) {
            return;
        }
        // The first word always lands in args as the command, even if it starts with '-' or '/'.
        // After it, a word of '-' plus at least one char is an option, and a lone "-" stays an
        // argument.
        ArrayList<String> args = new ArrayList<String>();
        ArrayList<String> options = new ArrayList<String>();
        for (String w : splitRequest(line)) {
            if (!args.isEmpty() && w.startsWith("-") && w.length() > 1) {
                options.add(w);
            } else if (!args.isEmpty() && w.startsWith("/")) {
                args.add(new Uri.Builder().scheme("file").authority("").path(w).build().toString());
            } else {
                args.add(w);
            }
        }
        String cmd = args.isEmpty() ? "" : args.get(0);
        GUIFragmentControler gui = ctrl.getGuiActivity();
        // Both refusals answer at once with code -2 and start no worker. The command check comes
        // first, so an empty line is answered "Unknown command " with an empty name.
        if (!isFileCommand(cmd)) {
            writeResponse_smc_(null, null, -2, "Unknown command " + cmd, stream, guiDataThread);
            return;
        }
        if (!(gui instanceof modifyFiles.Parent)) {
            writeResponse_smc_(null, null, -2, "Console not available", stream, guiDataThread);
            return;
        }
        modifyFiles.Parent parent = (modifyFiles.Parent) gui;
        Thread worker;
        // Each worker gets the argument list with args[0] still the command. Copy and delete also
        // get the options, move gets none, and mkdir gets neither options nor the modifyFiles.
        // This method returns as soon as the thread is started.
        if (CMD_COPY.equals(cmd)) {
            worker = new GUIFragmentControler$6(args, parent, parent.getModifyFiles(), options, stream, guiDataThread);
        } else if (CMD_MOVE.equals(cmd)) {
            worker = new GUIFragmentControler$7(args, parent, parent.getModifyFiles(), stream, guiDataThread);
        } else if (CMD_DELETE.equals(cmd)) {
            worker = new GUIFragmentControler$8(args, parent, parent.getModifyFiles(), options, stream, guiDataThread);
        } else {
            worker = new GUIFragmentControler$9(args, parent, stream, guiDataThread);
        }
        worker.start();
    }

    /** Only URIs with a scheme are accepted (absolute paths were made file URIs). */
    static void checkUri(Uri uri) throws PluginInterface.MalformedUri {
        // A relative word such as "a.txt" has no scheme and fails here; absolute paths pass
        // because crearActividad made them file URIs.
        if (uri.getScheme() == null) {
            throw new PluginInterface.MalformedUri("Not an absolute path: " + uri);
        }
    }

    /**
     * The files of args[from..to-1]. With expand, a wildcard in the last element of a path is
     * replaced by the names of its folder that match it (none when nothing matches).
     */
    static ArrayList<SMBFileroot> expandArgs(FileBrowserExecutor executor, ArrayList args, int from, int to, boolean expand)
            throws PluginInterface.MalformedUri, PluginInterface.UnparseableUri, IOException, SMBFilerootException {
        ArrayList<SMBFileroot> files = new ArrayList<SMBFileroot>();
        for (int i = from; i < to; i++) {
            Uri uri = Uri.parse((String) args.get(i));
            checkUri(uri);
            // Only the last path element may be a pattern: name is what follows the last '/', and
            // slash 0 means the folder is the root "/".
            String path = uri.getPath() == null ? "" : uri.getPath();
            int slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1);
            if (expand && slash >= 0 && (name.indexOf('*') >= 0 || name.indexOf('?') >= 0)) {
                Uri dir = uri.buildUpon().path(slash == 0 ? "/" : path.substring(0, slash)).build();
                // The name is quoted, and each wildcard closes the quote, adds its regex and
                // reopens it: "a*.t?t" gives \Qa\E.*\Q.t\E.\Qt\E. That must match the whole child
                // name, so a1.txt matches but xa1.txt does not.
                Pattern glob = Pattern.compile(("\\Q" + name + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
                SMBFileroot[] children = PluginManager.parseUri(executor, dir, null).listFiles(false);
                // A folder that lists as null, or has no match, adds nothing, so a pattern can
                // yield no files without any error.
                for (int c = 0; children != null && c < children.length; c++) {
                    if (glob.matcher(children[c].getName()).matches()) {
                        files.add(children[c]);
                    }
                }
            } else {
                // Without expansion, or without a wildcard, each URI gives exactly one entry, so
                // the result keeps the order of args.
                files.add(PluginManager.parseUri(executor, uri, null));
            }
        }
        return files;
    }

    /** Answers a request (see the protocol above) and marks the script's request as done. */
    static void writeResponse_smc_(Activity activity, modifyFiles.Parent parent, int retCode, String message,
            FileOutputStream stream, termProcess$GUIThreadDataControler guiDataThread) {
        try {
            StringBuilder reply = new StringBuilder();
            if (message != null) {
                // Newlines in the message become spaces so it stays one line and cannot be taken
                // for the closing "*" line. For example, -2 with "Unknown command x" sends
                // "Unknown command x\n*-2\n".
                reply.append(message.replace('\n', ' ')).append('\n');
            }
            reply.append('*').append(retCode).append('\n');
            stream.write(reply.toString().getBytes("UTF-8"));
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (guiDataThread != null) {
            guiDataThread.guiDataShownIface();
        }
    }

    /** Nothing of a script is shown here besides the file requests' progress, which ends by itself. */
    public void hideGui() {
    }

    /** The file requests ask for their progress dialog from their own thread. */
    @Override
    public void showDialog(final int id) {
        // On the main thread the dialog opens at once. From a worker thread the call is posted
        // with runOnUiThread, and this method returns before the dialog opens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.showDialog(id);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GUIFragmentControler.super.showDialog(id);
                }
            });
        }
    }
}
