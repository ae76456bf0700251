/*
 * Shows system information: a version line built from the app's version name and code, a QR code
 * drawn as a button's background, and several rows that share one click listener. Each click on
 * those rows appends a letter to clickSequence. When the letters match the nine-letter target, the
 * internal-testing flag in the stored Settings flips, the version line gains or loses its suffix,
 * and the sequence resets. Two static helpers fill a bitmap's background or swap one pixel color.
 */
package com.velraria.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velraria.util.AppInfo;
import com.velraria.util.QrCodeGenerator;
import com.velraria.services.Sp;
import com.velraria.services.Settings;
import com.tech.humiture.R;

public class SysInfoActivity extends Activity{

	/**
	 * One listener instance for all seven views, so every click feeds the same clickSequence.
	 */
	final ClickListener clickListener = new ClickListener();
	/**
	 * Built once in onCreate; the listener reuses it when redrawing the version line after a
	 * toggle.
	 */
	String versionInfo;
	/**
	 * Set to empty in onCreate; holds the letters of the clicks so far.
	 */
	String clickSequence;


	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Each view adds one letter: title i, official site s, phone p, email m, version v,
			// tail a. The QR button adds none, so it leaves a valid partial sequence intact.
			switch (v.getId())
			{
				case R.id.tv_title:
					Log.d("AutoUpdate", "onclick id: tv_title");
					clickSequence = clickSequence + "i";
					break;
				case R.id.tv_official_site:
					Log.d("AutoUpdate", "onclick id: tv_official_site");
					clickSequence = clickSequence + "s";
					break;
				case R.id.tv_support_phone:
					Log.d("AutoUpdate", "onclick id: tv_support_phone");
					clickSequence = clickSequence + "p";
					break;
				case R.id.tv_support_email:
					Log.d("AutoUpdate", "onclick id: tv_support_email");
					clickSequence = clickSequence + "m";
					break;
				case R.id.tv_app_ver:
					Log.d("AutoUpdate", "onclick id: tv_app_ver");
					clickSequence = clickSequence + "v";
					break;
				case R.id.btn_qr_code:
					Log.d("AutoUpdate", "onclick id: btn_qr_code");
					break;
				case R.id.tv_tail:
					Log.d("AutoUpdate", "onclick id: tv_tail");
					clickSequence = clickSequence + "a";
					break;

				default:
					break;
			}

			// 按特定顺序点击后切换内测状态
			if(clickSequence.equals("ipiismvai"))
			{
				// For example, title, phone, title, title, site, email, version, tail, title
				// spells the target and toggles the flag.
				TextView tvAppVer = (TextView)findViewById(R.id.tv_app_ver);
				// The new state is the negation of the stored flag, read fresh from Sp.
				boolean enableInnerTest = !Boolean.parseBoolean(Sp.getInstance().loadDefault().isInternalTesting);
				if(enableInnerTest)
				{
					tvAppVer.setText(versionInfo + "内测");
				}
				else
				{
					tvAppVer.setText(versionInfo);
				}

				// Settings are loaded fresh here, so only isInternalTesting changes on this object
				// before it is saved.
				Settings st = Sp.getInstance().loadDefault();
				st.isInternalTesting = String.valueOf(enableInnerTest);
				Sp.getInstance().saveDefault(st);
				clickSequence = "";
			}
			else if(!"ipiismvai".startsWith(clickSequence))
			{
				// A wrong click restarts from empty rather than from that click: "ipi" plus email
				// gives "ipim", which no longer prefixes the target, so the next title click
				// starts over at "i".
				clickSequence = "";
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_info_2);

        clickSequence = "";
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        ImageButton btQrCode = (ImageButton)findViewById(R.id.btn_qr_code);
        TextView tvOfficialSite = (TextView)findViewById(R.id.tv_official_site);
        TextView tvSupportPhone = (TextView)findViewById(R.id.tv_support_phone);
        TextView tvSupportEmail = (TextView)findViewById(R.id.tv_support_email);
        TextView tvAppVer = (TextView)findViewById(R.id.tv_app_ver);
        TextView tvTail = (TextView)findViewById(R.id.tv_tail);

        versionInfo = "系统版本：" + AppInfo.getVersionName(getApplicationContext()) + "(" + AppInfo.getVersionCode(getApplicationContext()) + ")";
		// The suffix appears only when the stored flag parses as true; a missing value or anything
		// other than "true" shows the plain version.
		boolean enableInnerTest = Boolean.parseBoolean(Sp.getInstance().loadDefault().isInternalTesting);
		if(enableInnerTest)
		{
			tvAppVer.setText(versionInfo + "内测");
		}
		else
		{
			tvAppVer.setText(versionInfo);
		}



        String data = "http://www.vendor.example/";
      	// Generated from data at 512 by 512 pixels, passing the logo bitmap, black and rgb(241,
      	// 241, 241), and set as the button's background.
      	Bitmap p = QrCodeGenerator.createQrBitmap(data, 512, 512, BitmapFactory.decodeResource(getResources(), R.drawable.logo660shadow), Color.BLACK, Color.rgb(241, 241, 241));
       	BitmapDrawable bd = new BitmapDrawable(getResources(), p);
      	btQrCode.setBackground(bd);

		tvTitle.setOnClickListener(clickListener);
		tvAppVer.setOnClickListener(clickListener);
		btQrCode.setOnClickListener(clickListener);
		tvOfficialSite.setOnClickListener(clickListener);
		tvSupportPhone.setOnClickListener(clickListener);
		tvSupportEmail.setOnClickListener(clickListener);
		tvTail.setOnClickListener(clickListener);
    }

	/**
	 * Returns a new bitmap with the same size and config as srcMap. It is painted with
	 * backgroundColor and then overdrawn with srcMap, so transparent areas of the source show the
	 * color; the source is not changed.
	 */
	public static Bitmap fillBackground(int backgroundColor, Bitmap srcMap) {
		Paint p = new Paint();
		p.setColor(backgroundColor);
		Bitmap resultBitmap = Bitmap.createBitmap(
				srcMap.getWidth(), srcMap.getHeight(), srcMap.getConfig());
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawRect(0, 0, srcMap.getWidth(), srcMap.getHeight(), p);
		canvas.drawBitmap(srcMap, 0, 0, p);
		return resultBitmap;
	}

	// 将指定颜色的像素点替换成其他颜色
	public static Bitmap replacePixelColor(Bitmap bmp, int srcColor, int dstColor) {
		// Works on a mutable ARGB_8888 copy, so the input bitmap stays untouched. A pixel is
		// replaced only on an exact match of all four channels, so a color that differs only in
		// alpha is kept.
		Bitmap resultBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

		int w = resultBmp.getWidth();
		int h = resultBmp.getHeight();

		// Visits every pixel with one getPixel call each; a 512 by 512 bitmap means 262,144
		// checks.
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int pixelColor = resultBmp.getPixel(i,j);
				if (pixelColor == srcColor) {
					resultBmp.setPixel(i, j, dstColor);
				}
			}
		}
		return resultBmp;
	}
}
