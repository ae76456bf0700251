// Stand-in for the permission-check library (not served): asks checkSelfPermission.
package com.permission.proxy;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionProxy {
    private static final PermissionProxy INSTANCE = new PermissionProxy();

    public static PermissionProxy getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
