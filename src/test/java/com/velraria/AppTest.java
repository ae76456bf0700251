package com.velraria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velraria.services.Sp;
import com.velraria.sms.SimMsg;
import com.velraria.ui.MainActivity;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: the app's static state starts afresh for each test. */
public abstract class AppTest {
    protected static final String RECORDER = "00:11:22:33:44:55";
    protected static final String PRINTER = "66:77:88:99:AA:BB";

    @Before
    public void resetStatics() throws Exception {
        setStatic(Sp.class, "instance", null);
        setStatic(SimMsg.class, "context", null);
        setStatic(MainActivity.class, "bd", null);
        MainActivity.recorderConnected = false;
        MainActivity.printerConnected = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected AppServer server;

    /** Starts the server stand-in serving an apk of apkBytes bytes, and points the JVM's proxy at it. */
    protected AppServer startServer(int verNumber, String updateType, int apkBytes) throws Exception {
        File apk = File.createTempFile("release", ".apk");
        apk.deleteOnExit();
        byte[] bytes = new byte[apkBytes];
        new Random(1).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        server = new AppServer(apk, verNumber, "official", updateType, "温湿度记录仪", "修复若干问题");
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The text of every TextView under view, one a line. */
    protected static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static BluetoothDevice pair(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }
}
