/*
 * Process-wide settings store over the private SharedPreferences file "mySetting". init creates
 * the single instance once from a Context, and getInstance returns it. save and load copy every
 * field of a Settings object to and from string-valued keys, and each key can carry a prefix so
 * that separate sets can sit side by side. The empty prefix is the default set. After each save,
 * the registered OnSp listener is called with the freshly reloaded default set.
 */
package com.velraria.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class Sp {
    /**
     * These strings are the stored preference keys. Changing one leaves values saved under the old
     * text unreachable, and load then returns that field's default.
     */
    private static final String KEY_PRINT_SECONDS_ENABLED = "Print_Seconds_Enabled";
    private static final String KEY_DELIVERY_COMPANY_NAME = "delivery_company_name";
    private static final String KEY_RECEIVING_COMPANY_NAME = "receiving_company_name";
    private static final String KEY_HUMIDITY_ENABLED = "humidity_enabled";
    private static final String KEY_EXTRA_INFO = "extra_info";
    private static final String KEY_DEV_ID = "dev_id";
    private static final String KEY_PRINTER_BT_ADDR = "printer_bt_addr";
    private static final String KEY_RECORDER_BT_ADDR = "recorder_bt_addr";
    private static final String KEY_PRINTER_BT_KEEP_CONNECTIVE = "Printer_Bt_Need_Keep_Connective";
    private static final String KEY_RECORDER_BT_KEEP_CONNECTIVE = "Recorder_Bt_Need_Keep_Connective";
    private static final String KEY_LAST_UPDATE_CHECK_TIME = "last_update_chk_time";
    private static final String KEY_USER_IGNORED_VERSION = "User_Ignored_Ver_Number";
    private static final String KEY_IS_INTERNAL_TESTING = "Is_Internal_Testing";
    private static final String KEY_NEED_NEXT_TIME_REMINDER = "Need_Next_Time_Reminder";
    private static final String KEY_MAIN_ID = "main_id";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_CHANNEL = "channal";
    private static final String KEY_TEM = "tem";
    private static final String KEY_TEM_UP = "tem_up";
    private static final String KEY_TEM_DOWN = "tem_down";
    private static final String KEY_HUM = "hum";
    private static final String KEY_HUM_UP = "hum_up";
    private static final String KEY_HUM_DOWN = "hum_down";
    private static final String KEY_TEL_ONE = "tel_one";
    private static final String KEY_TEL_TWO = "tel_two";
    private static final String KEY_TEL_THREE = "tel_three";
    private static final String KEY_TEL_FOUR = "tel_four";
    private static final String KEY_TEL_FIVE = "tel_five";
    private static final String KEY_RECEIVE_NAME = "receive_name";
    private static final String KEY_DELIVERY_NAME = "delivery_name";
    private static final String KEY_TRANSPORT_NAME = "transport_name";
    private static final String KEY_TRANSPORT_TIME = "transport_time";
    private static final String KEY_TRANSPORT_TEMPERATURE = "transport_temperature";
    private static final String KEY_EXTEND_INFO = "extendInfo";
    private static final String KEY_DATA_SAVE_NORMAL_INTERVAL = "Data_Save_Normal_Interval";
    private static final String KEY_DATA_SAVE_WARNING_INTERVAL = "Data_Save_Warning_Interval";

    /**
     * Gets onSettingsChanged after every save; it must be set before save is called, since save
     * invokes it without a check.
     */
    OnSp listener;
    Context context;
    SharedPreferences preferences;
    /**
     * One editor is created in the constructor and reused by every save, each of which adds its
     * values and then commits.
     */
    SharedPreferences.Editor editor;
    /**
     * Stays null until init runs, so getInstance called before init returns null.
     */
    private static Sp instance = null;

    /**
     * Later calls are ignored, so the Context from the first call is kept for the life of the
     * process.
     */
    public static void init(final Context context) {
        if (instance == null) {
            instance = new Sp(context);
        }
    }

    /**
     * Resolves a string resource through the Context that was given to init.
     */
    public String getString(@StringRes int resId) {
        return instance.context.getResources().getString(resId);
    }

    /**
     * Shows a long toast with the stored Context; Toast needs a thread with a Looper, normally the
     * main thread.
     */
    public void showToast(String s) {
        Toast.makeText(instance.context, s, Toast.LENGTH_LONG).show();
    }

    public static Sp getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setListener(OnSp listener) {
        this.listener = listener;
    }

    /**
     * Private, so instances come only from init.
     */
    private Sp(final Context context) {
        this.context = context;
        // MODE_PRIVATE limits access to the file to this app.
        preferences = context.getSharedPreferences("mySetting", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * The empty prefix makes the default set use the bare key names, such as "main_id".
     */
    public void saveDefault(Settings values) {
        save("", values);
    }

    public Settings loadDefault() {
        return load("");
    }

    /**
     * suffix is prepended, not appended: suffix "b2" stores mainId under "b2main_id".
     */
    public void save(String suffix, Settings values) {
        // A null field goes to putString, which Android treats like remove, so the next load
        // returns that key's default.
        editor.putString(suffix + KEY_MAIN_ID, values.mainId);
        editor.putString(suffix + KEY_CHANNEL, values.channel);
        editor.putString(suffix + KEY_PWD, values.pwd);
        editor.putString(suffix + KEY_TEM, values.tem);
        editor.putString(suffix + KEY_TEM_UP, values.temUp);
        editor.putString(suffix + KEY_TEM_DOWN, values.temDown);
        editor.putString(suffix + KEY_HUM, values.hum);
        editor.putString(suffix + KEY_HUM_UP, values.humUp);
        editor.putString(suffix + KEY_HUM_DOWN, values.humDown);
        editor.putString(suffix + KEY_TEL_ONE, values.telOne);
        editor.putString(suffix + KEY_TEL_TWO, values.telTwo);
        editor.putString(suffix + KEY_TEL_THREE, values.telThree);
        editor.putString(suffix + KEY_TEL_FOUR, values.telFour);
        editor.putString(suffix + KEY_TEL_FIVE, values.telFive);
        editor.putString(suffix + KEY_DELIVERY_NAME, values.deliveryName);
        editor.putString(suffix + KEY_RECEIVE_NAME, values.receiveName);
        editor.putString(suffix + KEY_TRANSPORT_NAME, values.transportName);
        editor.putString(suffix + KEY_TRANSPORT_TIME, values.transportTime);
        editor.putString(suffix + KEY_TRANSPORT_TEMPERATURE, values.transportTemperature);
        editor.putString(suffix + KEY_EXTEND_INFO, values.extendInfo);
        editor.putString(suffix + KEY_DATA_SAVE_NORMAL_INTERVAL, values.dataSaveNormalInterval);
        editor.putString(suffix + KEY_DATA_SAVE_WARNING_INTERVAL, values.dataSaveWarningInterval);
        editor.putString(suffix + KEY_PRINT_SECONDS_ENABLED, values.printSecondsEnabled);
        editor.putString(suffix + KEY_DELIVERY_COMPANY_NAME, values.deliveryCompanyName);
        editor.putString(suffix + KEY_RECEIVING_COMPANY_NAME, values.receivingCompanyName);
        editor.putString(suffix + KEY_HUMIDITY_ENABLED, values.humidityEnabled);
        editor.putString(suffix + KEY_EXTRA_INFO, values.extraInfo);
        editor.putString(suffix + KEY_DEV_ID, values.devId);
        editor.putString(suffix + KEY_PRINTER_BT_ADDR, values.printerBtAddr);
        editor.putString(suffix + KEY_RECORDER_BT_ADDR, values.recorderBtAddr);
        editor.putString(suffix + KEY_PRINTER_BT_KEEP_CONNECTIVE, values.printerBtNeedKeepConnective);
        editor.putString(suffix + KEY_RECORDER_BT_KEEP_CONNECTIVE, values.recorderBtNeedKeepConnective);
        editor.putString(suffix + KEY_LAST_UPDATE_CHECK_TIME, values.lastUpdateChkTime);
        editor.putString(suffix + KEY_USER_IGNORED_VERSION, values.userIgnoredVerNumber);
        editor.putString(suffix + KEY_IS_INTERNAL_TESTING, values.isInternalTesting);
        editor.putString(suffix + KEY_NEED_NEXT_TIME_REMINDER, values.needNextTimeReminder);
        // commit writes to disk synchronously before the listener runs, and its boolean result is
        // ignored.
        editor.commit();
        // The listener always gets the default set, so after save("b2", v) it receives the default
        // values rather than v.
        listener.onSettingsChanged(loadDefault());
    }

    /**
     * Builds a fresh Settings in which each missing key falls back to its own default, so an
     * unknown prefix yields a full set of defaults.
     */
    public Settings load(String suffix) {
        Settings vs = new Settings();

        vs.mainId = preferences.getString(suffix + KEY_MAIN_ID, "");
        vs.channel = preferences.getString(suffix + KEY_CHANNEL, "测点");
        vs.pwd = preferences.getString(suffix + KEY_PWD, "123456");
        vs.tem = preferences.getString(suffix + KEY_TEM, "");
        vs.temUp = preferences.getString(suffix + KEY_TEM_UP, "150.0");
        vs.temDown = preferences.getString(suffix + KEY_TEM_DOWN, "-100.0");
        vs.hum = preferences.getString(suffix + KEY_HUM, "");
        vs.humUp = preferences.getString(suffix + KEY_HUM_UP, "150.0");
        vs.humDown = preferences.getString(suffix + KEY_HUM_DOWN, "-100.0");
        vs.telOne = preferences.getString(suffix + KEY_TEL_ONE, "");
        vs.telTwo = preferences.getString(suffix + KEY_TEL_TWO, "");
        vs.telThree = preferences.getString(suffix + KEY_TEL_THREE, "");
        vs.telFour = preferences.getString(suffix + KEY_TEL_FOUR, "");
        vs.telFive = preferences.getString(suffix + KEY_TEL_FIVE, "");
        vs.receiveName = preferences.getString(suffix + KEY_RECEIVE_NAME, "");
        vs.deliveryName = preferences.getString(suffix + KEY_DELIVERY_NAME, "");
        vs.transportName = preferences.getString(suffix + KEY_TRANSPORT_NAME, "");
        vs.transportTemperature = preferences.getString(suffix + KEY_TRANSPORT_TEMPERATURE, "");
        vs.transportTime = preferences.getString(suffix + KEY_TRANSPORT_TIME, "");
        vs.extendInfo = preferences.getString(suffix + KEY_EXTEND_INFO, "");
        // The interval defaults are numbers held as text, "300" for normal and "120" for warning,
        // so readers must parse them.
        vs.dataSaveNormalInterval = preferences.getString(suffix + KEY_DATA_SAVE_NORMAL_INTERVAL, "300");
        vs.dataSaveWarningInterval = preferences.getString(suffix + KEY_DATA_SAVE_WARNING_INTERVAL, "120");
        // Flags are the strings "true" or "false", not booleans; humidityEnabled defaults to
        // "true" and every other flag to "false".
        vs.printSecondsEnabled = preferences.getString(suffix + KEY_PRINT_SECONDS_ENABLED, "false");
        vs.deliveryCompanyName = preferences.getString(suffix + KEY_DELIVERY_COMPANY_NAME, "");
        vs.receivingCompanyName = preferences.getString(suffix + KEY_RECEIVING_COMPANY_NAME, "");
        vs.humidityEnabled = preferences.getString(suffix + KEY_HUMIDITY_ENABLED, "true");
        vs.extraInfo = preferences.getString(suffix + KEY_EXTRA_INFO, "");
        vs.devId = preferences.getString(suffix + KEY_DEV_ID, "");
        vs.printerBtAddr = preferences.getString(suffix + KEY_PRINTER_BT_ADDR, "");
        vs.recorderBtAddr = preferences.getString(suffix + KEY_RECORDER_BT_ADDR, "");
        vs.printerBtNeedKeepConnective = preferences.getString(suffix + KEY_PRINTER_BT_KEEP_CONNECTIVE, "false");
        vs.recorderBtNeedKeepConnective = preferences.getString(suffix + KEY_RECORDER_BT_KEEP_CONNECTIVE, "false");
        // lastUpdateChkTime and userIgnoredVerNumber read as "0" until they are first saved.
        vs.lastUpdateChkTime = preferences.getString(suffix + KEY_LAST_UPDATE_CHECK_TIME, "0");
        vs.userIgnoredVerNumber = preferences.getString(suffix + KEY_USER_IGNORED_VERSION, "0");
        vs.isInternalTesting = preferences.getString(suffix + KEY_IS_INTERNAL_TESTING, "false");
        vs.needNextTimeReminder = preferences.getString(suffix + KEY_NEED_NEXT_TIME_REMINDER, "false");

        return vs;
    }

    /**
     * Settings-change callback; it runs on whichever thread called save.
     */
    public interface OnSp {
        void onSettingsChanged(Settings values);
    }
}
