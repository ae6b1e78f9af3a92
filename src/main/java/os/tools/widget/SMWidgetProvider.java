/*
 * Draws home-screen widgets that each start a configured script, and tracks which widgets have a
 * run in progress. Widget settings come from SMWidgetDB, and updateAppWidget paints the label,
 * background and click action for an idle, running or removed widget. A tap on a background widget
 * comes back to this provider as an ACTION_WIDGET_RUN broadcast, which marks the widget running
 * and hands it to multiScriptsLauncher. notifyResult later sends ACTION_WIDGET_EXECUTED, which
 * shows the outcome, repaints the widget idle and clears the running mark. A tap on a foreground
 * widget opens ConsoleActivity directly instead.
 */
package os.tools.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Vector;

import os.tools.batch.multiScriptsLauncher;
import os.tools.console.ConsoleActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class SMWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_WIDGET_RUN = "os.tools.scriptmanager.ACTION_WIDGET_RUN";
    private static final String ACTION_WIDGET_EXECUTED = "os.tools.scriptmanager.ACTION_WIDGET_EXECUTED";
    
    /**
     * Holds the ids, as Long, of widgets whose background run has started and not yet been
     * reported finished. It is static so every provider instance in the process shares it, and it
     * is only touched under a lock on the Vector itself.
     */
    private static Vector ejecutando = new Vector();
    
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        }
    }
    
    
    public void onDeleted(Context context, int[] widgets) {
        for (int widgetId: widgets) SMWidgetDB.deleteWidget(context, widgetId);
    }
    
    
    /**
     * Rebuilds the whole RemoteViews for one widget. When running is true, it selects the run
     * background and moves the label into the running text view, leaving the normal text view
     * empty.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean running) {
        SMWidgetDB.configScriptWidget widgetSettings;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
        PendingIntent pendingIntent;
        widgetSettings = SMWidgetDB.getWidget(context, appWidgetId);
        if (widgetSettings != null) {
            String postfix;
            
            // The label is "# " plus the alias when flag 1 of the script is set, otherwise "> "
            // plus the alias.
            postfix = (widgetSettings.script.getFlag(1))?"# ":"> ";
            postfix += widgetSettings.script.getAlias();
            
            if (running) {
                views.setImageViewResource(R.id.appwidget_bg, R.drawable.widgetbg_run);
                views.setTextViewText(R.id.appwidget_text, "");
                views.setTextViewText(R.id.appwidget_text_running, postfix);
            }
            else {
                if (widgetSettings.isBackground()) views.setImageViewResource(R.id.appwidget_bg, R.drawable.widgetbg_yellow);
                else views.setImageViewResource(R.id.appwidget_bg, R.drawable.widgetbg);
                views.setTextViewText(R.id.appwidget_text, postfix);
                views.setTextViewText(R.id.appwidget_text_running, "");
            }
            if (widgetSettings.isBackground()) {
                Intent intent = new Intent(context, SMWidgetProvider.class);
                intent.setAction(ACTION_WIDGET_RUN);
                // The widget id travels in the data URI, and processRunWidget strips it back off.
                // Intent data takes part in PendingIntent matching, so each widget gets its own
                // broadcast even though the request code is always 0.
                intent.setData(Uri.parse("widget://widget/id/" + appWidgetId));
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }
            else {
                Intent intent = ConsoleActivity.getLaunchIntent(context, widgetSettings.script);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }
        }
        else {
            // When the settings are no longer found, the label reads REMOVED and a tap opens
            // launcherActivity.
            views.setTextViewText(R.id.appwidget_text, "REMOVED");
            Intent intent = new Intent(context, launcherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
                        
        views.setOnClickPendingIntent(R.id.widgetlayout, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The two custom actions are handled here. super.onReceive still runs afterwards, so the
        // standard update and delete broadcasts still reach onUpdate and onDeleted.
        if (intent.getAction().equals(ACTION_WIDGET_RUN)) processRunWidget(context, intent);
        else if (intent.getAction().equals(ACTION_WIDGET_EXECUTED)) processExecutedWidget(context, intent);
        super.onReceive(context, intent);
    }
    
    
    private void processRunWidget(Context context, Intent intent) {
        String [] reservedVars = {"SM_LAUNCHER=WIDGET"};
        String idS = intent.getDataString();
        idS = idS.replace("widget://widget/id/", "");
        long widget = Long.valueOf(idS).longValue();

        // The check and the insert happen under one lock, so a second tap on the same widget while
        // its script runs only shows a toast and starts nothing.
        synchronized (ejecutando) {
            for (Object object: ejecutando) {
                if (((Long)object).longValue() == widget) {
                    Toast.makeText(context, R.string.widgetalreadyrunning, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            
            ejecutando.add(new Long(widget));
        }
        
        updateAppWidget(context, AppWidgetManager.getInstance(context), (int)widget, true);
        multiScriptsLauncher.addWidgetEvent(context, true, reservedVars, widget); 
    }
    
    
    private void processExecutedWidget(Context context, Intent intent) {
        // A missing id extra gives -1. A missing result, or a widget that is no longer in
        // SMWidgetDB, leads to the long fallback toast.
        long widgetId = intent.getLongExtra("widgetId", -1);
        String result = intent.getStringExtra("result");
        String alias;
        SMWidgetDB.configScriptWidget widget;
        
        widget = SMWidgetDB.getWidget(context, widgetId);
        if (widget != null && result != null) {
            String msg;
            
            alias = widget.script.getAlias();
            msg = context.getString(R.string.widgetscriptend, alias, result);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(context, context.getString(R.string.widgetscriptofwidget, widgetId), Toast.LENGTH_LONG).show();
        
        updateAppWidget(context, AppWidgetManager.getInstance(context), (int)widgetId, false);
        
        synchronized (ejecutando) {
            // Removes every copy of the id. The i-- keeps the loop from skipping the element that
            // shifts into the removed slot.
            for (int i = 0; i < ejecutando.size(); i++) {
                if (((Long)ejecutando.get(i)).longValue() == widgetId) {
                    ejecutando.remove(i);
                    i--;
                }
            }
        }
    }
    
    
    /**
     * Called when a run finishes. A null errorCode leaves out the result extra, so the receiver
     * shows the fallback toast instead of the alias and result.
     */
    public static void notifyResult(Context context, long widgetId, String errorCode) {
        Intent intent = new Intent(context, SMWidgetProvider.class);
        intent.setAction(ACTION_WIDGET_EXECUTED);
        intent.putExtra("widgetId", widgetId);
        if (errorCode != null) intent.putExtra("result", errorCode);
        context.sendBroadcast(intent);        
    }
}
