/*
 * Android Service whose onBind always throws UnsupportedOperationException, so any attempt to bind
 * to it fails.
 */
package com.velraria.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CoreService extends Service{


    public CoreService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
