/*
 * Shows a dialog that lists every file in the log directory by its batchListActivity display name,
 * and picking one opens the viewer on that file's absolute path. A missing or empty directory
 * shows a toast and then a dialog with no items or title.
 */
package os.tools.batch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.tools.scriptmanager.R;

/**
 * Class to generate a dialog to select one Script Manager log
 * to show to the user.  
 *
 */
public class selectLogDialog extends FloatingDialogBuilder {
  
  /**
   * Context used to find the log directory, launch the viewer and, when asked, be finished after a
   * selection.
   */
  Context mContext;
  /**
   * When true, the click handler casts mContext to Activity and finishes it; only the Activity
   * constructor sets it.
   */
  boolean mCloseParentOnSelect;    
  
  /**
   * Constructor. It creates a new dialog to present the user 
   * the list of Script Manager logs. When selected it opens
   * the logs viewer for that log. See the
   * {@link batchListActivity#launch(Context, String) launch} method
   * from the <code>batchListActivity</code> class reference for more 
   * details on this behaviour.
   * @param context Context that owns this dialog.
   */
  public selectLogDialog(Context context) {
    super(context);
    mContext=context;
    mCloseParentOnSelect=false;
  }
  
  public selectLogDialog(Activity a, boolean closeActivity) {
    this(a);
    mCloseParentOnSelect=closeActivity;
  }

  
  @Override
  public AlertDialog show(){
    File d= new File(batchListActivity.getLogDir(mContext));
    if (d.exists() && d.isDirectory())
    {
      File[] files = d.listFiles();
      if (files==null || files.length==0)
      {
        emptyLog();
        // Returns early so the title and items are never set for an empty directory.
        return super.show();
      }
      // s[i] and files[i] share an index, so the clicked position maps straight back to its file.
      String s[]= new String[files.length];
      for (int i=0; i<files.length; i++)
      {
        s[i]=batchListActivity.getLogFileName(files[i]);//Get the filename
      }
      this.setItems(s, new DialogInterface.OnClickListener() {  
        public void onClick(DialogInterface dialog, int which) {      
          String f = files[which].getAbsolutePath();
          batchListActivity.launch(mContext, f);
          if (mCloseParentOnSelect)
            ((Activity)mContext).finish();
        }
      });
      this.setTitle(R.string.selectlog);
    }
    else
    {
      emptyLog();
    }
    return super.show();
  }

  private void emptyLog() {
    Toast.makeText(getContext(), R.string.emptylog, Toast.LENGTH_SHORT).show();
  }

}
