/*
 * Decodes one raw byte frame into a node reading. Byte 3 gives the id, and bytes 6–7 and 8–9 are
 * read high byte first as 16-bit raw temperature and humidity. Both are scaled to doubles and
 * stored as strings cut to two decimals. The constructor runs setTem and then setHum, so errCode
 * ends as 2 if humidity is out of range, otherwise 1 if temperature is, otherwise 0. Field
 * initializers stamp the creation time before the constructor body runs. The setAjust methods
 * replace a value and apply the same truncation.
 */
package com.velraria.bean;

import com.velraria.util.DateUtils;
import com.velraria.util.Logger;

public class Hum {
	String TAG = Hum.class.getSimpleName();
	public int errCode = 0;
	private int in_time = DateUtils.currentUnixTime();
	private String timeString = DateUtils.formatUnixTime(in_time);
	private String id;
	private byte[] data;
	private String tem;
	private String hum;

	public Hum(byte[] data) {
		super();
		// data[3] is read before any length check, so data must be non-null and have at least four
		// bytes.
		id = (data[3] & 0xFF) + "";
		this.data = data;
		tem = setTem() + "";
		hum = setHum() + "";

		// This truncates rather than rounds: raw 24576 gives 19.045, which is cut to "19.04". A
		// string with fewer than two decimals, such as "0.0", is kept whole.
		if (tem.indexOf(".") > 0) {
			if (tem.length() < (tem.indexOf(".") + 3)) {
				tem = tem.substring(0, tem.length());
			} else {
				tem = tem.substring(0, tem.indexOf(".") + 3);
			}
		} else {
			tem = "0.00";
		}
		if (hum.indexOf(".") > 0) {
			if (hum.length() < (hum.indexOf(".") + 3)) {
				hum = hum.substring(0, hum.length());
			} else {
				hum = hum.substring(0, hum.indexOf(".") + 3);
			}
		} else {
			hum = "0.000";
		}
	}

	public int getIn_time() {
		return in_time;
	}

	public String getTimeString() {
		return timeString;
	}

	public String getId() {
		return id;
	}

	public String getTem() {
		return tem;
	}

	private double setTem() {
		double tem = 0;
		if (data != null && data.length >= 11) {
			int tem_s = unsignedByteToInt(data[6]) * 256 + unsignedByteToInt(data[7]);

			Logger.debug(TAG, "tem=" + tem_s);
			tem = -46.85 + (0.00268127441406250 * tem_s);
			if (tem < -40 || tem > 85) {
				errCode = 1;
			}
		}
		return tem;
	}

	public String getHum() {
		return hum;
	}

	public void setAjustHum(double ajustHum) {
		hum = ajustHum + "";
		if (hum.indexOf(".") > 0) {
			if (hum.length() < (hum.indexOf(".") + 3)) {
				hum = hum.substring(0, hum.length());
			} else {
				hum = hum.substring(0, hum.indexOf(".") + 3);
			}
		} else {
			hum = "0.000";
		}
	}

	public void setAjustTem(double ajustTem) {
		tem = ajustTem + "";
		if (tem.indexOf(".") > 0) {
			if (tem.length() < (tem.indexOf(".") + 3)) {
				tem = tem.substring(0, tem.length());
			} else {
				tem = tem.substring(0, tem.indexOf(".") + 3);
			}
		} else {
			tem = "0.00";
		}
	}

	private double setHum() {
		double hum = 100;
		if (data != null && data.length >= 11) {
			int hum_s = unsignedByteToInt(data[8]) * 256 + unsignedByteToInt(data[9]);
			Logger.debug(TAG, "hum=" + hum_s);
			// This is computed in float and then widened to double: raw 32768 gives -6 + 125 × 0.5
			// = 56.5.
			hum = (-6 + 125 * (hum_s / 65536f));
			if (hum < 0 || hum > 100) {

				errCode = 2;
			}
			if (hum > 100) {
				hum = 100;
			}
		} else {
			hum = 0;
		}
		return hum;
	}

	private int unsignedByteToInt(byte b) {
		Logger.debug(TAG, "byte=" + (b & 0xFF));
		return b & 0xFF;
	}

	public String toString(String device) {
		return device + this.id + ",温度:" + this.tem + "℃,湿度:" + this.hum + "%" + "\n时间:" + this.timeString;
	}

	public String toViewFormatString(String device, boolean isShowHum) {
		if (!isShowHum) {
			return device + "[" + this.id + "] 温度:" + this.tem + "℃" + "\n时间:" + this.timeString;
		} else {
			return device + "[" + this.id + "] 温度:" + this.tem + "℃ 湿度:" + this.hum + "%" + "\n时间:" + this.timeString;
		}
	}
}
