/*
 * Reads values from a fastjson JSONObject without failing on missing data: each getter returns
 * null when the key is absent or mapped to null, and otherwise the converted value. The object
 * itself must not be null, since containsKey is called on it.
 */
package com.velraria.util;

public class JsonValueReader {

  public static String getString(com.alibaba.fastjson.JSONObject jsonObject, String key) {
    String rtn = null;
    if (jsonObject.containsKey(key)) {
      if (jsonObject.get(key) != null) {
        // toString turns any stored value into text, so a number or nested object is returned as a
        // string.
        rtn = jsonObject.get(key).toString();
      }
    }
    return rtn;
  }

  public static Integer getInteger(com.alibaba.fastjson.JSONObject jsonObject, String key) {
    Integer rtn = null;
    if (jsonObject.containsKey(key)) {
      if (jsonObject.get(key) != null) {
        rtn = jsonObject.getInteger(key);
      }
    }
    return rtn;
  }

  public static Boolean getBoolean(com.alibaba.fastjson.JSONObject jsonObject, String key) {
    Boolean rtn = null;
    if (jsonObject.containsKey(key)) {
      if (jsonObject.get(key) != null) {
        rtn = jsonObject.getBoolean(key);
      }
    }
    return rtn;
  }
}
