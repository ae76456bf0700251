package com.velraria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velraria.services.Sp;
import com.velraria.sms.SimMsg;
import com.velraria.ui.MainActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.Collections;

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
