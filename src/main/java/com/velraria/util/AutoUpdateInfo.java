package com.velraria.util;

import android.util.Log;

public class AutoUpdateInfo {
	public final Integer releaseTime;
	public final Integer appSize;
	public final Integer verNumber;
	public final String releaseType;
	public final String updateType;
	public final String appName;
	public final String extraString;
	public final String hashVal;
	public final String downloadUrl;
	public final String secondExtraString;
	public final String thirdExtraString;

	public boolean valid;
	public boolean updatable;

	private final int currentVersionCode;

	public AutoUpdateInfo(com.alibaba.fastjson.JSONObject jsonObject, int iVersionCode) {
		// current version code
		currentVersionCode = iVersionCode;

		releaseTime = JsonValueReader.getInteger(jsonObject, "releaseTime");
		appSize = JsonValueReader.getInteger(jsonObject, "appSize");
		verNumber = JsonValueReader.getInteger(jsonObject, "verNumber");
		releaseType = JsonValueReader.getString(jsonObject, "releaseType");
		updateType = JsonValueReader.getString(jsonObject, "updateType");
		appName = JsonValueReader.getString(jsonObject, "appName");
		extraString = JsonValueReader.getString(jsonObject, "");
		hashVal = JsonValueReader.getString(jsonObject, "hashVal");
		downloadUrl = JsonValueReader.getString(jsonObject, "downloadUrl");
		secondExtraString = JsonValueReader.getString(jsonObject, "");
		thirdExtraString = JsonValueReader.getString(jsonObject, "");

		// validity checking
		for (Object obj : new Object[] { releaseType, releaseTime, updateType, appName, appSize, extraString,
				verNumber, hashVal, downloadUrl, secondExtraString, thirdExtraString }) {
			if (obj == null) {
				valid = false;
				return;
			}
		}
		valid = true;
		updatable = (verNumber > currentVersionCode);
	}

	public void dump() {
		Log.d("AutoUpdate", " releaseTime    : " + releaseTime);
		Log.d("AutoUpdate", " appSize        : " + appSize);
		Log.d("AutoUpdate", " verNumber      : " + verNumber);
		Log.d("AutoUpdate", " releaseType    : " + releaseType);
		Log.d("AutoUpdate", " updateType     : " + updateType);
		Log.d("AutoUpdate", " appName        : " + appName);
		Log.d("AutoUpdate", "" + extraString);
		Log.d("AutoUpdate", " hashVal        : " + hashVal);
		Log.d("AutoUpdate", " downloadUrl    : " + downloadUrl);
		Log.d("AutoUpdate", "" + secondExtraString);
		Log.d("AutoUpdate", "" + thirdExtraString);
		Log.d("AutoUpdate", " isValid        : " + valid);
		Log.d("AutoUpdate", "" + updatable);
		Log.d("AutoUpdate", " lCurrentVerCode: " + currentVersionCode);
	}
}
