/*
 * Receives the alarms set by schedule, whose action is the schedule id, runs the matching schedule
 * and then sets its next alarm; scheduleTasks re-arms every stored schedule.
 */
package os.tools.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Vector;

import os.devwom.smbrowserlibrary.utils.SMsg;

public class scheduleBroadcastReceiver extends BroadcastReceiver{
	private final static String LOG_TAG = scheduleBroadcastReceiver.class.getName();
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		
		schedule sch  =  schedulerDB.getSchedule(ctx, Integer.parseInt(action));
		
		if (sch==null) { //Schedule not found, it may have been removed
			Toast.makeText(ctx, "Alarm "+intent.getAction() + " was removed", Toast.LENGTH_SHORT).show();
		} else {
			SMsg.d(LOG_TAG, "Executed schedule "+ sch.getAlias() + " at " + new SimpleDateFormat("MMM dd, yyyy H:mm:ss").format(System.currentTimeMillis()) + " pid="+android.os.Process.myPid() );
			
			sch.queueJobToExecute(ctx);
			// True lets a schedule with no further run deactivate itself instead of rolling to the
			// next day.
			sch.scheduleBatch(ctx, true);
		}
	}

	/**
	 * False makes a passed one-day schedule move to the next day rather than deactivate.
	 */
	public static void scheduleTasks(Context context){
		Vector cs = schedulerDB.getSchedules(context);
		
		for(int i=0; i<cs.size(); i++){
			((schedule)cs.get(i)).scheduleBatch(context, false);
		}
		
	}
}
