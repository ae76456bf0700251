/*
 * Tests the data-generation screen. pick sets the start or end through the date dialog and then
 * the time dialog, type fills the inputs, and create confirms and returns the latest toast. The
 * first test fixes one input at a time, so that each refusal is reached in turn, and then checks
 * the generated rows in the database. The second checks the number-format refusals, that a second
 * run replaces the first, and that destroying the screen during a run lets its thread finish
 * without an uncaught exception.
 */
package com.velraria;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.widget.ListView;

import com.tech.humiture.R;
import com.velraria.bean.Humiture;
import com.velraria.services.DBManager;
import com.velraria.ui.CreateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateTest extends AppTest {

    /** Picks date and time on the screen's start or end button. */
    private static void pick(CreateActivity screen, int button, Calendar when) {
        // The button opens a DatePickerDialog; confirming it and idling the looper opens the
        // TimePickerDialog, so the idle must come before the second getLatestDialog.
        screen.findViewById(button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is 0-based, as updateDate takes it.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String create(CreateActivity screen) {
        screen.findViewById(R.id.cre_create).performClick();
        // The confirm dialog is answered with its negative button, and the tests then see
        // generation run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the latest toast overall, so if a click shows no new toast, an older text comes
        // back.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void generatesDataReplacingTheRange() throws Exception {
        // The start is yesterday at 22:00:00.000, and from holds its epoch seconds.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, 22);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int from = (int) (start.getTimeInMillis() / 1000);
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        // Two rows half an hour after the start, for nodes 3 and 4 of MARK; the node 3 row lies in
        // the range generated below and gets replaced, while the node 4 row stays.
        db.insertHumitures(Arrays.asList(new Humiture("50", "50", "MARK", "3", from + 1800),
                new Humiture("50", "50", "MARK", "4", from + 1800)));
        store(s -> s.mainId = "MARK");
        CreateActivity screen = Robolectric.buildActivity(CreateActivity.class).setup().get();

        Calendar end = (Calendar) start.clone();
        // An end two days after the start lies past now, and it is refused first even though the
        // inputs are still empty.
        end.add(Calendar.DAY_OF_MONTH, 2);
        pick(screen, R.id.cre_end_time, end);
        assertEquals("结束时间不能超过当前时间！！", create(screen));
        // Two days back and minus 30 minutes puts the end half an hour before the start, so the
        // start-after-end refusal comes.
        end.add(Calendar.DAY_OF_MONTH, -2);
        end.add(Calendar.MINUTE, -30);
        pick(screen, R.id.cre_end_time, end);
        pick(screen, R.id.cre_start_time, start);
        assertEquals("开始时间不能大于结束时间！", create(screen));
        // Adding 90 minutes puts the end at from + 3600; with the inputs still empty, the
        // required-fields refusal is next.
        end.add(Calendar.MINUTE, 90);
        pick(screen, R.id.cre_end_time, end);
        assertEquals("必填参数不能为空", create(screen));

        // Node 3 with a 600-second step and temperature from 2 to 8; humidity up 40 under down 60
        // is refused as illegal limits.
        type(screen, R.id.cre_id, "3");
        type(screen, R.id.cre_steptime, "600");
        type(screen, R.id.cre_tem_up, "8");
        type(screen, R.id.cre_tem_down, "2");
        type(screen, R.id.cre_hum_up, "40");
        type(screen, R.id.cre_hum_down, "60");
        assertEquals("上下限设置非法", create(screen));
        type(screen, R.id.cre_hum_up, "60");
        type(screen, R.id.cre_hum_down, "40");
        // With humidity set to 40 to 60, the run gives six rows at from + 600 * i for i = 0 to 5,
        // none at from + 3600 itself, and replaces the node 3 row at from + 1800.
        create(screen);
        ListView list = screen.findViewById(R.id.cre_list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 6));
        assertEquals("生成数据6条，替换已有数据1条！", ShadowToast.getTextOfLatestToast());

        // Node 3's rows of MARK from from to from + 3600 are exactly the six new ones, in time
        // order, and the old row is gone.
        List<Humiture> saved = db.queryBySubids(Arrays.asList("3"), new String[]{"MARK", from + "", from + 3600 + ""});
        assertEquals(6, saved.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(String.valueOf(from + 600 * i), saved.get(i).getIn_time());
            double tem = Double.parseDouble(saved.get(i).getTem());
            double hum = Double.parseDouble(saved.get(i).getHum());
            // Every value stays within the typed limits, ends included.
            assertTrue(tem + " " + hum, tem >= 2 && tem <= 8 && hum >= 40 && hum <= 60);
        }
        // Node 4's row in the same range is untouched, so replacement covers only the node
        // generated.
        assertEquals(1, db.queryBySubids(Arrays.asList("4"), new String[]{"MARK", from + "", from + 3600 + ""}).size());
    }

    @Test
    public void wrongNumbersAreRefusedAndOnlyTheLastRunIsKept() throws Exception {
        store(s -> s.mainId = "MARK");
        ActivityController<CreateActivity> controller = Robolectric.buildActivity(CreateActivity.class).setup();
        CreateActivity screen = controller.get();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, -1);
        pick(screen, R.id.cre_end_time, end);
        // The end is one hour ago and the start seven hours ago, a span of 21600 seconds that a
        // 1-second step fills with 21600 rows.
        end.add(Calendar.HOUR_OF_DAY, -6);
        pick(screen, R.id.cre_start_time, end);
        type(screen, R.id.cre_id, "3");
        type(screen, R.id.cre_tem_up, "8");
        // "-" alone is not a number, so the format refusal comes; then a step of 0 gets the step
        // refusal.
        type(screen, R.id.cre_tem_down, "-");
        type(screen, R.id.cre_hum_up, "60");
        type(screen, R.id.cre_hum_down, "40");
        type(screen, R.id.cre_steptime, "1");
        assertEquals("参数格式错误！", create(screen));
        type(screen, R.id.cre_tem_down, "2");
        type(screen, R.id.cre_steptime, "0");
        assertEquals("间隔时间必须大于0！", create(screen));

        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run, and the
        // previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // a second run started while the first is still generating replaces it
            type(screen, R.id.cre_steptime, "1");
            create(screen);
            // The second run replaces the first, so the list, the toast and the database show one
            // run's 21600 rows, with none replaced.
            create(screen);
            ListView list = screen.findViewById(R.id.cre_list);
            // The next line expects the full count as soon as any row shows, so the list is filled
            // in one step.
            assertTrue(idleUntil(() -> list.getAdapter().getCount() > 0));
            assertEquals(6 * 3600, list.getAdapter().getCount());
            assertEquals("生成数据21600条，替换已有数据0条！", ShadowToast.getTextOfLatestToast());
            DBManager db = new DBManager(RuntimeEnvironment.getApplication());
            // Counting MARK's rows over every second from 0 to Integer.MAX_VALUE finds only one
            // run's rows.
            assertEquals(6 * 3600, db.countBetweenTime(new String[]{"MARK", "0", "" + Integer.MAX_VALUE}).intValue());

            // leaving the screen stops a run before the database closes
            create(screen);
            // The worker of a third run is read from the private generateThread field before
            // destroy, so join waits on that exact thread.
            Field running = CreateActivity.class.getDeclaredField("generateThread");
            running.setAccessible(true);
            Thread worker = (Thread) running.get(screen);
            // destroy runs the screen's teardown; join returns once the worker has stopped, and
            // anything it threw lands in crashes.
            controller.destroy();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as [], so a crash from any run fails here and shows its text.
        assertEquals("[]", crashes.toString());
    }
}
