package com.velraria;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tech.humiture.R;
import com.velraria.dialog.ButtonDialog;
import com.velraria.dialog.OnButtonDialogListener;
import com.velraria.services.Settings;
import com.velraria.services.Sp;
import com.velraria.ui.CreateActivity;
import com.velraria.ui.MainActivity;
import com.velraria.ui.SettingActivity;
import com.velraria.ui.SysInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses save and returns the message it shows. */
    private static String save(SettingActivity screen) {
        screen.findViewById(R.id.setting_save).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordOpensSettings() {
        MainActivity activity = startMain();
        shadowOf(activity).clearNextStartedActivities();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("654321");
        dialog.findViewById(R.id.edit_ok).performClick();
        assertEquals("密码输入错误.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.edit_text)).setText("123456");
        dialog.findViewById(R.id.edit_ok).performClick();
        assertFalse(dialog.isShowing());
        startNext(activity, SettingActivity.class);
    }

    @Test
    public void settingsAreShownCheckedAndSaved() throws Exception {
        store(s -> s.mainId = "TRUCK1");
        startMain();
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("TRUCK1", text(screen, R.id.setting_id));
        assertEquals("150.0", text(screen, R.id.setting_tem_up));

        type(screen, R.id.setting_tem_up, "25");
        type(screen, R.id.setting_tem_down, "2");
        type(screen, R.id.setting_dataSaveNormalInterval, "10");
        type(screen, R.id.setting_phone_1, "13800000001");
        assertEquals("保存成功！", save(screen));
        Settings saved = Sp.getInstance().loadDefault();
        assertEquals("25", saved.temUp);
        assertEquals("30", saved.dataSaveNormalInterval);
        assertEquals("30", text(screen, R.id.setting_dataSaveNormalInterval));
        Field running = MainActivity.bluetoothService.getClass().getDeclaredField("settings");
        running.setAccessible(true);
        assertEquals("13800000001", ((Settings) running.get(MainActivity.bluetoothService)).telOne);

        type(screen, R.id.setting_tem_up, "");
        assertEquals("温度上限 不能为空！", save(screen));
        type(screen, R.id.setting_tem_up, "1");
        type(screen, R.id.setting_tem_down, "5");
        assertEquals("温度上限 不能小于下限！", save(screen));
        assertEquals("25", Sp.getInstance().loadDefault().temUp);

        type(screen, R.id.setting_tem_up, "25");
        type(screen, R.id.setting_id, "123456789012345678901234567890123");
        save(screen);
        assertEquals("TRUCK1", Sp.getInstance().loadDefault().mainId);

        type(screen, R.id.setting_id, "TRUCK2");
        type(screen, R.id.setting_tem_up, "-");
        assertEquals("请输入有效的数字！", save(screen));
        type(screen, R.id.setting_tem_up, "25");
        type(screen, R.id.setting_dataSaveNormalInterval, "");
        assertEquals("请输入有效的数字！", save(screen));
        assertEquals("TRUCK1", Sp.getInstance().loadDefault().mainId);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.set_create));
        startNext(screen, CreateActivity.class);
    }

    @Test
    public void nodeDialogHandsBackItsValues() {
        MainActivity activity = startMain();
        final List<Object[]> results = new ArrayList<Object[]>();
        ButtonDialog buttonDialog = new ButtonDialog(activity);
        buttonDialog.setListener(new OnButtonDialogListener() {
            public void onResult(boolean flag, Object obj) {
            }

            public void onResult(boolean flag, int index, Object obj) {
                results.add(new Object[]{flag, index, obj});
            }
        });
        Settings node = new Settings();
        node.channel = "冷柜";
        node.temUp = "8";
        buttonDialog.showDialog(node, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("冷柜", ((EditText) dialog.findViewById(R.id.channal_self_name)).getText().toString());
        assertEquals("8", ((EditText) dialog.findViewById(R.id.channal_tem_up)).getText().toString());
        ((EditText) dialog.findViewById(R.id.channal_tem_down)).setText("2");
        dialog.findViewById(R.id.channal_ok).performClick();
        Settings edited = (Settings) results.get(0)[2];
        assertEquals(true, results.get(0)[0]);
        assertEquals(2, results.get(0)[1]);
        assertEquals("冷柜", edited.channel);
        assertEquals("8", edited.temUp);
        assertEquals("2", edited.temDown);

        buttonDialog.showDialog(node, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.channal_cancle).performClick();
        assertEquals(false, results.get(1)[0]);
        assertEquals(2, results.get(1)[1]);
        assertEquals("", results.get(1)[2]);
    }

    @Test
    public void sysInfoShowsVersionQrCodeAndFlipsInternalTesting() throws Exception {
        store(s -> { });
        SysInfoActivity screen = Robolectric.buildActivity(SysInfoActivity.class).setup().get();
        assertEquals("系统版本：1.0(1)", text(screen, R.id.tv_app_ver));
        Bitmap qr = ((BitmapDrawable) screen.findViewById(R.id.btn_qr_code).getBackground()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("http://www.vendor.example/", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        for (int id : new int[]{R.id.tv_title, R.id.tv_support_phone, R.id.tv_title, R.id.tv_title, R.id.tv_official_site,
                R.id.tv_support_email, R.id.tv_app_ver, R.id.tv_tail, R.id.tv_title}) {
            screen.findViewById(id).performClick();
        }
        assertEquals("系统版本：1.0(1)内测", text(screen, R.id.tv_app_ver));
        assertEquals("true", Sp.getInstance().loadDefault().isInternalTesting);
    }
}
