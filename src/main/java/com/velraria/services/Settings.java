/*
 * A plain holder with one public String field per setting and no defaults, so a new instance has
 * every field null. Flags and numbers are kept as text such as "true" or "1" and are parsed by
 * whoever reads them. The tests load one, change a few fields and save it back, so fields they do
 * not touch keep their stored values.
 */
package com.velraria.services;

/**
 * One set of settings as Sp saves and loads it; every value is kept as a string.
 */
public class Settings {
    /**
     * Frame rows, saved readings and uploads carry this value: a mainId of TRUCK1 heads a row as
     * TRUCK1[7], is saved as uid and is uploaded at index 4.
     */
    public String mainId;
    public String channel;
    public String pwd;
    /**
     * Added to each temperature reading: with 1.5 stored, a frame of 29.0 is shown as 30.5.
     */
    public String tem;
    public String temUp;
    public String temDown;
    public String hum;
    public String humUp;
    public String humDown;
    public String telOne;
    public String telTwo;
    public String telThree;
    public String telFour;
    public String telFive;
    public String deliveryName;
    public String receiveName;
    public String transportName;
    public String transportTime;
    public String transportTemperature;
    public String extendInfo;
    /**
     * Read as a number by the app; with "1" stored, the tests see at least two saves from one
     * frame within ten seconds.
     */
    public String dataSaveNormalInterval;
    public String dataSaveWarningInterval;
    public String printSecondsEnabled;
    public String deliveryCompanyName;
    public String receivingCompanyName;
    public String humidityEnabled;
    public String extraInfo;
    public String devId;
    public String printerBtAddr;
    public String recorderBtAddr;
    /**
     * "true" after a device is tapped and connected, and "false" after the recorder is closed, as
     * the tests check.
     */
    public String printerBtNeedKeepConnective;
    public String recorderBtNeedKeepConnective;
    /**
     * Epoch seconds as decimal text; AppTest stores the current second here.
     */
    public String lastUpdateChkTime;
    public String userIgnoredVerNumber;
    public String isInternalTesting;
    public String needNextTimeReminder;
}
