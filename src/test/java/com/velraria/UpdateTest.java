package com.velraria;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.velraria.services.Sp;
import com.velraria.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {

    private static void dueForVersionCheck() {
        store(s -> {
            s.lastUpdateChkTime = "0";
            s.needNextTimeReminder = "false";
        });
    }

    /** Starts the app due for a version check, and answers the dialog that comes up, if one does. */
    private static AlertDialog checkVersion(MainActivity[] started) throws Exception {
        dueForVersionCheck();
        ShadowAlertDialog.reset();
        started[0] = startMain();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started that is not the permission request. */
    private static Intent installer(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        while (started != null && !Intent.ACTION_VIEW.equals(started.getAction())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        return started;
    }

    private static ProgressDialog downloaded() throws Exception {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("下载文件校验"));
        return (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void versionCheckShowsUpdateDialog() throws Exception {
        startServer(2, "general", 1572864);
        AlertDialog dialog = checkVersion(new MainActivity[1]);
        assertEquals("应用更新", shadowOf(dialog).getTitle().toString());
        String text = allText(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("(2)") && text.contains("1.5MB") && text.contains("修复若干问题"));
    }

    @Test
    public void updateDialogComesBackOnARecreatedScreen() throws Exception {
        startServer(2, "general", 1000);
        dueForVersionCheck();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        first.destroy();
        assertEquals("应用更新", shadowOf(checkVersion(new MainActivity[1])).getTitle().toString());
    }

    @Test
    public void updateNowDownloadsChecksAndInstalls() throws Exception {
        startServer(2, "general", 300000);
        MainActivity[] main = new MainActivity[1];
        click(checkVersion(main), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("下载文件校验通过", shadowOf(downloaded()).getTitle().toString());
        Intent install = installer(main[0]);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(300000, new File(install.getData().getPath()).length());

        AlertDialog offer = checkVersion(main);
        try (FileOutputStream out = new FileOutputStream(apk, true)) {
            out.write(1);
        }
        click(offer, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("下载文件校验失败", shadowOf(downloaded()).getTitle().toString());
        assertEquals(null, installer(main[0]));
    }

    @Test
    public void remindNextTimeAndIgnoreThisVersion() throws Exception {
        startServer(2, "general", 1000);
        click(checkVersion(new MainActivity[1]), AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", Sp.getInstance().loadDefault().needNextTimeReminder);

        click(checkVersion(new MainActivity[1]), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2", Sp.getInstance().loadDefault().userIgnoredVerNumber);
        assertEquals(null, checkVersion(new MainActivity[1]));
        assertEquals("true", Sp.getInstance().loadDefault().needNextTimeReminder);
    }

    @Test
    public void silentUpdateDownloadsWithoutAsking() throws Exception {
        startServer(2, "silent", 1000);
        MainActivity[] main = new MainActivity[1];
        assertTrue(checkVersion(main) instanceof ProgressDialog);
        assertEquals("下载文件校验通过", shadowOf(downloaded()).getTitle().toString());
        assertEquals(Intent.ACTION_VIEW, installer(main[0]).getAction());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        startServer(2, "general", 1000).stop();
        server = null;
        AlertDialog dialog = checkVersion(new MainActivity[1]);
        assertEquals("服务器或者网络错误", shadowOf(dialog).getTitle().toString());
    }
}
