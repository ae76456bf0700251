package com.velraria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.tech.humiture.R;
import com.velraria.bean.SiriListItem;
import com.velraria.ui.MainActivity;
import com.velraria.ui.RecordActivity;
import com.velraria.ui.SysInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private static String item(ListView list, int index) {
        return ((SiriListItem) list.getAdapter().getItem(index)).message;
    }

    private static String title(MainActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(id).getTitle().toString();
    }

    @Test
    public void startsAndListsPairedDevice() {
        pair(RECORDER, "Recorder");
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Recorder\n" + RECORDER, item(list, 0));
    }

    @Test
    public void searchListsFoundDevicesUntilStopped() throws Exception {
        pair(RECORDER, "Recorder");
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.list);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("停止搜索", title(activity, R.id.search));
        assertEquals(1, list.getAdapter().getCount());

        BluetoothDevice found = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(found).setName("Printer");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2));
        assertEquals("Printer\n" + PRINTER, item(list, 1));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("搜索设备", title(activity, R.id.search));
    }

    @Test
    public void menuHidesListAndOpensScreens() {
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.hide));
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
        assertEquals("显示", title(activity, R.id.hide));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.hide));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list).getVisibility());
        assertEquals("隐藏", title(activity, R.id.hide));

        shadowOf(activity).clearNextStartedActivities();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.history_data));
        startNext(activity, RecordActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_sys_info));
        startNext(activity, SysInfoActivity.class);
    }

    @Test
    public void backTwiceGoesHome() {
        MainActivity activity = startMain();
        shadowOf(activity).clearNextStartedActivities();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("在按一次退出", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
