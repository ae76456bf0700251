/*
 * Wraps android.util.Log behind one global on/off switch and prefixes each message with the
 * caller's file name, line number and method name, found by walking the current thread's stack.
 * The switch is a plain static flag shared by all threads and checked before any stack walk, so a
 * disabled logger costs only that check.
 */
package com.velraria.util;

import android.util.Log;

public class Logger {

  /**
   * Not volatile, so a change made on one thread may reach other threads late.
   */
  private static boolean enabled = true;
  
  public static void enable() {
    enabled = true;
  }
  
  public static void disable() {
    enabled = false;
  }

  public static void debug(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = callerFrame();
      // Produces text such as Foo.java(42) bar: message; a frame without a file name shows null
      // there.
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.d(tag, callerLocation + ": " + message);
    }
  }
  
  public static void info(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = callerFrame();
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.i(tag, callerLocation + ": " + message);
    }
  }
  
  public static void error(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = callerFrame();
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.e(tag, callerLocation + ": " + message);
    }
  }
  
  public static void warn(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = callerFrame();
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.w(tag, callerLocation + ": " + message);
    }
  }
  
  public static void verbose(final String tag, final String message) {
    if (enabled) {
      final StackTraceElement stack = callerFrame();
      final String callerLocation = stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
      Log.v(tag, callerLocation + ": " + message);
    }
  }
  
  // The first frame past Logger's own. A fixed index does not do: the VM frames before getStackTrace
  // differ between hosts, and a thread's run() may be the last frame.
  private static StackTraceElement callerFrame() {
    // For example, frames of VM code, Logger.callerFrame, Logger.debug and then the caller: the
    // first loop stops at callerFrame, the second skips the Logger frames and stops at the caller.
    final StackTraceElement[] frames = Thread.currentThread().getStackTrace();
    int i = 0;
    // Both loops stop at the last index, so frames[i] is never out of range; when no frame lies
    // past Logger, the last frame is returned.
    while (i < frames.length - 1 && !frames[i].getClassName().equals(Logger.class.getName())) {
      i++;
    }
    while (i < frames.length - 1 && frames[i].getClassName().equals(Logger.class.getName())) {
      i++;
    }
    return frames[i];
  }

  public static String callerLocation() {
    // This method is itself inside Logger, so the frame found is the code that called
    // callerLocation.
    final StackTraceElement stack = callerFrame();
    return stack.getFileName() + "(" + stack.getLineNumber() + ") " + stack.getMethodName();
  }
  
}
