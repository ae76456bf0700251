// Stand-in for the app-update downloader library's installer helper (library not served):
// starts the package installer for the apk.
package com.azhon.appupdate.d;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class a {
    /** authority names a file provider, which apps targeting SDK 23 do not need. */
    public static void a(Context context, String authority, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Ignores authority and passes a file Uri; from Android 7 the library instead passes a
        // content Uri from its file provider.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
