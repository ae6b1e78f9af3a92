/*
 * Static Android helpers for finding child processes by scanning /proc, decoding hex strings,
 * pausing only on API level 15, opening an email chooser, and downloading a URL into a file root.
 * Downloads are written to a temp file and renamed to the destination only after the whole body
 * has been read. downloadAndSave can run that work on a ThDownloader thread while still blocking
 * the caller and rethrowing any IOException.
 */
package os.tools.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SystemTools {

    static private String[] _recipients = {"support@mail.example"};

    /**
     * Returns, as strings in a Vector, the /proc entry names whose stat line gives pid as the
     * parent. Entries that can't be read or that vanish during the scan are skipped silently.
     */
    public static Vector getChilds(int pid)
    {
        String [] childs;
        Vector v=new Vector();
        File fils;
        fils=new File("/proc/");
        childs=fils.list();
        String sPid = "" + pid;

        for(int i=0; i<childs.length; i++) {
            fils=new File("/proc/"+childs[i]+"/stat");
            if(fils.exists()) {
                try {
                    InputStream fin=new FileInputStream(fils);
                    DataInputStream in=new DataInputStream(fin);
                    String line=in.readLine();
                    // A stat line starts "pid (comm) state ppid", so with the split capped at five
                    // pieces the parent pid is at index 3.
                    String vals[]=line.split(" ",5);
                    if (vals[3].equals(sPid)) //El padre coindide
                        v.add(childs[i]);
                    in.close();
                    fin.close();
                } catch (Exception e) { }
            }
        }
        return v;
    }

    /**
     * Decodes two hex digits per byte, so "1f" gives (1<<4)+15 = 31. An odd length makes charAt
     * throw on the last pair.
     */
    public static byte[] hexStringToByteArray(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Sleeps the given milliseconds only when the API level is exactly 15 and returns at once on
     * any other level. An interrupt just ends the sleep early.
     */
    public static final void ICS_Pause(int miliSec) {
        if (Build.VERSION.SDK_INT == 15)
            try {Thread.sleep(miliSec);} catch (InterruptedException e) {}
    }

    /**
     * Sends to the fixed recipient list. A null subject, text or attachment path leaves that extra
     * out of the intent.
     */
    public static final void SendMail(Context ctx,String subject,String text,String fileStream) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);

        email.putExtra(Intent.EXTRA_EMAIL, _recipients);

        if (text!=null)
            email.putExtra(Intent.EXTRA_TEXT, text);
        if (subject!=null)
            email.putExtra(Intent.EXTRA_SUBJECT, subject);


        email.setType("message/rfc822");

        // Starting an activity from a Context that is not an Activity requires a new task.
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (fileStream!=null)
            email.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(fileStream)));

        ctx.startActivity(Intent.createChooser(email, "Send via email using"));

    }

    /**
     * Throws IOException if destFile already exists, if the temp file can't be created, or if the
     * download fails. The object returned is the FilerootFile built from the temp path, after
     * renameTo has been called on it.
     */
    static os.devwom.smbrowserlibrary.base.SMBFileroot downloadAndSave_base(Context ctx,java.net.URL url,
                                                                  os.devwom.smbrowserlibrary.base.SMBFileroot destFile) throws IOException {
        FileOutputStream fos;
        InputStream is=null;
        String tmpPath;

        if (destFile.exists())
            throw new IOException(ctx.getString(os.tools.scriptmanager.R.string.palreadyexists,destFile.getName()));

        // Writing to a temp file means a partial download never appears at destFile.
        try { // Creates a temp file name
            tmpPath= java.io.File.createTempFile("smdown","null").getAbsolutePath();
            fos=new java.io.FileOutputStream(tmpPath);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(ctx.getString(os.tools.scriptmanager.R.string.unablecreatefile,destFile.getName()));
        }

        try { // Download
            is = url.openConnection().getInputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fos.close();

                if (is!=null)
                    is.close();
            } catch (Exception e1) {}
            // After a failed download the partial temp file is deleted before the localized error
            // is thrown.
            new File(tmpPath).delete();
            throw new IOException(ctx.getString(os.tools.scriptmanager.R.string.unabledownload,url));
        }

        // Errors while closing are only logged, because the body has already been fully written.
        try { //Close things
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Move downloaded file to final dest
        os.devwom.smbrowserlibrary.base.SMBFileroot newFileData = new os.tools.fileroottypes.FilerootFile(tmpPath);
        // A rename failure is treated as unexpected and becomes an unchecked exception rather than
        // an IOException.
        try {
            newFileData.renameTo(destFile);
        } catch (os.devwom.smbrowserlibrary.base.SMBFilerootException e) {
            throw new RuntimeException("Unexpected");
        }
        return newFileData;
    }

    /**
     * With withThread set, the work runs on a separate thread, but this call still blocks until
     * that thread ends and rethrows its IOException.
     */
    public static void downloadAndSave(Context ctx,java.net.URL url,os.devwom.smbrowserlibrary.base.SMBFileroot destFile,boolean withThread) throws IOException {
        if (!withThread)
            downloadAndSave_base(ctx,url, destFile);
        else {
            (new ThDownloader(ctx, url, destFile)).startAndwaitEnd();
        }
    }


    @Deprecated
    public static void launchMarket(Context ctx,String packageName) {
        os.devwom.smbrowserlibrary.utils.Misc.launchMarket(ctx,packageName);
    }
}
