package com.velraria;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.tech.humiture.R;
import com.velraria.bean.Humiture;
import com.velraria.bean.deviceListItem;
import com.velraria.services.DBManager;
import com.velraria.ui.RecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTest {

    /** Records of TRUCK1 for points 1 and 2 within today, so within the screen's default range. */
    private static DBManager records() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        int midnight = (int) (today.getTimeInMillis() / 1000);
        int time = midnight + ((int) (System.currentTimeMillis() / 1000) - midnight) / 2;
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertHumitures(Arrays.asList(new Humiture("5.26", "60.5", "TRUCK1", "1", time),
                new Humiture("3.74", "55.0", "TRUCK1", "1", time + 1), new Humiture("9.5", "70.0", "TRUCK1", "2", time)));
        store(s -> s.mainId = "TRUCK1");
        return db;
    }

    /** Queries with the screen's data mark and range and chooses the first point listed. */
    private static void query(RecordActivity screen) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.p_find));
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choose.getListView().getAdapter().getCount());
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请至少选择一个测点", ShadowToast.getTextOfLatestToast());
        shadowOf(choose).clickOnItem(0);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = screen.findViewById(R.id.list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2));
    }

    @Test
    public void historyListsChosenPointsRecords() throws Exception {
        records();
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        query(screen);
        ListView list = screen.findViewById(R.id.list);
        String row = ((deviceListItem) list.getAdapter().getItem(0)).message;
        assertTrue(row, row.startsWith("测点[1] 温度：5.26℃ 湿度：60.5%"));

        type(screen, R.id.setting_custom_code, "NONE");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.p_find));
        assertEquals("没有数据！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllReportsCount() throws Exception {
        DBManager db = records();
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.p_del));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("删除数据3条！", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, (long) db.getCount());
    }

    @Test
    public void reportIsPrinted() throws Exception {
        records();
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.p_print));
        assertEquals("打印机未连接！", ShadowToast.getTextOfLatestToast());

        store(s -> s.deliveryCompanyName = "发货公司甲");
        startWith(PRINTER, R.id.print_status, "打印机已连接");
        screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.p_print));
        assertEquals("没有可打印的数据！", ShadowToast.getTextOfLatestToast());
        query(screen);

        InputStream sink = shadowOf(socket("printSocket")).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    synchronized (printed) {
                        printed.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                // the test ends
            }
        });
        reader.setDaemon(true);
        reader.start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.p_print));
        assertTrue(idleUntil(() -> text(printed).contains("签字区")));
        String report = text(printed);
        assertTrue(report, report.startsWith("          冷链运输记录单\r\n"));
        assertTrue(report, report.contains("数据标记：TRUCK1\r\n送货公司：发货公司甲\r\n"));
        assertTrue(report, report.contains("测点    时间    温度℃  湿度%\r\n"));
        assertTrue(report, report.contains("最大温度值：5.3℃ [ 测点：1 ]\r\n最小温度值：3.7℃ [ 测点：1 ]\r\n最大湿度值：60.5 % [ 测点：1 ]"));

        store(s -> s.humidityEnabled = "false");
        synchronized (printed) {
            printed.reset();
        }
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.p_print));
        assertTrue(idleUntil(() -> text(printed).contains("签字区")));
        report = text(printed);
        assertTrue(report, report.contains("时间    温度℃  时间    温度℃\r\n") && report.contains("测点：1\r\n"));
        assertTrue(report, !report.contains("湿度"));
    }

    private static String text(ByteArrayOutputStream printed) {
        synchronized (printed) {
            return new String(printed.toByteArray(), java.nio.charset.Charset.forName("GBK"));
        }
    }
}
