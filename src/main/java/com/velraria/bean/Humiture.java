/*
 * Holds one stored temperature and humidity record as strings, keyed by uid and subid. The
 * five-argument constructor derives the display time and the print time from the Unix seconds,
 * once. The no-argument constructor and setIn_time leave both times unset or unchanged, so the
 * format methods may print null for them.
 */
package com.velraria.bean;

import com.velraria.util.DateUtils;

public class Humiture {
	private String uid;
	private String subid;
	private String tem;
	private String hum;
	private String in_time;
	private String time;
	private String print_time;

	public Humiture() {
		super();
	}

	public Humiture(String tem, String hum, String uid, String subid, int in_time) {
		super();
		this.tem = tem;
		this.hum = hum;
		this.uid = uid;
		this.subid = subid;
		// The seconds are stored as decimal text. print_time is formatted from this string, while
		// time is formatted from the int.
		this.in_time = in_time + "";
		this.time = DateUtils.formatUnixTime(in_time);
		this.print_time = DateUtils.formatUnixTimeIso(this.in_time);
	}

	public String getTem() {
		return tem;
	}

	public void setTem(String tem) {
		this.tem = tem;
	}

	public String getHum() {
		return hum;
	}

	public void setHum(String hum) {
		this.hum = hum;
	}

	public String getIn_time() {
		return in_time;
	}

	public String getPrint_time() {
		return this.print_time;
	}

	public void setIn_time(String in_time) {
		this.in_time = in_time;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSubid() {
		return subid;
	}

	public void setSubid(String subid) {
		this.subid = subid;
	}

	public String toString(String device) {
		return device + this.subid + ",温度:" + this.tem + "℃,湿度:" + this.hum + "%" + "\n时间:" + time;
	}

	public String toViewFormatString(String device, boolean isShowHum) {
		if (!isShowHum) {
			return device + "[" + this.subid + "] 温度：" + this.tem + "℃" + "\n时间：" + time;
		} else {
			return device + "[" + this.subid + "] 温度：" + this.tem + "℃ 湿度：" + this.hum + "%" + "\n时间：" + time;
		}
	}

	public String printString() {
		// The fields are joined with no separator, and the line ends in CR LF.
		return this.tem + "℃" + this.hum + "%" + this.print_time + "\r\n";
	}
}
