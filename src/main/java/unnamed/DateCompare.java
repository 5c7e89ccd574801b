/*
 * Compares two dates by calendar day only, using the default time zone and ignoring time of day,
 * and logs each date's year, month and day under a debug tag.
 */
package unnamed;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public final class DateCompare {

	/** 按年月日比较两个日期：旧日期较早返回1，同一天返回0，较晚返回-1 */
	public static int compareDates(Date oldDate, Date newDate) {
		Calendar oldCal = Calendar.getInstance();
		oldCal.setTime(oldDate);
		int oldYear = oldCal.get(Calendar.YEAR);
		int oldMonth = oldCal.get(Calendar.MONTH) + 1;
		int oldDay = oldCal.get(Calendar.DAY_OF_MONTH);

		Log.d("--------", "oldYear:" + oldYear + "oldMonth:" + oldMonth
				+ "oldDay:" + oldDay);

		Calendar newCal = Calendar.getInstance();
		newCal.setTime(newDate);
		int newYear = newCal.get(Calendar.YEAR);
		int newMonth = newCal.get(Calendar.MONTH) + 1;
		int newDay = newCal.get(Calendar.DAY_OF_MONTH);
		Log.d("--------", "newYear:" + newYear + "newMonth:" + newMonth
				+ "newDay:" + newDay);
		// Year decides first, then month, then day; any case that falls through means oldDate is
		// later, so old day 5 against new day 4 in the same month and year gives -1.
		if (oldYear < newYear)
			return 1;
		if (oldYear == newYear) {
			if (oldMonth < newMonth)
				return 1;
			if (oldMonth == newMonth) {
				if (oldDay < newDay)
					return 1;
				if (oldDay == newDay)
					return 0;
			}
		}

		return -1;
	}

}
