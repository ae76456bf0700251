// Stand-in for the runtime-permission request helper (library not served): checks with
// checkSelfPermission and asks the system with requestPermissions.
package com.c.a;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class a {
    private int requestCode;
    private Activity activity;
    private String[] permissions = new String[0];
    private e callback;

    public static a e() {
        return new a();
    }

    public a b(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public a b(Activity activity) {
        this.activity = activity;
        return this;
    }

    public a b(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public a b(e callback) {
        this.callback = callback;
        return this;
    }

    /** Checks the permissions and tells the callback. */
    public void f() {
        List<String> denied = denied(activity, permissions);
        if (denied.isEmpty()) {
            callback.a(requestCode);
        } else if (!callback.b(requestCode, denied)) {
            callback.a(requestCode, denied);
        }
    }

    /** Shows the messages, then asks the system again for the permissions still denied. */
    public void b(Activity activity, String[] messages) {
        for (String message : messages) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        List<String> denied = denied(activity, permissions);
        activity.requestPermissions(denied.toArray(new String[0]), requestCode);
    }

    /** Whether every one of the permissions is granted. */
    public boolean a(Context context, String[] permissions) {
        return denied(context, permissions).isEmpty();
    }

    private static List<String> denied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
