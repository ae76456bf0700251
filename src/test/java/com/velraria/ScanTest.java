package com.velraria;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tech.humiture.R;
import com.velraria.ui.MainActivity;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTest {

    /** Scans a QR code of text from the main menu, as the scanner screen returns it. */
    private static void scan(MainActivity main, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File png = File.createTempFile("scan", ".png");
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        System.setProperty("scan.image", png.getPath());

        ShadowAlertDialog.reset();
        ShadowToast.reset();
        shadowOf(main).clearNextStartedActivities();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.cameraScan));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static String answer() throws Exception {
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        String[] lines = allText(dialog.getWindow().getDecorView()).trim().split("\n");
        return shadowOf(dialog).getTitle() + ": " + lines[lines.length - 1];
    }

    @Test
    public void scannedPayloadAddsTheRecorder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        startServer(1, "general", 10);
        MainActivity main = startMain();
        scan(main, server.newAddDevicePayload(300));
        assertEquals("设备未连接: 请先连接采集设备!", answer());

        pair(RECORDER, "Recorder");
        store(s -> s.recorderBtAddr = RECORDER);
        scan(main, server.newAddDevicePayload(300));
        assertEquals("添加设备成功！", answer());
        assertEquals(RECORDER, server.addedDevices.get(0));

        scan(main, "{\"eventType\":\"dataDelivery\",\"eventContent\":\"resquestAddDev\",\"token\":\"unknown\"}");
        assertEquals("数据错误: 二维码过期(1)！", answer());
        scan(main, server.newAddDevicePayload(-1));
        assertEquals("数据错误: 二维码过期(2)！", answer());
        scan(main, "冷链运输");
        assertEquals("扫描结果: 冷链运输", answer());
    }
}
