package com.velraria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import appserver.AppServer;

import com.velraria.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn test -Dtest=StartApp` starts the server stand-in and then the app as a phone
 * would, under Robolectric, prints what the main screen shows and saves it as target/main-screen.png.
 * The release served is the app's resource apk at version -Drelease.version (default 1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        server = new AppServer(new File("target/resources.ap_"), Integer.getInteger("release.version", 1),
                "official", "general", "温湿度记录仪", "");
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.out.println("app server stand-in on 127.0.0.1:" + port);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        idleUntil(() -> false);
        View screen = activity.getWindow().getDecorView();
        System.out.println("main screen: " + activity.getTitle() + "\n" + allText(screen));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
