/*
 * Holds one scheduled batch (an id, a packed schFrequency value, an optional alias and a sorted
 * list of script id/alias pairs) and turns its frequency into the next AlarmManager alarm.
 * scheduleBatch cancels any pending alarm for the id and computes the next run with the weekly or
 * monthly routine. It then sets an RTC_WAKEUP alarm that broadcasts to scheduleBroadcastReceiver
 * with the id as action, and records the trigger time under "alarm<id>" in the "alarms"
 * preferences. launchMissingSchedules later reads those records and fires at once any whose time
 * has already passed. Its two static preference methods are synchronized on the class, so their
 * reads and writes do not interleave.
 */
package os.tools.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import os.tools.batch.multiScriptsLauncher;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.manager.Preferences;

public class schedule implements Comparable<schedule>{
	
	/**
	 * Preferences file holding one "alarm<id>" long per pending alarm; updateScheduleAlarmTime
	 * also deletes its XML file by this name.
	 */
	private static String PREFS_NAME = "alarms";
	private long id;
	private long frequency;
	private String alias;
	private List scripts;//list of scriptIdPair objects
	
	/**
	 * Sorts the given list in place by script alias, so the caller's list is reordered too.
	 */
	public schedule (long id, long frequency, String alias,List scripts){
		this.id = id;
		this.frequency = frequency;
		this.alias = alias;
		this.scripts = scripts;
		Collections.sort(this.scripts);
	}
	
	public schedule(){
		// A Vector gives a modifiable list for addScript and deleteScript to change.
		this(0,0,"",new Vector());
	}

	public  List getScripts(){
		return scripts;
	}
	
	/**
	 * Resolves each pair to its configScript through the database, skipping pairs that yield null,
	 * such as ids of zero or less; the order follows the sorted pair list.
	 */
	public ArrayList getScripts(Context ctx){
		ArrayList list = new ArrayList();
		List listOfirs = getScripts();
		Iterator iter = listOfirs.iterator();
		configScript cs;
		
		while (iter.hasNext()){
			cs = ((scriptIdPair)iter.next()).getScript(ctx);
			if (cs != null) list.add(cs);
		}
		
		return list;
	}
	
	public int getStartTime(){
		return schFrequency.getStartTime(frequency);
	}
	
	public int getStopTime(){
		return schFrequency.getStopTime(frequency);
	}
	
	public int getDay(){
		return schFrequency.getDay(frequency);
	}
	
	public schFrequency getFrequencyObj(){
		return new schFrequency(frequency);
	}
	
	public long getFrequencyValue(){
		return frequency;
	}
	
	private  int getRepeat(){
		return schFrequency.getRepeatMinutes(frequency);
	}
	
	public  String getRepeatStr(Context context){
		return schFrequency.getRepeatStr(context, frequency);
	}
	
	public  void  setHourMinuteStart(int iHour, int iMinute){
		frequency = schFrequency.setHourMinuteStart(iHour, iMinute, frequency);
	}

	public  void  setHourMinuteStop(int iHour, int iMinute){
		frequency = schFrequency.setHourMinuteStop(iHour, iMinute, frequency);
	}

	public void setEnabledDayMonth(int idx, boolean enabled){
		frequency = schFrequency.setEnabledDayMonth(frequency, idx, enabled);
	}

	public long getId() {
		return id;
	}

	public  void addScript(scriptIdPair idScript){
		scripts.add(idScript);
		Collections.sort(scripts);
	}
	
	/**
	 * Removes every pair with this id; the index only advances when nothing is removed, since
	 * remove shifts the next item into slot i.
	 */
	public  void deleteScript(long idScript){
		int i= 0;
		scriptIdPair sipObj;
		
		while (i<scripts.size()){
			sipObj =(scriptIdPair) scripts.get(i);
			if (sipObj.id==idScript){
				scripts.remove(i);
			} else
				i++;
		}
	}
	
	/**
	 * Unlike the constructor and addScript, this stores the list as given without sorting it.
	 */
	public  void setScripts(List scripts){
		this.scripts = scripts;
	}
	
	public void setAlias(String alias){
		this.alias = alias;
	}
	
	public  String getAlias(){
		return this.alias;
	}
	
	/**
	 * An empty or null alias falls back to "id: HH:MM" from the start time, e.g. "3: 08:15".
	 */
	public CharSequence getName(){
		return (alias==null || alias.length()==0) ? this.getNameWOAlias() : alias;
	}

	public void setFrequency(schFrequency frequencyObj) {
		this.frequency = frequencyObj.getValue();
	}
	
	public void setActivated(boolean activated){
		frequency = schFrequency.setActivated(frequency, activated);
	}
	
	public boolean isActivated(){
		return schFrequency.isActivated(frequency);
	}
	
	public boolean isMonthly(){
		return schFrequency.isMonthly(frequency);
	}
	
	/**
	 * Builds the alarm PendingIntent with the schedule id as its action and request code 0.
	 * PendingIntents match on action and request code, so the one built here for cancel refers to
	 * the alarm that scheduleBatch set for that id.
	 */
	private static PendingIntent getBasePendingIntent(Context context, long id){
		Intent intent = new Intent (context, scheduleBroadcastReceiver.class);        
		intent.setAction("" + id);

		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	/**
	 * Cancels the alarm and drops the stored trigger time; the schedule's own data is not changed
	 * here.
	 */
	public void deleteBatch(Context context){
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(schedule.getBasePendingIntent(context, this.id));
		schedule.updateScheduleAlarmTime(context, this.id, 0);
	}
	
	/**
	 * Cancelling first keeps at most one alarm per id, even when no new time is set.
	 * bAddMonthsIfRequired is true when the receiver calls this after an alarm fires and false
	 * when all schedules are rescheduled. When it is true, a schedule with nothing left to run is
	 * deactivated and saved instead of being rolled to the next day.
	 */
	public void scheduleBatch(Context context, boolean bAddMonthsIfRequired) {
		PendingIntent pIntent = schedule.getBasePendingIntent(context, this.id);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pIntent);
		
		// Inactive schedules keep no alarm and no stored time.
		if (!isActivated()) {
			schedule.updateScheduleAlarmTime(context, this.id, 0);
			return;
		}
		
		Calendar calendar;
		
		if (isMonthly()){
			calendar = scheduleBatchMonthly(context, bAddMonthsIfRequired);
		} else {
			calendar = scheduleBatchWeekly(context, bAddMonthsIfRequired);
		}
		
		// A null calendar means the weekly or monthly routine deactivated the schedule, so only
		// the stored time is cleared.
		if (calendar != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("E yyyy.MM.dd 'at' H:mm:ss a zzz");
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
			
			schedule.updateScheduleAlarmTime(context, this.id, calendar.getTimeInMillis());
		} else {
			schedule.updateScheduleAlarmTime(context, this.id, 0);
		}
		
	}
	
	/**
	 * Works from today's date at the start minute and, when it is non-zero, the stop minute; a
	 * stop of 0 (00:00) means no end limit. Enable bits 0-6 are weekdays from Monday. With no
	 * weekday enabled, the schedule runs on a single day, either repeating until the day or the
	 * stop time ends or running once. After that it deactivates when bAddMonthsIfRequired is set,
	 * or otherwise moves to the next day's start time.
	 */
	private Calendar scheduleBatchWeekly(Context context, boolean bAddMonthsIfRequired){
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTimeInMillis(System.currentTimeMillis());
		Calendar stopCalendar = null;
		Calendar startCalendar;
		
		if (getStopTime()!=0){
			stopCalendar = Calendar.getInstance();
			stopCalendar.clear();
			stopCalendar.set(currentDate.get(Calendar.YEAR), 
					currentDate.get(Calendar.MONTH), 
					currentDate.get(Calendar.DAY_OF_MONTH), 
					getStopTime()/60,
					getStopTime()%60,0);
		}
		
		startCalendar = Calendar.getInstance();
		startCalendar.clear();
		startCalendar.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), getStartTime()/60,getStartTime()%60,0);
		
		int idEnable;
		// Empty-bodied loop: stops at the first enabled weekday, or at 7 when none is.
		for (idEnable=0;(idEnable< 7) && !schFrequency.getEnabledDayMonth(frequency, idEnable); idEnable++);
		
        if (idEnable>=7){//Ningún día está habilitado.
        	int minutes = getRepeat();
            // Stepping by the repeat from the start time lands on the first slot not before now,
            // e.g. start 08:00, repeat 30 and now 09:10 give 08:30, 09:00, then 09:30.
            if (minutes>0){
            	//Ajustar el calendario al primer periodo de ejecución después de las actual
            	while (startCalendar.before(currentDate))
            		startCalendar.add(Calendar.MINUTE, minutes);
            	
            	//Si después de ajustar están el mismo día de la fecha actual, se habilita el calendario.
            	//Pero ojo!!! puede que ya hayamos pasado la hora de finalizada la ejecución de las comprobaciones. por eso se pone esta 2ª condicion
            	if (startCalendar.get(Calendar.DAY_OF_MONTH) != currentDate.get(Calendar.DAY_OF_MONTH) ||
            		(stopCalendar!=null && startCalendar.after(stopCalendar))
            		)
            	{
            		// Null stays only when the schedule is deactivated. In the other branch a
            		// calendar for tomorrow replaces it, and the lenient Calendar rolls day+1 into
            		// the next month at a month's end.
            		startCalendar = null;
            		if (bAddMonthsIfRequired) {
            			setActivated(false);
            			save(context);
            		} else {
            			//Ponemos el calendario de comienzo al día siguiente.
            			startCalendar = Calendar.getInstance();
            			startCalendar.clear();
            			startCalendar.set(currentDate.get(Calendar.YEAR),currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH) + 1,getStartTime()/60,getStartTime()%60,0);
            		}
            	}
            	
            }else{//Sin repetición
            	
            	// Without repeat and with no weekday enabled, a run that has just fired ends the
            	// schedule; otherwise a start time already passed moves to tomorrow.
            	if (bAddMonthsIfRequired){
        			setActivated(false);
        			save(context);
           			startCalendar = null;
        		}
            	else if (startCalendar.before(currentDate)){
            		startCalendar.add(Calendar.DATE,1);
            		
            	}
            }
        } else {
        	//Buscar primer día habilitado para ejecutar.
        	int currentDay = getIdxOfWeek(currentDate.get(Calendar.DAY_OF_WEEK));
        	int repeatMinutes;
        	if (schFrequency.getEnabledDayMonth(frequency, currentDay)){
        		repeatMinutes = getRepeat();
        		
        		// Today is enabled and repeating: step to the first slot not before now. If that
        		// slot leaves today or passes the stop time, restart from today's start time and
        		// jump to the next enabled day.
        		if (repeatMinutes>0){
        			//PASO 1: Ajustar el calendario al periodo de repetición se ponga después del calendario actual
        			while (startCalendar.before(currentDate))
        				startCalendar.add(Calendar.MINUTE, repeatMinutes);

        			//PASO 2: Comprobar si seguimos en el mismo día y además si estamos antes de la hora de fin de repetición. 
        			if (startCalendar.get(Calendar.DAY_OF_MONTH) != currentDate.get(Calendar.DAY_OF_MONTH)||
        				(stopCalendar!=null && startCalendar.after(stopCalendar))
            		)
        			{
        				//Si no estamos en el mismo día, ó porque hemos salido del intervalo de tiempo de comprobación de alarma
        				//buscar nuevo día, el siguiente día habilitado, PONIENDO LAS HORAS DE COMIENZO PERO
        				//con el día recalculado y teniendo en cuenta tambien que se usa como
        				//origen de días el lunes. Por tanto, de 0 a 6 es lunes, martes, miercoles,...,domingo 

        				//PASO 3: Ajustamos el calendario al siguiente día habilitado
        				startCalendar = Calendar.getInstance();
        				startCalendar.clear();
        				startCalendar.set(currentDate.get(Calendar.YEAR), 
        						currentDate.get(Calendar.MONTH), 
        						currentDate.get(Calendar.DAY_OF_MONTH), getStartTime()/60,getStartTime()%60,0);

        				int jump;//Sumaremos como mucho 7 días al calendario
        				// jump runs 1-7 and (jump+currentDay)%7 wraps past Sunday; today is
        				// enabled in this branch and jump 7 is today again, so the search always
        				// stops within a week.
        				for (jump=1; jump<8; jump++){
        					if (schFrequency.getEnabledDayMonth(frequency, (jump + currentDay)%7))
        						break;
        				}
        				
        				startCalendar.add(Calendar.DATE, jump);
        			}
        		} else {
        			// Without repeat, a start time already passed today moves to the next enabled
        			// day, while a future one keeps today.
        			if (startCalendar.before(currentDate)){
        				int jump;//Sumaremos como mucho 7 días al calendario
        				for (jump=1; jump<8; jump++){
        					if (schFrequency.getEnabledDayMonth(frequency, (jump + currentDay)%7))
        						break;
        				}

        				startCalendar.add(Calendar.DATE, jump);
        			}
        		}

        	} else {//currentDay no habilitado. Hay que buscar una fecha superior a la actual.
        		int jump;//Sumaremos como mucho 7 días al calendario
        		// jump starts at 0, but today is not enabled, so the first match is 1-6 days
        		// ahead; e.g. today Wednesday (2) with only Monday (0) enabled matches at jump 5.
        		for (jump=0; jump<7; jump++){
        			if (schFrequency.getEnabledDayMonth(frequency, (jump + currentDay)%7))
        				break;
        		}

        		startCalendar.add(Calendar.DATE, jump);
        	}
        }
        
        return startCalendar;
	}
	
	/**
	 * Targets the stored day of month at the start time in the current month; enable bits 0-11 are
	 * January to December. With no month enabled, a call with bAddMonthsIfRequired deactivates the
	 * schedule; otherwise the date runs this month or, if already passed, next month.
	 */
	private Calendar scheduleBatchMonthly(Context context, boolean bAddMonthsIfRequired){
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTimeInMillis(System.currentTimeMillis());
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.clear();
		startCalendar.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), getDay(), getStartTime()/60, getStartTime()%60,0);
		int monthIdx;
		
		for (monthIdx=0; monthIdx< 12 && !schFrequency.getEnabledDayMonth(frequency, monthIdx); monthIdx++);
		
		if (monthIdx>=12 && bAddMonthsIfRequired) {
			setActivated(false);
			save(context);
			startCalendar = null;
		} else  {
			int iAdd=0;

			if (monthIdx<12){

				// monthIdx is reused: from here it holds the current month's index, not the first
				// enabled one.
				monthIdx = getIdxOfMonth(currentDate.get(Calendar.MONTH));
				// Example: day 15 at 10:00, now 20 March, only January and June enabled. March 15
				// has passed, so iAdd starts at 1 and indexes 3, 4 and 5 are tried, stopping at
				// June with iAdd 3, so the alarm is 15 June at 10:00.
				if (startCalendar.before(currentDate)){
					iAdd = 1;
				}

				// iAdd starts at 1 when this month's date has passed, so the current month is
				// skipped. At least one month is enabled, so the search always stops by 12.
				for (; (iAdd<=12); iAdd++){ //Buscar el siguiente mes habilitado
					if (schFrequency.getEnabledDayMonth(frequency, (monthIdx + iAdd)%12))
						break;
				}
				if (iAdd>12)
					throw new RuntimeException("Out of bounds");
			}
			else if (startCalendar.before(currentDate)){
				iAdd = 1;
			}
			// Adding months keeps the day of month, which Calendar clamps to the target month's
			// length when it would not exist.
			startCalendar.add(Calendar.MONTH, iAdd);
		}
		return startCalendar;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	/**
	 * Persists the whole schedule, including an activation change made while computing the next
	 * alarm.
	 */
	public void save(Context ctx){
		schedulerDB.putSchedule(ctx, this);
	}
	
	/**
	 * Maps a Calendar month constant to the 0-11 month enable index; any other value gives -1.
	 */
	private int getIdxOfMonth(int idxOfMonth){
		int index = -1;
		switch (idxOfMonth){
			case Calendar.JANUARY: 
				index=0;
				break;
			case Calendar.FEBRUARY:
				index=1;
				break;
			case Calendar.MARCH:
				index=2;
				break;
			case Calendar.APRIL:
				index=3;
				break;
			case Calendar.MAY:
				index=4;
				break;
			case Calendar.JUNE:
				index=5;
				break;
			case Calendar.JULY:
				index=6;
				break;
			case Calendar.AUGUST:
				index=7;
				break;
			case Calendar.SEPTEMBER:
				index=8;
				break;
			case Calendar.OCTOBER:
				index=9;
				break;
			case Calendar.NOVEMBER:
				index=10;
				break;
			case Calendar.DECEMBER:
				index=11;
				break;
		}
		return index;
	}
	
	/**
	 * Maps Calendar's day constants, where Sunday is 1, to a Monday-first index 0-6; any other
	 * value gives -1.
	 */
	private int getIdxOfWeek(int idxOfDay){
		int index = -1;
		switch (idxOfDay){
		case Calendar.MONDAY://2
			index=0;
			break;
		case Calendar.TUESDAY://3
			index=1;
			break;
		case Calendar.WEDNESDAY://4
			index=2;
			break;
		case Calendar.THURSDAY://5
			index=3;
			break;
		case Calendar.FRIDAY://6
			index=4;
			break;
		case Calendar.SATURDAY: //7
			index=5;
			break;
		case Calendar.SUNDAY: //1
			index=6;
			break;
		}
		return index;
	}	
	
	/**
	 * Queues a run for this schedule's id through multiScriptsLauncher, passing
	 * SM_LAUNCHER=SCHEDULER as an extra string.
	 */
	public void queueJobToExecute(Context ctx) {	
		multiScriptsLauncher.addEvent(ctx, true, new String[]{"SM_LAUNCHER=SCHEDULER"}, this.id, false);
	}
	
	/**
	 * Does nothing unless the missing-schedules preference is on. An "alarm<id>" entry whose time
	 * is at or before now means no scheduleBatch or deleteBatch for that id has run since that
	 * time. For each such entry, an alarm is set to fire now and the entry is removed.
	 */
	public static synchronized void launchMissingSchedules(Context context) {
		if (Preferences.checkMissingSchedules() == false)
			return;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		Map<String,?> allKeys = settings.getAll();
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long currentTime = System.currentTimeMillis();
		
		for (String k: allKeys.keySet()){
		    if (!k.startsWith("alarm")) continue;
		    
		    long val = settings.getLong(k, Long.MAX_VALUE);
		    
		    // Long.MAX_VALUE is the default for a missing value and is skipped here along with
		    // times still in the future.
		    if (val >= Long.MAX_VALUE || val >  currentTime) continue;
		    
		    long scheduleId;
		    try{
				// A key with a non-numeric suffix is skipped rather than ending the whole scan.
				scheduleId = Long.parseLong(k.substring("alarm".length()));
		    } catch(Exception e){
		    	continue;
		    }
		    
			// Request code 1 keeps this one-off run apart from the regular alarm (request code 0),
			// which scheduleTasks cancels and sets again right after at boot.
			am.set(AlarmManager.RTC_WAKEUP, currentTime, 
					PendingIntent.getBroadcast(context, 1, new Intent(context, scheduleBroadcastReceiver.class).setAction("" + scheduleId), 0));
			// Clearing the entry keeps the same missed time from launching again on a later scan.
			schedule.updateScheduleAlarmTime(context, scheduleId, 0);
		}
	}
	
	/**
	 * When the preference is off, deletes the whole preferences file instead of writing, so no old
	 * entries remain for a later scan. Otherwise a positive triggerTime is stored, 0 removes the
	 * entry, and commit writes the change synchronously.
	 */
	private static synchronized void updateScheduleAlarmTime(Context context, long scheduleId, long triggerTime) {
		if (Preferences.checkMissingSchedules() == false) {
			File f = new File(
					context.getApplicationContext().getApplicationInfo().dataDir +
					"/shared_prefs/" + PREFS_NAME + ".xml");
			if (f.exists())
				f.delete();
			
			return;
		}
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		if (triggerTime > 0) {
			editor.putLong("alarm"+scheduleId, triggerTime);
		} else {
			editor.remove("alarm"+scheduleId);
		}
		
		editor.commit();
	}
	
	private String getNameWOAlias(){
		return id + ": " + schFrequency.getStrTime(schFrequency.getStartTime(frequency));
	}
	
	/**
	 * Aliased schedules sort before unaliased ones, with aliases in String order; unaliased ones
	 * compare their "id: HH:MM" text as strings, so "10: 08:00" sorts before "9: 07:00".
	 */
	@Override
	public int compareTo(schedule another) {
		if (this.alias!=null && this.alias.length()>0 && (another.alias!=null && another.alias.length()>0) )
			return this.alias.compareTo(another.alias);
		else if (this.alias!=null && this.alias.length()>0)
			return -1;
		else if (another.alias!=null && another.alias.length()>0)
			return 1;
		else
			return this.getNameWOAlias().compareTo(another.getNameWOAlias());
	}

	/**
	 * Pairs a script database id with its alias; lists of these sort by alias, and an id of zero
	 * or less resolves to no script.
	 */
	public static class scriptIdPair implements Comparable<scriptIdPair>{
		long id;
		String alias;
		
		public scriptIdPair(long id, String alias){
			this.id = id;
			this.alias = alias;
		}
		
		public configScript getScript(Context ctx){
			return 	(id<=0?null:configScriptDB.getRecord(ctx, id));

		}
		
		@Override
		public int compareTo(scriptIdPair another) {
			return  this.alias.compareTo(another.alias);
		}
	}
}
