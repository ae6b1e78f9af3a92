/*
 * Hosts a script picker that serves two requests. The first is the launcher's app-widget configure
 * request: the chosen script is bound to the widget id, stored through SMWidgetDB, and the widget
 * is redrawn. The second is ACTION_SELECT_SCRIPT, which hands the chosen script's id back to the
 * caller. The fragment records which request arrived while its view is built, and onSelectedScript
 * later uses that record to pick a branch. The activity result starts as canceled and becomes OK
 * only when a script is chosen.
 */
package os.tools.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.tools.filterscript.configScript;
import os.tools.filterscript.filterScriptsActivityInterface;
import os.tools.main.LauncherActivityMainFragment;
import os.tools.main.launcherActivityReal;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;

public class SMWidgetConfigure extends AuxFragmentActivity {

    public static class SMWidgetConfigureFragment extends filterScriptsActivityInterface {
        /**
         * Owning activity, used for the result, the database, the dialog and the package name.
         */
        final SMWidgetConfigure activity;

        public SMWidgetConfigureFragment(SMWidgetConfigure context) {
            super(0);
            activity = context;
        }

        private static final String ACTION_SELECT_SCRIPT = "os.devwom.smanager.ACTION_SELECT_SCRIPT";
        /**
         * Stays invalid unless a configure intent carries a widget id; addWidget writes this id to
         * the database.
         */
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        /**
         * Stays NONE until view creation reads the intent, and onSelectedScript throws if it is
         * still NONE.
         */
        private eActions action = eActions.NONE;
        @Override
        public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateViewSMFragment2(inflater, container, savedInstanceState);

            // Canceled is set first, so closing the picker or finishing early reports a cancel.
            // For a configure request, the widget host then drops the new widget.
            activity.setResult(RESULT_CANCELED);
            
            final Intent intent = getIntent();
            // Any action other than these two throws, so action is never left as NONE after this
            // point.
            if ( intent.getAction().equals(ACTION_SELECT_SCRIPT))
                action = eActions.SELECT_SCRIPT;
            else if ( intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
                action = eActions.ADD_WIDGET;
                // Find the widget id from the intent. 
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    mAppWidgetId = extras.getInt(
                            AppWidgetManager.EXTRA_APPWIDGET_ID, 
                            AppWidgetManager.INVALID_APPWIDGET_ID);
                }

                // If they gave us an intent without the widget id, just bail.
                if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                    finish();
            } else
                throw new RuntimeException("UA:"+intent.getAction());
        }

        @Override
        protected void onEmptyList() {
            // With no scripts to choose from, a message is shown, the launcher switches to the
            // script manager and the picker closes.
            SMFragment$Toast.makeText(this, R.string.configurefavorites, Toast.LENGTH_LONG).show();
            launcherActivityReal.switchTo(getActivity(), LauncherActivityMainFragment.TypeFragment.SCRIPT_MANAGER, false);
            finish();
        }


        /**
         * Stores the widget-to-script row, redraws the widget at once and returns the result
         * intent carrying the widget id. A flg of 1 is the FLG_BACKGROUND bit read back by
         * SMWidgetDB.configScriptWidget.
         */
        final Intent addWidget(final configScript script, int flg) {
            SMWidgetDB.putWidget(activity, mAppWidgetId , script, flg);
            
            // get the widget manager
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
     
            // update the widget
            SMWidgetProvider.updateAppWidget(activity, appWidgetManager, mAppWidgetId, false);
     
            // create return intent with the widget ID
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            return resultValue;
        }
        
        private void actionAddWidget(final configScript script) {
            // When the script manager is not inited, the widget is added with flags 0 without
            // asking the user.
            if (!scriptManagerActivity.isInited(activity)){
                activity.setResult(RESULT_OK, addWidget(script,0));
                finish();
                return;
            }

            // Otherwise the user is asked whether the script runs in the background. Yes stores
            // flags 1 and No stores flags 0.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.runinbackground);
            dialog.setMessage(R.string.wantruninbackground);

            DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // A click other than the two buttons leaves the result canceled, but the
                    // picker still closes.
                    if ( which == DialogInterface.BUTTON_POSITIVE)
                        activity.setResult(RESULT_OK, addWidget(script,1));
                    else if ( which == DialogInterface.BUTTON_NEGATIVE)
                        activity.setResult(RESULT_OK, addWidget(script,0));
                    else
                        activity.setResult(RESULT_CANCELED);
                    finish();
                }
            };
            dialog.setPositiveButton(R.string.yes, cl );
            dialog.setNegativeButton(R.string.no, cl );
            dialog.show();
        }

        @Override
        protected void onSelectedScript(final configScript script) {
            // Branches on the request recorded when the view was created.
            switch (action) {
            case SELECT_SCRIPT:
                actionSelectScript( script);
                break;
            case ADD_WIDGET:
                actionAddWidget( script);
                break;
            case NONE:
            default:
                throw new RuntimeException("unexpected ac="+action);
            }
        }

        private void actionSelectScript( final configScript script) {
            Intent ret = new Intent();
            // The caller receives the script id and this package name. A flags extra of 1 is added
            // only when the script manager is inited, and otherwise it is absent.
            ret.putExtra("scriptId", script.getId());
            ret.putExtra("package", activity.getPackageName());
            if ( scriptManagerActivity.isInited(activity))
                ret.putExtra("flags",  1);
            activity.setResult(RESULT_OK, ret );
            finish();
        }
    }
    
    @Override
    protected Fragment getFragmentInstance() {
        // Each new fragment is bound to this activity, which it needs for results and dialogs.
        return new SMWidgetConfigureFragment(this);
    }

    enum eActions {NONE, ADD_WIDGET, SELECT_SCRIPT };
}
