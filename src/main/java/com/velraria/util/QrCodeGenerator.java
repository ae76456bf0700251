/*
 * Encodes text into a QR code bitmap of the requested size with ZXing, using UTF-8, the highest
 * error correction level and no quiet margin. An optional logo is scaled to fit within one fifth
 * of each side and drawn centred over the code; its fully transparent pixels let the QR modules
 * show through. The result is null for empty content or when encoding fails.
 */
package com.velraria.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeGenerator {
	/**
	 * 生成指定内容，指定大小的二维码
	 * 
	 * @param sContents
	 *            二维码的内容
	 * @param iWidth
	 *            生成图片的宽度
	 * @param iHeight
	 *            生成图片的高度
	 * @param logoBitmap
	 *            二维码中央logo，若不需要，填null即可
	 * @param BLACK
	 *            生成图片验证码中黑色区域的颜色
	 * @param WIGHT
	 *            生成图片验证码中白色区域的颜色
	 * @return Bitmap 可用来直接加载展示的图片bitmap，若发生错误，返回null
	 */
	public static Bitmap createQrBitmap(String sContents, int iWidth, int iHeight, Bitmap logoBitmap, int BLACK,
			int WIGHT) {
		Bitmap destBitmap;
		if (TextUtils.isEmpty(sContents)) {
			destBitmap = null;
		} else {
			// With no logo the logo size stays 0, so the mask test below never matches and this
			// centre point is unused.
			int[] maskP = new int[] { iWidth / 2, iHeight / 2 };
			int iLogoWidth = 0;
			int iLogoHeight = 0;

			Bitmap scaledLogoBitmap = null;

			if (logoBitmap != null) {
				Matrix m = new Matrix();

				// For a 500 by 500 code and a 200 by 100 logo, sx is 100 / 200 = 0.5 and sy is 100
				// / 100 = 1.0.
				float sx = (float) 2 * iWidth / 10 / logoBitmap.getWidth();
				float sy = (float) 2 * iHeight / 10 / logoBitmap.getHeight();
				// The smaller factor is used for both axes, keeping the logo's shape and fitting
				// both limits; the example gives a 100 by 50 logo.
				sx = sx < sy ? sx : sy;
				m.postScale(sx, sx);//长和宽放大缩小的比例
				scaledLogoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0,
						logoBitmap.getWidth(), logoBitmap.getHeight(), m, true);
			}

			if (scaledLogoBitmap != null) {
				iLogoWidth = scaledLogoBitmap.getWidth();
				iLogoHeight = scaledLogoBitmap.getHeight();
				// For the example this is (500 - 100) / 2 = 200 and (500 - 50) / 2 = 225.
				maskP = new int[] { (iWidth - iLogoWidth) / 2,
						(iHeight - iLogoHeight) / 2 }; // 中心logo的左上角坐标
			}

			Hashtable<EncodeHintType, Object> hshExParam = new Hashtable<EncodeHintType, Object>();
			hshExParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// Level H lets a code be read with roughly 30 percent of it damaged, well above the at
			// most 4 percent of the area the logo can cover.
			hshExParam.put(EncodeHintType.ERROR_CORRECTION,
					ErrorCorrectionLevel.H);
			// No margin means the modules reach the bitmap's edges.
			hshExParam.put(EncodeHintType.MARGIN, 0);

			BitMatrix matrix;
			try {
				matrix = new MultiFormatWriter().encode(sContents,
						BarcodeFormat.QR_CODE, iWidth, iHeight, hshExParam);
				// Row-major layout: pixel (x, y) sits at index y * iWidth + x, matching the stride
				// passed to setPixels.
				int[] pixels = new int[iWidth * iHeight];
				for (int y = 0; y < iHeight; y++) {
					for (int x = 0; x < iWidth; x++) {
						// 该处若要修改颜色，与二维码本身底色有关的修改以下对应值：
						if (x >= maskP[0] && x < maskP[0] + iLogoWidth
								&& y >= maskP[1] && y < maskP[1] + iLogoHeight) {
							int pixelLogo = scaledLogoBitmap.getPixel(x
									- maskP[0], y - maskP[1]);
							// Only the exact value 0, fully transparent black, counts as a hole;
							// semi-transparent logo pixels are copied as they are.
							if (pixelLogo == 0) {
								pixels[y * iWidth + x] = matrix.get(x, y) ? 
										BLACK: 
										WIGHT;
							} else {
								pixels[y * iWidth + x] = pixelLogo;
							}

						} else {
							// 该处若要修改颜色，与二维码本身底色有关的修改以下对应值：
							pixels[y * iWidth + x] = matrix.get(x, y) ? BLACK
									: WIGHT;
						}
					}
				}

				destBitmap = Bitmap.createBitmap(iWidth, iHeight,
						Bitmap.Config.ARGB_8888);
				destBitmap.setPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
			} catch (WriterException e) {
				// Only WriterException is caught; other runtime errors from encoding or from
				// creating the bitmap reach the caller.
				System.out.print(e);
				destBitmap = null;
			}
		}
		return destBitmap;
	}
}
