package com.draroren.corelibrary.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {

	public static final String FORMAT_LONG = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String YEAR_MONTH_DAY = "yyyy-MM-dd";

	// The format MM/dd/yyyy is usually used in US date formats
	public static final String MONTH_DAY_YEAR = "MM/dd/yyyy";
	
	// The format dd/MM/yyyy is usually used in UK and Europe date formats
	public static final String DAY_MONTH_YEAR = "dd/MM/yyyy";

	private static final String TAG = "DateUtil";

	/**
	 * Set once when the class is initialized. getAge(Date) measures against this moment.
	 */
	private static final Calendar TODAY = Calendar.getInstance(Locale.US);
	static {
		TODAY.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Convert a String in a Date according to a given pattern.
	 * 
	 * @param stringDate Date to convert as a String
	 * @param pattern Pattern to use in conversion
	 * 
	 * @return Date in type Date
	 */
	public static Date convertStringToDate(String stringDate, String pattern) {
		// Returns null for null, empty or unparseable input. A parse failure is logged, not
		// thrown.
		Date candidateDate = null;

		if ((stringDate != null) && !stringDate.equals("")) {
			try {
				// A new formatter is made per call because SimpleDateFormat is not thread-safe.
				// Locale.US keeps parsing independent of the device locale. The device default
				// time zone applies.
				DateFormat formatter = new SimpleDateFormat(pattern,
						Locale.US);
				candidateDate = formatter.parse(stringDate);
			} catch (ParseException pe) {
				Log.e(TAG, "Error parsing date.", pe);
			}
		}

		return candidateDate;
	}

	/**
	 * Convert a String in a Date according to a {@link #FORMAT_LONG} pattern.
	 * 
	 * @param stringDate Date to convert as a String
	 * 
	 * @return Date in type Date
	 * 
	 * @see #convertStringToDate(String, String)
	 */
	public static Date convertStringToDate(String stringDate) {
		return convertStringToDate(stringDate, FORMAT_LONG);
	}

	/**
	 * Convert a Date in a String according to a given pattern.
	 * 
	 * @param date Date to convert as a Date
	 * @param pattern Pattern to use in conversion
	 * 
	 * @return Date in type String
	 */
	public static String convertDateToString(Date date, String pattern) {
		// A null date gives null.
		String stringDate = null;
		if ((date != null) && !date.equals("")) {
			DateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
			stringDate = formatter.format(date);
		}

		return stringDate;
	}

	/**
	 * Convert a Date in a String according to a {@link #FORMAT_LONG} pattern.
	 * 
	 * @param date Date to convert as a Date
	 * 
	 * @return Date in type String
	 * 
	 * @see #convertDateToString(Date, String)
	 */
	public static String convertDateToString(Date date) {
		return convertDateToString(date, FORMAT_LONG);
	}

	/**
	 * Get the age from the date received.
	 * 
	 * @param date date to get the age
	 * 
	 * @return the age from the date
	 */
	public static int getAge(Date date) {
		// date must not be null.
		Calendar calendar = Calendar.getInstance(Locale.US);
		calendar.setTime(date);

		// The year difference, minus one if the birthday has not yet come this year. For example,
		// with the same month and a birth day of 20 against today's day of 19, a difference of 24
		// years becomes 23.
		int age = TODAY.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
		if ((calendar.get(Calendar.MONTH) > TODAY.get(Calendar.MONTH))
				|| ((calendar.get(Calendar.MONTH) == TODAY
						.get(Calendar.MONTH)) && (calendar
						.get(Calendar.DAY_OF_MONTH) > TODAY
						.get(Calendar.DAY_OF_MONTH)))) {
			age--;
		}

		return age;
	}

	/**
	 * Get the age from the date received extra.
	 * 
	 * @param birthDate date to get the age
	 * @param actualDate date to get the age
	 * 
	 * @return the age from the date received extra
	 */
	public static int getAge(Date birthDate, Date actualDate) {
		Calendar birth = Calendar.getInstance(Locale.US);
		birth.setTime(birthDate);

		Calendar actual = Calendar.getInstance(Locale.US);
		actual.setTime(actualDate);

		// Same rule as getAge(Date), but measured against actualDate. Neither argument may be
		// null.
		int age = actual.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if ((birth.get(Calendar.MONTH) > actual.get(Calendar.MONTH))
				|| ((birth.get(Calendar.MONTH) == actual.get(Calendar.MONTH)) && (birth
						.get(Calendar.DAY_OF_MONTH) > actual
						.get(Calendar.DAY_OF_MONTH)))) {
			age--;
		}

		return age;
	}

	/**
	 * Get difference between day to init and finish date.
	 *
	 * @param iniDate initial date
	 * @param finDate finish date
	 * 
	 * @return difference between day to init and finish date.
	 */
	public static int differenceBetweenDay(Date iniDate, Date finDate)
			throws ParseException {
		long dt1 = 0;
		long dt2 = 0;
		// Stays 1 when either date is null.
		int difInDays = 1;

		if ((iniDate != null) && (finDate != null)) {
			GregorianCalendar gcal1 = new GregorianCalendar();
			GregorianCalendar gcal2 = new GregorianCalendar();
			gcal1.setTime(iniDate);
			gcal2.setTime(finDate);
			// Dividing by 86,400,000 ms and casting to int truncates toward zero: 36 hours gives
			// 1, and minus 36 hours gives -1.
			dt1 = gcal1.getTimeInMillis();
			dt2 = gcal2.getTimeInMillis();
			// Milliseconds in one day
			difInDays = (int) ((dt2 - dt1) / (1000 * 60 * 60 * 24));
		}

		return difInDays;
	}

	/**
	 * Return a diference between two dates in number of days.
	 * 
	 * @param iniDate initial date
	 * @param finDate finish date
	 * 
	 * @return difference between day to init and finish date.
	 */
	public static int getDaysDiference(Date iniDate, Date finDate) {
		// Also 1 when either date is null, as differenceBetweenDay returns.
		int difDays = 1;

		try {
			difDays = differenceBetweenDay(iniDate, finDate);
		} catch (ParseException pe) {
			Log.e(TAG, "DBG - Error comparing date.", pe);
		}

		return difDays;
	}
}
