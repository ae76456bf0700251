// Stand-in for the app-update downloader library's constants (library not served).
package com.azhon.appupdate.d;

public class b {
    /** Authority of the installer's file provider. */
    public static String g = "com.tech.humiture.fileProvider";
}
