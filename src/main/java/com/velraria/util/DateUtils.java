/*
 * Converts between the current time, Unix time in whole seconds held as an int, and text, mostly
 * in a year-month-day pattern with Chinese unit characters and three spaces before the time. A new
 * SimpleDateFormat is built on every call; since that class keeps internal state, per-call
 * instances keep the methods usable from several threads at once. Formatting and parsing use the
 * device's default time zone and locale.
 */
package com.velraria.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

  public static String formatNow() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
    return dateFormat.format(new Date(System.currentTimeMillis()));
  }

  public static int currentUnixTime() {
    // Milliseconds are divided down to seconds before the cast; the cast wraps negative once the
    // seconds pass Integer.MAX_VALUE.
    return (int) (System.currentTimeMillis() / 1000L);
  }

  public static int parseToUnixTime(String s) {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
    long result = 0L;
    try {
      result = dateFormat.parse(s).getTime();
    } catch (ParseException e) {
      // The unparseable input becomes the exception message, and the ParseException is kept as its
      // cause.
      throw new IllegalArgumentException(s, e);
    }

    // Integer division drops any milliseconds, so the result is in whole seconds.
    return (int) (result / 1000L);
  }

  public static String formatUnixTime(int unixTime) {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
    // The long multiplier prevents int overflow: 1,700,000,000 seconds times 1000 is far past
    // Integer.MAX_VALUE.
    return dateFormat.format(new Date(1000L * unixTime));
  }

  public static String formatUnixTimeString(String unixTime) {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
    // Integer.valueOf throws NumberFormatException when the string is not a plain decimal int.
    return dateFormat.format(new Date(1000L * Integer.valueOf(unixTime)));
  }
  
  public static String formatUnixTimeDefault(String unixTime) {
	    final SimpleDateFormat dateFormat = new SimpleDateFormat("");
	    return dateFormat.format(new Date(1000L * Integer.valueOf(unixTime)));
	  }

  public static String appendNewline(String str) {
    return str + "\r\n";
  }

  public static String formatReadingLine(String temp, String hum) {
    // The header text is followed by temp and hum joined with no separator between them.
    return "温度    湿度   时间   " + temp + hum + "\r\n";
  }

  public static String lineBreaks() {
    // A CRLF followed by two bare LF characters.
    return "\r\n" + "\n" + "\n";
  }

  public static String formatNowWithPattern(String pattern) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    return dateFormat.format(new Date(System.currentTimeMillis()));
  }

  public static String formatUnixTimeIso(String unixTime) {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return dateFormat.format(new Date(1000L * Integer.valueOf(unixTime)));
  }
}
