package com.velraria;

import android.Manifest;
import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tech.humiture.R;
import com.velraria.bean.deviceListItem;
import com.velraria.bean.Humiture;
import com.velraria.services.Crc8;
import com.velraria.services.DBManager;
import com.velraria.services.Sp;
import com.velraria.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppTest {

    private static ListView records(MainActivity activity) {
        return activity.findViewById(R.id.record_list);
    }

    /**
     * Items of the record list are deviceListItem, and message holds a row's text.
     */
    private static String row(MainActivity activity, int index) {
        return ((deviceListItem) records(activity).getAdapter().getItem(index)).message;
    }

    @Test
    public void readingsBecomeRowsAndAreAcknowledged() throws Exception {
        // The stored limits are 0 to 30 with tem 1.5; the frame of 29.0 below shows as 30.5, so
        // tem is added to each reading.
        store(s -> {
            s.mainId = "TRUCK1";
            s.tem = "1.5";
            s.temUp = "30";
            s.temDown = "0";
        });
        MainActivity activity = startWithRecorder();
        assertEquals("记录仪已连接", ((TextView) activity.findViewById(R.id.hum_status)).getText().toString());
        // Rows already listed are counted so that only new rows are compared.
        int before = records(activity).getAdapter().getCount();

        byte[] bad = frame(7, 20, 50);
        // Raising the last byte breaks the checksum; after the wait the count must not change, so
        // a frame with a bad checksum adds no row.
        bad[10]++;
        feed(bad);
        Thread.sleep(1200);
        idleUntil(() -> true);
        assertEquals(before, records(activity).getAdapter().getCount());

        byte[] good = frame(7, 29.0, 50);
        // The good frame arrives in two parts 700 ms apart, 5 bytes and then 6, so the row appears
        // only once both parts are joined into the 11-byte frame.
        feed(Arrays.copyOf(good, 5));
        Thread.sleep(700);
        feed(Arrays.copyOfRange(good, 5, 11));
        assertTrue(idleUntil(() -> records(activity).getAdapter().getCount() == before + 1));
        // mainId and node 7 head the row, and 29.0 plus the stored 1.5 gives 30.5, which is over
        // temUp 30, so the row's beer flag is set.
        assertTrue(row(activity, before), row(activity, before).startsWith("TRUCK1[7] 温度:30.5"));
        assertTrue(((deviceListItem) records(activity).getAdapter().getItem(before)).beer);

        // What the app wrote back: exactly five bytes, equal to Crc8.buildFrame("7"), so a good
        // frame is answered with a frame built from its node id as text.
        InputStream sent = shadowOf(socket("recordSocket")).getOutputStreamSink();
        byte[] ack = new byte[5];
        assertEquals(5, sent.read(ack));
        assertArrayEquals(Crc8.buildFrame("7"), ack);
    }

    /**
     * Returns the last SMS as destination:text, or null if none was sent, and clears it, so the
     * next call sees only newer messages.
     */
    private static String sentSms() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        return sms == null ? null : sms.getDestinationAddress() + ":" + sms.getText();
    }

    @Test
    public void tappedDeviceIsSavedAndConnected() throws Exception {
        // With only the printer paired, position 0 of the device list is that printer.
        pair(PRINTER, "Printer");
        MainActivity activity = startMain();
        ListView devices = activity.findViewById(R.id.list);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // The positive button picks the printer role, since the printer status and printerBtAddr
        // follow; closeDisconnectsTheRecorder uses the negative button for the recorder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = activity.findViewById(R.id.print_status);
        assertTrue(idleUntil(() -> status.getText().toString().equals("打印机已连接")));
        // The tapped device is saved with keep-connected set to "true", the same form startWith
        // stores for a device that connects on resume.
        assertEquals(PRINTER, Sp.getInstance().loadDefault().printerBtAddr);
        assertEquals("true", Sp.getInstance().loadDefault().printerBtNeedKeepConnective);
    }

    @Test
    public void savedRecorderIsConnectedOnResume() throws Exception {
        // startWith waits for the connected text without asserting it, so the check is made here.
        MainActivity activity = startWithRecorder();
        assertEquals("记录仪已连接", ((TextView) activity.findViewById(R.id.hum_status)).getText().toString());
    }

    @Test
    public void resumeReconnectsThePrinterWhileTheRecorderStaysConnected() throws Exception {
        MainActivity activity = startWithRecorder();
        Thread.sleep(1200); // the first resume's reconnect messages have come
        idleUntil(() -> true);
        // The printer is saved only after the first resume has finished, so only the pause and
        // resume below can connect it.
        store(s -> {
            s.printerBtAddr = PRINTER;
            s.printerBtNeedKeepConnective = "true";
        });
        activity.onPause();
        // onPause and onResume are called directly on the activity, which runs its resume path a
        // second time.
        activity.onResume();
        TextView status = activity.findViewById(R.id.print_status);
        assertTrue(idleUntil(() -> status.getText().toString().equals("打印机已连接")));
    }

    @Test
    public void readingsAreSavedAndUploadedAgainAfterTheInterval() throws Exception {
        // The server takes uploads for version 1 with a 10-byte apk; its uploads list is read
        // below as one list of name/value pairs per request.
        startServer(1, "general", 10);
        store(s -> {
            s.mainId = "TRUCK1";
            s.devId = "KEY9";
            // One frame is expected to give at least two saved rows within idleUntil's ten
            // seconds, so an interval of "1" repeats within that time.
            s.dataSaveNormalInterval = "1";
        });
        startWithRecorder();
        feed(frame(5, 20, 50));
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        assertTrue(idleUntil(() -> db.queryAll().size() >= 2));
        // The saved row carries mainId as uid and the node id as subid.
        Humiture saved = db.queryAll().get(0);
        assertEquals("TRUCK1", saved.getUid());
        assertEquals("5", saved.getSubid());
        // the live reading is uploaded as "no" beside the saves, in no fixed order
        assertTrue(idleUntil(() -> new ArrayList<List<String[]>>(server.uploads).stream()
                .filter(upload -> upload.get(8)[1].equals("yes")).count() >= 2));
        // Index 2 holds devId, 3 the node id and 4 mainId, so whichever kind of upload came first
        // passes.
        List<String[]> upload = server.uploads.get(0);
        assertEquals("KEY9", upload.get(2)[1]);
        assertEquals("TRUCK1", upload.get(4)[1]);
        assertEquals("5", upload.get(3)[1]);
    }

    @Test
    public void alarmSmsIsSentOnceAndCleared() throws Exception {
        // SEND_SMS is granted so the app may send, and the shadow SmsManager records the messages
        // instead of sending them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        store(s -> {
            s.temUp = "30";
            s.temDown = "0";
            s.telTwo = "13800000002";
            // The message seen goes to telFive; the shadow keeps only the most recent send, so an
            // earlier send to telTwo would not be visible here.
            s.telFive = "13800000005";
        });
        startWithRecorder();
        // 35 is over temUp 30 for node 3, so an alarm text with the reading follows.
        feed(frame(3, 35, 50));
        assertTrue(idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        String sms = sentSms();
        assertTrue(sms, sms.startsWith("13800000005:") && sms.contains("[3]温度超限报警 35"));
        // 36 is still over the limit, and with the alarm already raised, no new SMS comes within
        // the wait.
        feed(frame(3, 36, 50));
        Thread.sleep(1200);
        idleUntil(() -> true);
        assertEquals(null, sentSms());
        // 20 is back inside 0 to 30, so a message ending in the cleared text follows.
        feed(frame(3, 20, 50));
        assertTrue(idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        assertTrue(sentSms().endsWith("[3]温度报警解除!"));

        store(s -> {
            s.telTwo = "";
            s.telFive = "";
        });
        // After the numbers are changed, node 4 going over the limit sends nothing within the
        // wait, so settings stored while the screen runs take effect.
        feed(frame(4, 35, 50));
        Thread.sleep(1200);
        idleUntil(() -> true);
        assertEquals(null, sentSms());
    }

    @Test
    public void silentNodeGoesOfflineAndComesBack() throws Exception {
        MainActivity activity = startWithRecorder();
        feed(frame(6, 20, 50));
        assertTrue(idleUntil(() -> row(activity, records(activity).getAdapter().getCount() - 1).contains("[6]")));
        // The item is kept so that its isOffline flag can be watched after the silence.
        deviceListItem node = (deviceListItem) records(activity).getAdapter().getItem(records(activity).getAdapter().getCount() - 1);
        ImageView bell = activity.findViewById(R.id.warningBell);
        // The node stays silent for 31 seconds, and idleUntil then allows up to ten more for it to
        // be marked offline and for the bell to show its running image.
        Thread.sleep(31000);
        assertTrue(idleUntil(() -> node.isOffline));
        assertTrue(idleUntil(() -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.warning_bell_running));
        // A new frame from node 6 makes the last row that node again, no longer offline, and the
        // bell returns to its closed image.
        feed(frame(6, 20, 50));
        assertTrue(idleUntil(() -> {
            deviceListItem again = (deviceListItem) records(activity).getAdapter().getItem(records(activity).getAdapter().getCount() - 1);
            return again.id == 6 && !again.isOffline;
        }));
        assertTrue(idleUntil(() -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.warning_bell_closed));
    }

    @Test
    public void closeDisconnectsTheRecorder() throws Exception {
        pair(RECORDER, "Recorder");
        MainActivity activity = startMain();
        // Closing before any connection only shows a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.close));
        assertEquals("没有连接蓝牙设备,无需断开！", ShadowToast.getTextOfLatestToast());

        ListView devices = activity.findViewById(R.id.list);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // The negative button picks the recorder role, so recorderConnected turns true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(idleUntil(() -> MainActivity.recorderConnected));
        feed(frame(2, 20, 50));
        assertTrue(idleUntil(() -> row(activity, records(activity).getAdapter().getCount() - 1).contains("[2]")));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.close));
        // Closing again and answering with the negative button disconnects the recorder: the
        // status shows not connected, the list is left with one disconnected row, and
        // keep-connected is stored as "false".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TextView status = activity.findViewById(R.id.hum_status);
        assertTrue(idleUntil(() -> status.getText().toString().equals("记录仪未连接")));
        assertEquals(1, records(activity).getAdapter().getCount());
        assertEquals("记录仪已断开", row(activity, 0));
        assertEquals("false", Sp.getInstance().loadDefault().recorderBtNeedKeepConnective);

        ShadowBluetoothDevice.reset(); // Robolectric shares one socket among devices; it is closed now
        // startWith stores keep-connected again, so the restarted screen connects, and since
        // startWith has already waited, the static flag can be checked right away.
        MainActivity restarted = startWithRecorder();
        assertTrue(MainActivity.recorderConnected);
        restarted.onOptionsItemSelected(new RoboMenuItem(R.id.close));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TextView restartedStatus = restarted.findViewById(R.id.hum_status);
        assertTrue(idleUntil(() -> restartedStatus.getText().toString().equals("记录仪未连接")));
    }
}
