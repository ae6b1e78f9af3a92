/*
 * Packs a schedule's timing into one long and reads it back. The start minute of the day is in
 * bits 0-10, and the repeat minutes (or day of month minus one) are in bits 11-21. The activated
 * flag is bit 31 and the monthly flag is bit 32. Twelve weekday or month enable bits start at bit
 * 33, and the stop minute of the day is in bits 45-55. Most fields can be edited either on a
 * schFrequency object, read back with getValue, or directly on a stored long through the static
 * forms. getRepeatStr turns the long into a localized summary line.
 */
package os.tools.scheduler;

import android.content.Context;

import os.tools.scriptmanager.R;

public class schFrequency {
	//start time in minutes from midnight is saved in bits 0 to 10 (11 bits, max 2047 min.)
	
	//repeat in minutes (day of month - 1 when monthly) is saved in bits 11 to 21
	private static int DAYREPEATMINUTES_SHIFT = 11;
	//stop time in minutes from midnight is saved in bits 45 to 55
	private static int DAYSTOPMINUTES_SHIFT = DAYREPEATMINUTES_SHIFT + 34;
	//bit mask representing the enabled days of week or months is saved in bits 33 to 44
	private static int DAY_MONTH_FIRST_SHIFT = 33; 
	/**
	 * Eleven-bit mask shared by all three minute fields; a day has at most 1439 minutes, so each
	 * value fits.
	 */
	private static long HOUR_MASK = 2047; //2^11-1 TO MASK 11 bits
	
	private static long FREQ_FLAG = 0x0100000000L; // Frequency is per month? bit 32 
	private static long ACTIVATED_FLAG = 0x080000000L; //Frequency is activated? bit 31
	
	/**
	 * Masks already shifted into place, used to clear and extract the repeat and stop fields.
	 */
	private static long DAYREPEATMINUTES_MASK = HOUR_MASK << DAYREPEATMINUTES_SHIFT;
	private static long DAYSTOPMINUTES_MASK = HOUR_MASK << DAYSTOPMINUTES_SHIFT;
	/**
	 * The packed value; zero from the no-argument constructor means start 00:00, no repeat, no
	 * stop, no days enabled, weekly and not activated.
	 */
	private long frequency;
	
	public schFrequency(){
		
	}
	
	public schFrequency(long value){
		frequency = value;
	}
	
	/**
	 * Clearing the bit first lets false turn monthly mode off, and a repeated call leaves the
	 * value unchanged.
	 */
	public void setFreq(boolean perMonth){
			frequency &= ~(FREQ_FLAG);
			if (perMonth) frequency |= FREQ_FLAG;
	}
	
	public void setHourMinuteStart(int iHour, int iMinute){
		frequency = setHourMinuteStart(iHour, iMinute, frequency);
	}
	
	public void setHourMinuteStop(int iHour, int iMinute){
		frequency = setHourMinuteStop(iHour, iMinute, frequency);
	}
	
	
	//STATIC METHODS
	
	public static long setHourMinuteStart(int iHour, int iMinute, long frequency){
		return setHourMinuteStartStop(iHour, iMinute, frequency, 0);
	}
	
	public static long setHourMinuteStop(int iHour, int iMinute, long frequency){
		return setHourMinuteStartStop(iHour, iMinute, frequency, DAYSTOPMINUTES_SHIFT);
	}
	
	/**
	 * Clamps the hour to 0-23 and the minute to 0-59, then replaces the 11 bits at SHIFT with
	 * hour*60+minute and leaves every other bit untouched. For example, 7:30 with SHIFT 45 stores
	 * 450 in bits 45-55, and an input of 25:70 is stored as 23:59.
	 */
	private static long setHourMinuteStartStop(int iHour, int iMinute, long frequency, long SHIFT){
		iHour = iHour >23? 23:iHour;
		iHour = iHour < 0 ? 0:iHour;
		
		iMinute = iMinute>59? 59: iMinute;
		iMinute = iMinute<0? 0: iMinute;
		long MASK = HOUR_MASK << SHIFT;
		
		long minutes = iHour*60 + iMinute;
		
		frequency =  (~MASK) & frequency; //position bits to 0
		frequency = ( minutes << SHIFT ) & MASK | frequency; //set the 11 bits starting at SHIFT
		
		return frequency;
	}
	
	/**
	 * Clamps to 0..1439 before storing; the field is shared with the monthly day, so writing a
	 * repeat also changes what getDay returns.
	 */
	public  void setRepeatMinutes(int iMinutes){
		if (iMinutes < 0) iMinutes = 0;
		iMinutes = iMinutes < 24*60?iMinutes:24*60-1;
		frequency &= ~DAYREPEATMINUTES_MASK; 
		frequency |= ((long)iMinutes) << DAYREPEATMINUTES_SHIFT;
	}
	
	/**
	 * Stores a 1-based day of month as the day minus one, capped at 27 so the day read back is at
	 * most 28. setDay(31) stores 27 and getDay returns 28, while setDay(0) becomes 0 through
	 * setRepeatMinutes' floor and reads back as day 1.
	 */
	public void setDay(int iDay){
		iDay--;
		iDay = iDay < 27? iDay : 27;
		setRepeatMinutes(iDay);
	}
	
	/**
	 * Values below 10 take strPad in front, so 7 becomes "07" with "0" or " 7" with a space.
	 */
	private static String pad(int c, String strPad) {
	  if (c >= 10)
	    return String.valueOf(c);
	  else
	    return strPad + String.valueOf(c);
	}
	
	/**
	 * Splits a minute count into hours and minutes, e.g. 570 gives "09:30"; hours are not wrapped,
	 * so 1500 gives "25:00".
	 */
	public static String getStrTime(int encodedMinutes){
		return getStrTime(encodedMinutes/60, encodedMinutes%60);
	}
	
	public static String getStrTime(int hour, int minute){
		return pad(hour, "0")+":"+pad(minute,"0");
	}
	
	
	/**
	 * Clears bit 31 and sets it again only when activated is true; all other fields are preserved.
	 */
	public static long setActivated(long frequency, boolean activated ) {
		frequency = ~ACTIVATED_FLAG & frequency ;
		if (activated)
			frequency = ACTIVATED_FLAG | frequency;
		
		return frequency;
	}
	public void setActivated(boolean activated ) {
		frequency = setActivated(frequency, activated);
	}
	
	public static boolean isActivated(long freq){
		return (ACTIVATED_FLAG & freq)!=0;	
	}
	
	public boolean isActivated(){
		return isActivated(frequency);	
	}
	
	public static boolean isMonthly(long freq){
		return (FREQ_FLAG & freq)!=0;
	}
	
	public boolean isMonthly(){
		return isMonthly(frequency);
	}

	public static String getStrDay(int day) {
		return ""+pad(day," ");
	}

	/**
	 * The start field sits at bit 0, so masking alone yields the minutes with no shift.
	 */
	public static int getStartTime(long freq) {
		 return (int) (HOUR_MASK & freq);
	}
	
	public int getStartTimeHour() {
		return (getStartTime(frequency))/60;
	}
	
	public int getStartTimeMinute() {
		return (getStartTime(frequency))%60;
	}

	public static int getStopTime(long freq) {
		return (int) ((DAYSTOPMINUTES_MASK & freq) >> DAYSTOPMINUTES_SHIFT);
	}
	
	public int getStopTimeHour() {
		return (getStopTime(frequency))/60;
	}
	
	public int getStopTimeMinute() {
		return (getStopTime(frequency))%60;
	}
	
	public long getValue(){
		return frequency;
	}

	public static int getRepeatMinutes(long freq) {
		return (int) ((freq & DAYREPEATMINUTES_MASK) >> DAYREPEATMINUTES_SHIFT);
	}
	
	/**
	 * Inverse of setDay: adds one to the repeat field, so the result only means a day of month for
	 * monthly values.
	 */
	public static int getDay(long freq){
		return 1 + getRepeatMinutes(freq);
	}
	
	public int getRepeatMinutes() {
		return getRepeatMinutes(frequency);
	}
	
	public int getDay(){
		return getDay(frequency);
	}

	public void setEnabledDayMonth(int idx, boolean enabled){
		this.frequency = setEnabledDayMonth(this.frequency, idx, enabled);
	}
	
	/**
	 * idx 0-6 are Monday to Sunday for weekly values and 0-11 are January to December for monthly
	 * ones; anything outside 0-11 throws. The flag is set or cleared at bit 33+idx, e.g. idx 4
	 * touches bit 37.
	 */
	public static  long setEnabledDayMonth(long frequency, int idx, boolean enabled){
		if (idx> 11 || idx<0) throw new RuntimeException("Index out of bounds");
		//Enabled flag for Monday is in bit 33+0, for Tuesday in bit 33+1, etc...
		long DAY_MASK = 1L<<(DAY_MONTH_FIRST_SHIFT+idx);

		if (enabled)
			frequency = DAY_MASK | frequency;
		else
			frequency = (~DAY_MASK) & frequency;

		return frequency;
	}
	
	public boolean getEnabledDayMonth(int idx){
		return getEnabledDayMonth(this.frequency, idx);
	}
	
	public static boolean getEnabledDayMonth(long frequency, int idx){
		if (idx> 11 || idx<0) throw new RuntimeException("Index out of bounds");
		//Enabled flag for Monday is in bit 33+0, for Tuesday in bit 33+1, etc...
		long DAY_MASK = 1L<<(DAY_MONTH_FIRST_SHIFT+idx);

		return (frequency & DAY_MASK)!=0;
	}
	
	/**
	 * Builds a localized summary in three parts. First come the enabled day or month names (first
	 * three letters) joined by commas, or the every-day or every-month text when all are enabled.
	 * Then comes the run time, then the monthly day or the repeat interval. Example: weekly,
	 * Monday and Wednesday enabled, start 480, stop 1020 and repeat 30 give the two names, a
	 * from-until text with 08:00 and 17:00, and a repeat-every text with 00:30.
	 */
	public static String getRepeatStr(Context context, long freq){
		String msg = "";
		boolean bMonthly = (FREQ_FLAG & freq)!=0;
		String value [];
		
		if ( bMonthly ) {
			//local month names
            value = new String[]{context.getString(R.string.january).substring(0,3),
                    context.getString(R.string.february).substring(0,3), 
                    context.getString(R.string.march).substring(0,3),
                    context.getString(R.string.april).substring(0,3),
                    context.getString(R.string.may).substring(0,3),
                    context.getString(R.string.june).substring(0,3),
                    context.getString(R.string.july).substring(0,3),
                    context.getString(R.string.august).substring(0,3),
                    context.getString(R.string.september).substring(0,3),
                    context.getString(R.string.october).substring(0,3),
                    context.getString(R.string.november).substring(0,3),
                    context.getString(R.string.december).substring(0,3),
                    };
		}
		else {
			//local day names
			value = new String[]{context.getString(R.string.monday).substring(0,3),
                    context.getString(R.string.tuesday).substring(0,3),
                    context.getString(R.string.wednesday).substring(0,3),
                    context.getString(R.string.thursday).substring(0,3),
                    context.getString(R.string.friday).substring(0,3),
                    context.getString(R.string.saturday).substring(0,3),
                    context.getString(R.string.sunday).substring(0,3),};

		}
		boolean bAll = true;
		
		StringBuilder days = new StringBuilder();
		// Only as many enable bits as there are names are read: 7 for weekly, 12 for monthly; 1L
		// keeps the shift to bit i+33 in long arithmetic.
		for (int i=0; i<value.length; i++){
			if ( (freq & (1L << i+DAY_MONTH_FIRST_SHIFT)) !=0  )
				days.append(value[i]).append(", ");
			else 
				bAll = false;
		}
		
		// bAll needs every read bit set; with none set, days stays empty and msg gets no day text,
		// otherwise the trailing ", " is cut off.
		if (bAll)
			msg = bMonthly?context.getString(R.string.everymonth)+". ": context.getString(R.string.everyday)+". ";
		else if (days.length()>0)
			msg = days.substring(0, days.length()-2).toString() + ". ";
		
		
		// A non-zero repeat field means a from/until range. For monthly schedules this field holds
		// day-1, so monthly schedules always show the single run time.
		if (!bMonthly && schFrequency.getRepeatMinutes(freq)!=0)
			msg += context.getString(R.string.fromuntiltimeTime, schFrequency.getStrTime(schFrequency.getStartTime(freq)),schFrequency.getStrTime(schFrequency.getStopTime(freq)));
		else 
			msg += context.getString(R.string.atTime, schFrequency.getStrTime(schFrequency.getStartTime(freq)));
		
		// Monthly values append the stored day padded with a space; weekly ones with a non-zero
		// repeat append the interval as HH:MM, e.g. 90 minutes reads "01:30".
		if (bMonthly)
			msg += " "+context.getString(R.string.onDay, schFrequency.getStrDay(schFrequency.getDay(freq)));
		else if (schFrequency.getRepeatMinutes(freq)!=0)
			msg +=". "+ context.getString(R.string.repeatEvery,schFrequency.getStrTime(schFrequency.getRepeatMinutes(freq)));
		
		msg += ".";
		return msg;
	}
}
