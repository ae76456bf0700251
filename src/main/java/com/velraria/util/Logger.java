package com.velraria.util;

import android.util.Log;

public class Logger {

  private static boolean enabled = true;
  
  public static void enable() {
    enabled = true;
  }
  
  public static void disable() {
    enabled = false;
  }

  public static void debug(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.d(tag, callerLocation + ": " + message);
    }
  }
  
  public static void info(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.i(tag, callerLocation + ": " + message);
    }
  }
  
  public static void error(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.e(tag, callerLocation + ": " + message);
    }
  }
  
  public static void warn(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.w(tag, callerLocation + ": " + message);
    }
  }
  
  public static void verbose(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.v(tag, callerLocation + ": " + message);
    }
  }
  
  public static String callerLocation() {
    final StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
    return stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
  }
  
}
