/*
 * Shows the stored schedules in a list and opens schedulerNewActivity to create or edit one,
 * passing the target in an "id" extra. Schedules are read through schedulerDB, sorted and handed
 * to schedulerAdapter. The list is rebuilt when the view is created and again on every resume, so
 * changes saved in the editor show up on return. Building the view also warns when the app sits on
 * external storage and asks scheduleBroadcastReceiver to schedule the stored tasks.
 */
package os.tools.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class schedulerActivityFragment extends SMFragment {

    private View addTimer;
    private ListView schedulers;

    @Override
    public boolean parseIntent(Intent intent) {
        // No intent content is read by this screen, so it always reports false.
        return false;
    }

    @Override
    public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.scheduler);
        addTimer = findViewById(R.id.addtimer);
        schedulers = (ListView) findViewById(R.id.events);
        // Listeners and list contents need addTimer and schedulers, so both are looked up first.
        setActions();
        updateView();
        if (FilerootFile.isInstalledOnExternalSDCARD()) {
            launcherActivity.showExternalStorageDialog(getActivity());
        }
        // Runs each time the view is built, so stored tasks are handed to the receiver again even
        // when nothing changed.
        scheduleBroadcastReceiver.scheduleTasks(getBaseContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.schedulerActivity);
    }

    private void setActions() {
        addTimer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // -1 opens the editor for a new schedule
                launchSchedule(getBaseContext(), -1);
            }
        });
    }

    private void updateView() {
        Vector<schedule> sched = schedulerDB.getSchedules(getBaseContext());
        // The order comes from schedule's own compareTo.
        Collections.sort(sched);
        schedulerAdapter adapter = new schedulerAdapter(this, getBaseContext(), android.R.layout.simple_list_item_1, sched);
        schedulers.setAdapter(adapter);
    }

    /**
     * Also called by schedulerAdapter with a row's schedule id; the add button passes -1 instead,
     * and the editor reads whichever value arrives in "id".
     */
    final void launchSchedule(Context context, long id) {
        Intent intentC = new Intent(context, schedulerNewActivity.class);
        intentC.putExtra("id", id);
        context.startActivity(intentC);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database because the editor saves directly to it and this list holds no
        // live link to the rows.
        updateView();
    }
}
