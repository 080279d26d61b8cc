/*
 * Converts "dd-MM-yyyy H:mm" text from Europe/London time to the device's zone and formats dates
 * for display as relative day names, weekday dates, or short ages such as "5m". The zone and
 * locale are read once at construction, so an existing instance does not see a later change of
 * device zone. dateLocal and its hour and date variants build on toLocal.
 */
package com.zennoria.soccer.util;

import android.content.Context;
import android.content.res.Resources;

import com.zennoria.soccer.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class SoccerDateUtil {

	private Locale locale;
	private TimeZone tzGMT;
	private TimeZone timeZone;
	private Resources resources;

	public SoccerDateUtil(Context context) {
		locale = Locale.getDefault();
		tzGMT = TimeZone.getTimeZone("Europe/London");
		timeZone = TimeZone.getDefault();

		resources = context.getResources();
	}

	public SoccerDateUtil(Resources resources) {
		locale = Locale.getDefault();
		tzGMT = TimeZone.getTimeZone("Europe/London");
		timeZone = TimeZone.getDefault();

		this.resources = resources;
	}

	/**
	 * Uses only the part before the first space. When parsing fails, that cut value is returned.
	 */
	public String dateLong(String value) {
		int i = value.indexOf(' ');
		if (i >= 0) {
			value = value.substring(0, i);
		}
		String dateS = value;
		try {
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", locale);
			Calendar cal = Calendar.getInstance();
			String today = df.format(cal.getTime());
			// Shows "Today" rather than date if value is todays date, or "Yesterday" or "Tomorrow"
			if (value.equals(today)) {
				dateS = resources.getString(R.string.today);
			} else {
				// Steps back one day for yesterday, then forward two days for tomorrow.
				cal.add(Calendar.DATE, -1);
				String dateDay = df.format(cal.getTime());
				if (value.equals(dateDay)) {
					dateS = resources.getString(R.string.yesterday);
				} else {
					cal.add(Calendar.DATE, 2);
					dateDay = df.format(cal.getTime());
					if (value.equals(dateDay)) {
						dateS = resources.getString(R.string.tomorrow);
					} else {
						// Otherwise, shows the weekday and date.
						SimpleDateFormat odf = new SimpleDateFormat("EEEE, dd.MM", locale);
						dateS = odf.format(df.parse(value));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dateS;
	}

	public String toLocal(String dateGMT) throws ParseException {
		// London follows summer time, so the offset applied varies. For example, with a device
		// zone one hour ahead of London, "…18:30" becomes "…19:30". The hour is not zero-padded.
		SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
		inputFormat.setTimeZone(tzGMT);

		SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
		outputFormat.setTimeZone(timeZone);

		Date date = inputFormat.parse(dateGMT);
		return outputFormat.format(date);
	}

	public String utcMillisToLocal(long millis) {
		GregorianCalendar gc = new GregorianCalendar(timeZone);
		gc.setTimeInMillis(millis);
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
		return outputFormat.format(gc.getTime());
	}

	/**
	 * fecha is seconds since the epoch. For example, 45 s ago gives "45s", 125 gives "2m", 7200
	 * gives "2h", and a day or more gives the dd-MM-yyyy date. Future times give a negative
	 * seconds value.
	 */
	public String getTextoDiferencia(long fecha) {
		long fechaActual = System.currentTimeMillis() / 1000;

		String texto = "";

		try {
				long dif = fechaActual - fecha;
				if (dif < 60) {
					texto = dif + "s";
				} else if (dif < 3600) {
					texto = (dif / 60) + "m";
				} else if (dif < 24 * 3600) {
					texto = (dif / 3600) + "h";
				} else {
					texto = utcMillisToLocal(fecha * 1000).substring(0, 10);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			return texto;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	public String dateLocal(String date, String hour) {
		String inputS;
		if (date.trim().equals("")) // only a time is given
		{ // so a dummy date is prefixed
			// For a bare time, the offset applied is the one on this fixed date, not today's.
			inputS = "01-01-2013 " + hour.trim();
		} else {
			inputS = date.trim() + " " + hour.trim();
		}

		String value = inputS;

		try {
			value = toLocal(value);
		} catch (ParseException ex) {
		}

		// This removes the date if date has no value.
		if (date.trim().equals("")) {
			// Drops the 11-character "dd-MM-yyyy " prefix. This also works when parsing failed and
			// the input was kept.
			value = value.substring(11);
		}

		return value;
	}

	public String dateLocalHour(String date, String hour) {
		String value = dateLocal(date, hour);
		try {
			// Without a space, indexOf gives -1, substring throws, and the whole value is
			// returned.
			value = value.substring(value.indexOf(' ')).trim();
		} catch (Exception ex) {
		}
		return value;
	}
	public String dateLocalDate(String date, String hour) {
		String value = dateLocal(date, hour);
		try {
			// Values shorter than 10 characters make substring throw and are returned whole.
			value = value.substring(0, 10);
		} catch (Exception ex) {
		}
		return value;
	}


	// Returns a string representing the current date plus dayOffset number of days.
	// e.g. today is 11-11-2013, dayOffset is -1, returns "10-11-2013".
	public static String dateString(int dayOffset) {
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, dayOffset);
		return dateFormat.format(cal.getTime());
	}

}
