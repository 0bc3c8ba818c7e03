/*
 * Static helpers: format a date as day plus short month in the default locale and time zone, and
 * check an email against Android's built-in pattern.
 */
package com.lordato.appname.avon;

import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

	public static String getFormattedDate(Date date) {
		// A null date returns "N/A".
		String formattedTime = "N/A";
		if(date != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd MMM", Locale.getDefault());
			df.setTimeZone(TimeZone.getDefault());
			formattedTime = df.format(date);
		}
		
		return formattedTime;
	}
	
	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
