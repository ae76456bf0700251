package com.velraria;

import android.app.AlertDialog;

import com.velraria.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {

    @Test
    public void versionCheckShowsUpdateDialog() throws Exception {
        startServer(2, "general", 1572864);
        store(s -> {
            s.lastUpdateChkTime = "0";
            s.needNextTimeReminder = "false";
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用更新", shadowOf(dialog).getTitle().toString());
        String text = allText(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("(2)") && text.contains("1.5MB") && text.contains("修复若干问题"));
    }
}
