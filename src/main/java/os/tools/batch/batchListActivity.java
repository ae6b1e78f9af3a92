/*
 * Lists the per-script logs of one batch run, one row per ".log" file read through a script
 * object, and works out where batch logs live and what they are called. In getLogFile, a type of
 * zero or more is a schedule id, -1 is boot, -2 network, -3 event, and anything lower gets one
 * folder per widget id. getLogName also tells -10, a widget, apart from lower values, which are
 * named by script id. Without a folder extra, onCreate only shows the picker dialog and finishes
 * when it is cancelled. The launch methods add NEW_TASK when the context is not an activity or
 * when the caller asks.
 */
package os.tools.batch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import os.tools.scheduler.schedulerDB;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.widget.SMWidgetDB;
import os.tools.scriptmanager.R;

/**
 * Shows one batch log folder, as written by multiScriptsLauncherThread: an "info" file (version
 * byte, type, start time, name) and one "alias.log" per script, read through {@link script}.
 * Started without a folder, it lets the user pick one with {@link selectLogDialog}.
 */
public class batchListActivity extends ListActivity {

  private static final String EXTRA_FILE = "file";

  /** Folder holding one sub folder per batch type (boot, network, event, widget, schedule). */
  public static String getLogDir(Context context) {
    // getExternalFilesDir returns null when shared storage is not available, and the internal
    // files folder is used instead, so the log folder can differ from one call to the next.
    File base = context.getExternalFilesDir(null);
    if (base == null)
      base = context.getFilesDir();
    return new File(base, "logs").getAbsolutePath();
  }

  /** Log folder of a batch: one per type, per widget for widget/shortcut runs. */
  public static File getLogFile(Context context, long type, long widgetId) {
    String name;
    // Type 5 gives "schedule_5"; type -11 with widget id 7 gives "widget_7".
    if (type >= 0)
      name = "schedule_" + type;
    else if (type == -1)
      name = "boot";
    else if (type == -2)
      name = "network";
    else if (type == -3)
      name = "event";
    else
      name = "widget_" + widgetId;
    return new File(getLogDir(context), name);
  }

  /** Name shown for a batch; id is the script id for -11 and the widget id for -10. */
  public static String getLogName(Context context, long type, long id) {
    if (type >= 0)
      return context.getString(R.string.scheduler) + ": " + schedulerDB.getSchedule(context, type).getName();
    if (type == -1)
      return context.getString(R.string.runAtBoot);
    if (type == -2)
      return context.getString(R.string.runAtNetwork);
    if (type == -3)
      return context.getString(R.string.runBluetooth);
    if (type == -10) {
      SMWidgetDB.configScriptWidget w = SMWidgetDB.getWidget(context, id);
      return "Widget " + id + (w != null ? ": " + w.script.getAlias() : "");
    }
    configScript s = configScriptDB.getRecord(context, id);
    // Falls back to the bare number when no script has this id.
    return s != null ? s.getAlias() : ("" + id);
  }

  /** Name and start time of a log folder, read from its "info" file. */
  public static String getLogFileName(File logDir) {
    try {
      RandomAccessFile f = new RandomAccessFile(new File(logDir, "info"), "r");
      try {
        // The reads must follow the field order of the info file: the version byte and the type
        // are skipped, then the start time and the UTF name are read.
        f.readByte();
        f.readLong();
        long time = f.readLong();
        String name = f.readUTF();
        return name + " (" + DateFormat.getDateTimeInstance().format(new Date(time)) + ")";
      } finally {
        f.close();
      }
    } catch (IOException e) {
      // A missing or truncated info file, where EOFException is an IOException, shows the folder
      // name instead, such as "boot".
      return logDir.getName();
    }
  }

  public static void launch(Context context, String file) {
    Intent i = new Intent(context, batchListActivity.class);
    // A null file leaves the extra out, which onCreate takes as a request for the picker.
    if (file != null)
      i.putExtra(EXTRA_FILE, file);
    // A context that is not an activity can start an activity only in a new task.
    if (!(context instanceof android.app.Activity))
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }

  public static void launch(Context context, long type, long widgetId, boolean newTask) {
    Intent i = new Intent(context, batchListActivity.class);
    i.putExtra(EXTRA_FILE, getLogFile(context, type, widgetId).getAbsolutePath());
    if (newTask)
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }

  /** Opens the log picker: the activity without a folder asks which log to show. */
  public static void selectLog(Context context) {
    launch(context, null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String file = getIntent().getStringExtra(EXTRA_FILE);
    if (file == null) {
      // The list stays empty behind the picker, and cancelling the picker closes the activity.
      AlertDialog d = new selectLogDialog(this, true).show();
      d.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
      return;
    }
    File dir = new File(file);
    setTitle(getLogFileName(dir));
    final ArrayList<script> scripts = new ArrayList<script>();
    // listFiles gives null for a missing or unreadable folder, which leaves the list empty;
    // otherwise the order is whatever listFiles returns.
    File[] files = dir.listFiles();
    if (files != null)
      for (File f : files) {
        // Only per-script logs become rows, so the info file is skipped.
        if (!f.getName().endsWith(".log"))
          continue;
        try {
          scripts.add(new script(f));
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    setListAdapter(new ArrayAdapter<script>(this, android.R.layout.simple_list_item_2, android.R.id.text1, scripts) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView fills text1 from toString and recycles convertView; both lines are then
        // overwritten.
        View row = super.getView(position, convertView, parent);
        // Line one holds the alias, the exit code through R.string.exitcode and the time from
        // getHora formatted as date and time; line two holds the output.
        script s = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(s.getAlias() + "  "
            + getString(R.string.exitcode, "" + s.getExitCode()) + "  "
            + DateFormat.getDateTimeInstance().format(new Date(s.getHora())));
        ((TextView) row.findViewById(android.R.id.text2)).setText(s.getOutput());
        return row;
      }
    });
  }
}
