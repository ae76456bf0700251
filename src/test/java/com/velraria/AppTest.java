package com.velraria;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import appserver.AppServer;

import com.velraria.services.Crc8;
import com.velraria.services.Settings;
import com.velraria.services.Sp;
import com.velraria.sms.SimMsg;
import com.velraria.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: the app's static state starts afresh for each test. */
public abstract class AppTest {
    /**
     * Fixed Bluetooth addresses; startWith tells the recorder from the printer by comparing an
     * address with RECORDER.
     */
    protected static final String RECORDER = "00:11:22:33:44:55";
    protected static final String PRINTER = "66:77:88:99:AA:BB";

    @Before
    public void resetStatics() throws Exception {
        // The static fields are set to null by reflection, so Sp's instance, SimMsg's context and
        // MainActivity's updateDialogBuilder start empty in each test, and store sees a null
        // instance.
        setStatic(Sp.class, "instance", null);
        setStatic(SimMsg.class, "context", null);
        setStatic(MainActivity.class, "updateDialogBuilder", null);
        MainActivity.recorderConnected = false;
        MainActivity.printerConnected = false;
        // The default adapter is shadowed as enabled in every test, so screens see Bluetooth
        // switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // checked for updates just now: no version query unless a test asks for one
        store(s -> {
            s.lastUpdateChkTime = String.valueOf(System.currentTimeMillis() / 1000);
            s.needNextTimeReminder = "true";
        });
    }

    /**
     * Every activity from startMain is kept here so that stopServer can reach its config; the list
     * is static because startMain is static.
     */
    private static final List<MainActivity> started = new ArrayList<MainActivity>();
    protected AppServer server;
    /** The apk file the server serves. */
    protected File apk;

    /** Starts the server stand-in serving an apk of apkBytes bytes, and points the JVM's proxy at it. */
    protected AppServer startServer(int verNumber, String updateType, int apkBytes) throws Exception {
        // A fresh temp file on each call, removed when the JVM exits.
        apk = File.createTempFile("release", ".apk");
        apk.deleteOnExit();
        byte[] bytes = new byte[apkBytes];
        // Seed 1 makes the apk content the same on every run.
        new Random(1).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        server = new AppServer(apk, verNumber, "official", updateType, "温湿度记录仪", "修复若干问题");
        // start(0) takes a free port and returns it; the http.proxyHost and http.proxyPort
        // properties route plain-HTTP requests from HttpURLConnection through that port, whatever
        // host they name.
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /** Starts the main screen as the launcher does. */
    protected static MainActivity startMain() {
        // setup() runs create, start, postCreate, resume and visible, so the screen has resumed
        // and begun any reconnect by the time this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started.add(activity);
        return activity;
    }

    /**
     * Stops the server, and leaves the screens started nothing to reconnect: their threads outlive
     * the test and would otherwise reach the next test's devices through the shared service.
     */
    @After
    public void stopServer() throws Exception {
        // Tests that never call startServer leave server null.
        if (server != null) {
            server.stop();
        }
        // Every field other than the two addresses stays null, and the same object is set on every
        // started screen.
        Settings none = new Settings();
        none.printerBtAddr = "";
        none.recorderBtAddr = "";
        Field config = MainActivity.class.getDeclaredField("config");
        config.setAccessible(true);
        for (MainActivity activity : started) {
            config.set(activity, none);
        }
        // Cleared because the list is static and would otherwise carry this test's screens into
        // the next one.
        started.clear();
    }

    /** Checks that from has started screen next, and starts that screen from its intent. */
    protected static void startNext(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity takes the intent off the queue, so two calls check two different
        // starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(screen, next).setup();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of idling and a 50 ms sleep make up the ten seconds. The condition is checked
        // after each idle, so a condition that already holds returns after one idle with no sleep.
        // False is returned instead of failing, so idleUntil(() -> true) just drains the looper
        // once.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of every TextView under view, one a line. */
    protected static String allText(View view) {
        // A TextView, including subclasses such as EditText and Button, ends the recursion with
        // its text and a newline; other leaf views add nothing.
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

    /** The stored settings, changed by edit before the app starts. */
    protected static void store(java.util.function.Consumer<Settings> edit) {
        // The first store after resetStatics sets up Sp again and gives it a listener that ignores
        // its values.
        if (Sp.getInstance() == null) {
            Sp.init(RuntimeEnvironment.getApplication());
            Sp.getInstance().setListener(values -> { });
        }
        // Load, edit, save: fields that edit leaves alone keep their stored values, so the update
        // time from resetStatics survives a later store of mainId.
        Settings settings = Sp.getInstance().loadDefault();
        edit.accept(settings);
        Sp.getInstance().saveDefault(settings);
    }

    /** Starts the app with the paired recorder saved, so that it connects on resume. */
    protected static MainActivity startWithRecorder() throws Exception {
        // hum_status is the recorder status view, and its connected text is what startWith waits
        // for.
        return startWith(RECORDER, com.tech.humiture.R.id.hum_status, "记录仪已连接");
    }

    /** Starts the app with the paired device saved as recorder or printer; it connects on resume. */
    protected static MainActivity startWith(String address, int statusId, String connected) throws Exception {
        // pair replaces the bonded set with just this device.
        pair(address, "Device");
        store(s -> {
            // Any address other than RECORDER is saved as the printer.
            if (address.equals(RECORDER)) {
                s.recorderBtAddr = address;
                s.recorderBtNeedKeepConnective = "true";
            } else {
                s.printerBtAddr = address;
                s.printerBtNeedKeepConnective = "true";
            }
        });
        MainActivity activity = startMain();
        TextView status = activity.findViewById(statusId);
        // The result is ignored, so a device that never connects shows up in the caller's own
        // assertions.
        idleUntil(() -> status.getText().toString().equals(connected));
        return activity;
    }

    protected static BluetoothSocket socket(String field) throws Exception {
        // The field is looked up on the runtime class of MainActivity.bluetoothService, so the
        // name has to be declared there, as recordSocket is.
        Field socket = MainActivity.bluetoothService.getClass().getDeclaredField(field);
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(MainActivity.bluetoothService);
    }

    /** A recorder frame from node id with the given temperature and humidity, its CRC-8 last. */
    protected static byte[] frame(int id, double tem, double hum) {
        // Each reading becomes a rounded integer by the linear scalings below; humidity 50 gives
        // (50 + 6) / 125 * 65536 = 29360.128, which rounds to 29360.
        int temRaw = (int) Math.round((tem + 46.85) / 0.00268127441406250);
        int humRaw = (int) Math.round((hum + 6) / 125 * 65536);
        // The bytes are two 0xFF, then 0x01, the node id, two zeros, temperature high and low,
        // humidity high and low, and the checksum slot. The byte cast keeps the low 8 bits, so
        // 29360 = 0x72B0 is sent as 0x72, 0xB0.
        byte[] frame = {(byte) 0xFF, (byte) 0xFF, 0x01, (byte) id, 0, 0,
                (byte) (temRaw >> 8), (byte) temRaw, (byte) (humRaw >> 8), (byte) humRaw, 0};
        // Crc8.crc8 is called with the frame and 1 while index 10 is still 0, and its result fills
        // that last byte.
        frame[10] = Crc8.crc8(frame, 1);
        return frame;
    }

    protected static void feed(byte[] bytes) throws Exception {
        // Bytes written to the feeder of the shadow recordSocket become readable from that
        // socket's input stream, as if the recorder had sent them.
        shadowOf(socket("recordSocket")).getInputStreamFeeder().write(bytes);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static BluetoothDevice pair(String address, String name) {
        // setBondedDevices replaces the adapter's bonded set, so only the last device paired stays
        // listed.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }
}
