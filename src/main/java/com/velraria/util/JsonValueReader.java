package com.velraria.util;

public class JsonValueReader {

  public static String getString(com.a.a.e jsonObject, String key) {
    String rtn = null;
    if (jsonObject.containsKey(key)) {
      if (jsonObject.get(key) != null) {
        rtn = jsonObject.get(key).toString();
      }
    }
    return rtn;
  }

  public static Integer getInteger(com.a.a.e jsonObject, String key) {
    Integer rtn = null;
    if (jsonObject.containsKey(key)) {
      if (jsonObject.get(key) != null) {
        rtn = jsonObject.m(key);
      }
    }
    return rtn;
  }

  public static Boolean getBoolean(com.a.a.e jsonObject, String key) {
    Boolean rtn = null;
    if (jsonObject.containsKey(key)) {
      if (jsonObject.get(key) != null) {
        rtn = jsonObject.f(key);
      }
    }
    return rtn;
  }
}
