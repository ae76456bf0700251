/*
 * Reads an update description from a fastjson object into final fields through JsonValueReader,
 * which yields null for any key that is absent or mapped to null. The constructor then decides two
 * flags: valid is true only when all eleven fields came back non-null, and updatable compares the
 * offered version number with the version code the caller passes in. dump writes every field and
 * both flags to the debug log under the AutoUpdate tag.
 */
package com.velraria.util;

import android.util.Log;

public class AutoUpdateInfo {
	public final Integer releaseTime;
	public final Integer appSize;
	public final Integer verNumber;
	public final String releaseType;
	public final String updateType;
	public final String appName;
	public final String versionName;
	public final String hashVal;
	public final String downloadUrl;
	public final String updateContent;
	public final String thirdExtraString;

	/**
	 * Left false when the constructor returns early on a missing field.
	 */
	public boolean valid;
	/**
	 * Only computed when valid is true; otherwise it keeps the default false.
	 */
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
		versionName = JsonValueReader.getString(jsonObject, "");
		hashVal = JsonValueReader.getString(jsonObject, "hashVal");
		downloadUrl = JsonValueReader.getString(jsonObject, "downloadUrl");
		updateContent = JsonValueReader.getString(jsonObject, "");
		thirdExtraString = JsonValueReader.getString(jsonObject, "");

		// validity checking
		for (Object obj : new Object[] { releaseType, releaseTime, updateType, appName, appSize, versionName,
				verNumber, hashVal, downloadUrl, updateContent, thirdExtraString }) {
			// The first null field ends the constructor at once, so valid stays false and
			// updatable is never set.
			if (obj == null) {
				valid = false;
				return;
			}
		}
		valid = true;
		// Safe to unbox here because the loop proved verNumber non-null; for example, verNumber 12
		// against a current code of 11 gives true, and 11 against 11 gives false.
		updatable = (verNumber > currentVersionCode);
	}

	public void dump() {
		Log.d("AutoUpdate", " releaseTime    : " + releaseTime);
		Log.d("AutoUpdate", " appSize        : " + appSize);
		Log.d("AutoUpdate", " verNumber      : " + verNumber);
		Log.d("AutoUpdate", " releaseType    : " + releaseType);
		Log.d("AutoUpdate", " updateType     : " + updateType);
		Log.d("AutoUpdate", " appName        : " + appName);
		Log.d("AutoUpdate", "" + versionName);
		Log.d("AutoUpdate", " hashVal        : " + hashVal);
		Log.d("AutoUpdate", " downloadUrl    : " + downloadUrl);
		Log.d("AutoUpdate", "" + updateContent);
		Log.d("AutoUpdate", "" + thirdExtraString);
		Log.d("AutoUpdate", " isValid        : " + valid);
		Log.d("AutoUpdate", "" + updatable);
		Log.d("AutoUpdate", " lCurrentVerCode: " + currentVersionCode);
	}
}
