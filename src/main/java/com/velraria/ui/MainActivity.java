/*
 * Main screen of a Bluetooth client that pairs with two roles, a printer and a reading recorder,
 * and shows the recorder's readings. The user picks a bonded or discovered device and assigns it a
 * role. The address and a keep-connected flag are saved in Settings, and BluetoothDeviceService
 * keeps that role connected, with a bounded retry window. Everything the service, NetworkMonitor,
 * the delayed-message threads and BellThread report comes back as a Message on the single handler.
 * The handler updates the record list, the status labels, the alarm bell and the update state. The
 * same screen scans QR codes to register the saved recorder with a server, and it checks for,
 * downloads and verifies app updates.
 */
package com.velraria.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.c.a.e;
import com.velraria.util.AppConstants;
import com.velraria.util.AppInfo;
import com.velraria.util.AutoUpdateInfo;
import com.velraria.util.DateUtils;
import com.velraria.util.Logger;
import com.velraria.util.NetworkMonitor;
import com.velraria.adapter.ChatAdapter;
import com.velraria.adapter.DeviceListAdapter;
import com.velraria.bean.Hum;
import com.velraria.bean.SiriListItem;
import com.velraria.bean.deviceListItem;
import com.velraria.dialog.EditDialog;
import com.velraria.dialog.OnButtonDialogListener;
import com.velraria.net.HttpSender;
import com.velraria.net.RequestBuilder;
import com.velraria.net.exception.CodedNetException;
import com.velraria.net.http.HttpResponse;
import com.velraria.net.http.callback.ResponseCallback;
import com.velraria.net.http.client.HttpRequest;
import com.velraria.services.BluetoothDeviceService;
import com.velraria.services.DBManager;
import com.velraria.services.DelayedMessageThread;
import com.velraria.services.Settings;
import com.velraria.services.Sp;
import com.tech.humiture.R;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity {
    public static final String ZXING_CONFIG = "zxingConfig";
    /**
     * Public static connection flags. They are written only by the handler on connected and
     * disconnected messages and read by showDisconnectDialog to decide which buttons to offer;
     * being static they are shared by every instance in the process.
     */
    public static boolean recorderConnected = false;

    public static boolean printerConnected = false;
    /**
     * Request code used when starting the scanner; onActivityResult matches on it before reading
     * the "codedContent" extra.
     */
    private final int scanRequestCode = 10011;
    /**
     * Unix-second time of the last "network not connected" toast; it is static, so the 300-second
     * throttle window is shared across activity instances in the same process.
     */
    private static int lastSyncToastTime;
    /**
     * One request code shared by both permission requests built in this class, the camera/storage
     * one and the SMS one.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private Context context;

    /**
     * Static builder that doubles as a guard: while it is non-null an update dialog is open, so
     * checkForUpdate returns without building a second one; each dialog button and onDestroy reset
     * it to null.
     */
    static AlertDialog.Builder updateDialogBuilder = null;
    /**
     * True between startDiscovery and stopDiscovery; onCreateOptionsMenu reads it to choose the
     * search title and to show or clear the progress view on the refresh item.
     */
    private boolean discovering;

    private BellThread bellThread;
    /**
     * Net alarm count: NODE_OFFLINE adds one, NODE_ONLINE subtracts one, and the bell rings only
     * while it is above zero; nothing clamps it at zero, so surplus online messages push it
     * negative and later offline messages must first bring it back up.
     */
    private int pendingCount;

    /**
     * Created in onCreate with this activity's handler, so every status the service reports
     * arrives in handleMessage; onResume and the menu actions call it and rely on onCreate having
     * run first.
     */
    public static BluetoothDeviceService bluetoothService;

    private TextView humStatusView;
    private TextView printStatusView;
    private String tag = MainActivity.class.getSimpleName();

    private ListView deviceListView;
    /**
     * Rows of the device picker, each built as "name\naddress"; the click listener and
     * connectSavedDevice take the last 17 characters as the address, e.g. "Dev\n00:11:22:33:44:55"
     * yields "00:11:22:33:44:55".
     */
    private ArrayList<SiriListItem> siriItems;
    private ChatAdapter siriAdapter;
    /**
     * Rows of the record list, keyed by deviceListItem.id: readings use the node id, while status
     * texts from appendMessage and onConnectFailed all use id 0, so they overwrite each other.
     */
    private ArrayList<deviceListItem> deviceItems;

    private ListView recordListView;
    private DeviceListAdapter recordAdapter;

    /**
     * Set on the first back press and cleared by a Timer 2000 ms later; a second press inside that
     * window sends the user to the home screen.
     */
    boolean exitPending = false;
    // 隐藏识别列表
    boolean listHidden = false;
    /**
     * Last address handed to connectPrinter or the printer reconnect; the printer disconnect
     * button acts only when it is non-null.
     */
    private String printerAddress;
    /**
     * Last address handed to connectRecorder or the recorder reconnect; the recorder disconnect
     * button acts only when it is non-null.
     */
    private String recorderAddress;
    private boolean printerAutoConnect = false;
    private Sp preferences = null;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Picker click handler. Rows shorter than 17 characters, such as the Chinese no-paired-devices
     * placeholder, are ignored. Otherwise a dialog offers the two roles. Each button first stores
     * that role's keep-connected flag as "true", because connectPrinter and connectRecorder
     * connect only when the flag is true and disconnect otherwise. It then connects with
     * saveAddress true, so the address is remembered for reconnects and auto-connect on discovery.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
                                long id) {
            SiriListItem info = siriItems.get(position);
            final String sInfo = info.message;

            Logger.debug(tag, "device info:" + sInfo + info);
            if (sInfo == null || sInfo.length() < 17) {
                return;
            }

            final String address = sInfo.substring(sInfo.length() - 17);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("连接蓝牙设备");
            builder.setMessage(info.message);
            builder.setPositiveButton(
                    "连接打印机", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            config.printerBtNeedKeepConnective = String.valueOf(true);
                            preferences.saveDefault(config);
                            bluetoothAdapter.cancelDiscovery();
                            connectPrinter(address, true);
                        }
                    });
            builder.setNegativeButton(
                    "连接记录仪", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            config.recorderBtNeedKeepConnective = String.valueOf(true);
                            preferences.saveDefault(config);
                            connectRecorder(address, true);
                        }
                    }
            );

            AlertDialog ad = builder.create();
            ad.show();
        }
    };

    /**
     * Start of the printer's retry window in Unix seconds; null means no window is open.
     * retryConnect opens it at the first failure and closes it on success or after 300 seconds.
     */
    private Integer printerRetryTime = null;
    /**
     * Same retry-window timestamp for the recorder, managed by updateRecorderRetry.
     */
    private Integer recorderRetryTime = null;
    /**
     * Settings loaded in onCreate and reloaded in onResume; its fields are strings, so flags are
     * read with Boolean.parseBoolean, which treats anything but "true" (ignoring case) as false,
     * and every change is written back immediately with saveDefault.
     */
    private Settings config;
    /**
     * Intent chosen by the last menu action; for settings it is only started from the password
     * dialog's listener after the password matches.
     */
    Intent pendingIntent = null;
    EditDialog passwordDialog = null;


    // The Handler that gets information back from the BluetoothService
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            try {
                Logger.debug(tag, msg.toString());
                switch (msg.what) {
                    // A newly found device is appended and scrolled into view, then auto-connected
                    // if its address equals a saved printer or recorder address.
                    case AppConstants.MSG_WHAT_DEVICE_FOUND:
                        siriItems.add((SiriListItem) msg.obj);
                        siriAdapter.notifyDataSetChanged();
                        deviceListView.setSelection(siriItems.size() - 1);
                        connectSavedDevice(((SiriListItem) msg.obj).message);
                        break;

                    case AppConstants.MSG_WHAT_READING_RECEIVED:
                        // 收到记录仪数据
                        msg.arg1 = Integer.valueOf(((Hum) msg.obj).getId());
                        updateDeviceList(deviceItems, true, msg);
                        break;
                    // Recorder dropped: label goes black, a status row is shown, and
                    // updateRecorderRetry either schedules another attempt or does nothing if
                    // keep-connected is off.
                    case AppConstants.MSG_WHAT_RECORDER_DISCONNECTED:
                        humStatusView.setText("记录仪未连接");
                        humStatusView.setTextColor(getResources().getColor(android.R.color.black));
                        recorderConnected = false;
                        appendMessage(msg);
                        // 记录仪断开重试计时
                        updateRecorderRetry(false);
                        break;
                    // Recorder up: label turns red and updateRecorderRetry closes any open retry
                    // window; if keep-connected is off it disconnects again instead.
                    case AppConstants.MSG_WHAT_RECORDER_CONNECTED:
                        humStatusView.setText("记录仪已连接");
                        humStatusView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                        recorderConnected = true;
                        appendMessage(msg);
                        // 记录仪连接，重试计时结束
                        updateRecorderRetry(true);
                        break;
                    // Printer up: mirrors the recorder case, including the disconnect when the
                    // printer's keep-connected flag is off.
                    case AppConstants.MSG_WHAT_PRINTER_CONNECTED:
                        printStatusView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                        printStatusView.setText("打印机已连接");
                        printerConnected = true;
                        appendMessage(msg);
                        updatePrinterRetry(true);
                        break;
                    case AppConstants.MSG_WHAT_PRINTER_DISCONNECTED:
                        printStatusView.setText("打印机未连接");
                        printStatusView.setTextColor(getResources().getColor(android.R.color.black));
                        printerConnected = false;
                        appendMessage(msg);
                        updatePrinterRetry(false);
                        break;
                    case AppConstants.MSG_WHAT_CONNECTING:
                        appendMessage(msg);
                        break;
                    case AppConstants.MSG_WHAT_NO_NETWORK:
                        // The first no-network message always shows a toast because syncFailShown
                        // starts false; after that a toast appears at most once per 300 seconds.
                        if (DateUtils.currentUnixTime() - lastSyncToastTime > 5 * 60 || !syncFailShown) {
                            String syncFail = "网络未连接,数据同步失败！";
                            syncFailShown = true;
                            lastSyncToastTime = DateUtils.currentUnixTime();
                            Toast.makeText(MainActivity.this,
                                    syncFail,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Alarm raised: the count goes up before handleDeviceMessage so the bell
                    // decision sees the new value.
                    case AppConstants.MSG_WHAT_NODE_OFFLINE:
                        // 报警产生
                        pendingCount++;
                        handleDeviceMessage(msg);
                        break;
                    case AppConstants.MSG_WHAT_NODE_ONLINE:
                        // 报警解除
                        pendingCount--;
                        handleDeviceMessage(msg);
                        break;
                    // The three bell images are driven by BellThread: NORMAL and RUNNING alternate
                    // while ringing and CLOSED is posted once when it stops.
                    case AppConstants.MSG_WHAT_BELL_CLOSED:
                        warningBellView.setImageDrawable(getResources().getDrawable(R.drawable.warning_bell_closed));
                        break;
                    case AppConstants.MSG_WHAT_BELL_NORMAL:
                        warningBellView.setImageDrawable(getResources().getDrawable(R.drawable.warning_bell_normal));
                        break;
                    case AppConstants.MSG_WHAT_BELL_RUNNING:
                        warningBellView.setImageDrawable(getResources().getDrawable(R.drawable.warning_bell_running));
                        break;
                    case AppConstants.MSG_WHAT_VERSION_CHECK_FAILED:
                        // A failed check still stamps and saves the check time, so the last-check
                        // time advances whether or not the server answered.
                        config.lastUpdateChkTime = String.valueOf(DateUtils.currentUnixTime());
                        preferences.saveDefault(config);
                        break;
                    // needNextTimeReminder becomes "false" for an updatable version and "true" for
                    // a valid but not updatable one; checkForUpdate then decides whether to show a
                    // dialog or download.
                    case AppConstants.MSG_WHAT_VERSION_INFO_RECEIVED:
                        config.lastUpdateChkTime = String.valueOf(DateUtils.currentUnixTime());
                        // remind next time
                        if (newVersion.valid) {
                            if (newVersion.updatable) {
                                config.needNextTimeReminder = String.valueOf(false);
                            } else {
                                config.needNextTimeReminder = String.valueOf(true);
                            }
                        }
                        preferences.saveDefault(config);
                        checkForUpdate();
                        break;
                    case AppConstants.MSG_WHAT_FETCH_VERSION_INFO:
                        // 从服务器拉取版本信息
                        fetchVersionInfo();
                        break;
                    case AppConstants.MSG_WHAT_RECONNECT_PRINTER:
                        // 打印机重连
                        if (!config.printerBtAddr.equals("")) {
                            printerAddress = config.printerBtAddr;
                            if (Boolean.parseBoolean(config.printerBtNeedKeepConnective)) {
                                bluetoothService.connectDevice(config.printerBtAddr, AppConstants.MSG_WHAT_PRINTER_CONNECTED);
                            } else {
                                bluetoothService.disconnect(AppConstants.MSG_WHAT_PRINTER_DISCONNECTED);
                            }
                        }
                        break;
                    case AppConstants.MSG_WHAT_RECONNECT_RECORDER:
                        // 记录仪重连
                        if (!config.recorderBtAddr.equals("")) {
                            recorderAddress = config.recorderBtAddr;
                            if (Boolean.parseBoolean(config.recorderBtNeedKeepConnective)) {
                                bluetoothService.connectDevice(config.recorderBtAddr, AppConstants.MSG_WHAT_RECORDER_CONNECTED);
                            } else {
                                bluetoothService.disconnect(AppConstants.MSG_WHAT_RECORDER_DISCONNECTED);
                            }
                        }
                        break;
                    // A failed connect feeds the same retry logic as a disconnect, which is what
                    // keeps the 1000 ms retry loop going until the window expires.
                    case AppConstants.MSG_WHAT_PRINTER_CONNECT_FAILED:
                        updatePrinterRetry(false);
                        break;
                    case AppConstants.MSG_WHAT_RECORDER_CONNECT_FAILED:
                        updateRecorderRetry(false);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ImageView warningBellView;
    /**
     * Shared between the main thread and BellThread, hence atomic; setting it true lets the thread
     * leave its loop after its current 500 ms sleep.
     */
    private AtomicBoolean stopBell = new AtomicBoolean(false);
    private NetworkMonitor networkMonitor;
    private com.azhon.appupdate.c.a updater;
    /**
     * Parsed server reply: set by fetchVersionInfo's success callback, read by checkForUpdate,
     * downloadUpdate and the download listener, and set to null when discarded; null means nothing
     * is pending.
     */
    private AutoUpdateInfo newVersion = null;
    /**
     * Needed because onCreate sets lastSyncToastTime to now, which alone would suppress the first
     * toast for 300 seconds.
     */
    private boolean syncFailShown = false;

    /**
     * True from downloadUpdate until the listener reports completion, cancel or error;
     * checkForUpdate will not start another download or dialog while it is set.
     */
    private boolean updating = false;

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    /**
     * Settings are reloaded on every return to the foreground so values saved elsewhere take
     * effect here. Missing connections are re-requested through the handler, the printer after 500
     * ms and the recorder after 1000 ms, so the two attempts do not start together. Any pending
     * update info then gets another chance to show its dialog.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        preferences = Sp.getInstance();
        config = preferences.loadDefault();
        if (!bluetoothService.isPrinterConnected()) {
            new DelayedMessageThread(handler, 500, AppConstants.MSG_WHAT_RECONNECT_PRINTER).start();
        }
        if (!bluetoothService.isRecordConnected()) {
            new DelayedMessageThread(handler, 1000, AppConstants.MSG_WHAT_RECONNECT_RECORDER).start();
        }

        checkForUpdate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sp.init runs before getInstance is used anywhere, here and in onResume.
        Sp.init(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

        ActionBar bar = this.getActionBar();
        bar.setDisplayShowHomeEnabled(false);

        // Initialize the BluetoothService to perform bluetooth connections
        bluetoothService = new BluetoothDeviceService(context, handler);
        dbManager = new DBManager(context);
        // Set to now so the 300-second throttle is measured from start-up; syncFailShown still
        // lets the first toast through.
        lastSyncToastTime = DateUtils.currentUnixTime();

        passwordDialog = new EditDialog(MainActivity.this);

        preferences = Sp.getInstance();
        config = preferences.loadDefault();

        pendingCount = 0;
        bellThread = null;
        stopBell.set(false);
        warningBellView = (ImageView) findViewById(R.id.warningBell);
        newVersion = null;

        networkMonitor = new NetworkMonitor(this, handler);
        // A missing or non-numeric stored time raises NumberFormatException and falls back to 0.
        int lastCheckTime = 0;
        try {
            lastCheckTime = Integer.parseInt(config.lastUpdateChkTime);
        } catch (NumberFormatException e) {
            lastCheckTime = 0;
        }
        // The stored flag is inverted: needNextTimeReminder "true" passes false to startPolling,
        // and any other value passes true.
        boolean remindNextTime = true;
        if (Boolean.parseBoolean(config.needNextTimeReminder)) {
            remindNextTime = false;
        }
        networkMonitor.startPolling(lastCheckTime, remindNextTime);

        // Called last, yet no handler message can touch the lists before this, because queued
        // messages are only processed on the main thread after onCreate returns.
        initViews();
    }

    /**
     * On each start, if Bluetooth is off the user is asked to enable it with request code 3, and
     * the SMS permission request is rebuilt and issued.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
        }

        requestSmsPermission();
    }

    /**
     * Fills the picker with every bonded device, or a single placeholder row when none are bonded,
     * and attaches an empty record list; both adapters wrap the same ArrayList objects the rest of
     * the class mutates.
     */
    private void initViews() {
        humStatusView = (TextView) findViewById(R.id.hum_status);
        printStatusView = (TextView) findViewById(R.id.print_status);

        siriItems = new ArrayList<SiriListItem>();
        siriAdapter = new ChatAdapter(this, siriItems);
        deviceListView = (ListView) findViewById(R.id.list);
        deviceListView.setAdapter(siriAdapter);
        deviceListView.setFastScrollEnabled(true);
        deviceListView.setOnItemClickListener(itemClickListener);

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                SiriListItem info = new SiriListItem(device.getName() + "\n" + device.getAddress(), true);
                siriItems.add(info);
                siriAdapter.notifyDataSetChanged();
                deviceListView.setSelection(siriItems.size() - 1);
            }
        } else {
            SiriListItem info = new SiriListItem("没有设备已经配对", true);
            siriItems.add(info);
            siriAdapter.notifyDataSetChanged();
            deviceListView.setSelection(siriItems.size() - 1);
        }

        deviceItems = new ArrayList<deviceListItem>();
        recordAdapter = new DeviceListAdapter(this, deviceItems);
        recordListView = (ListView) findViewById(R.id.record_list);
        recordListView.setAdapter(recordAdapter);
        recordListView.setFastScrollEnabled(true);
    }


    /**
     * saveAddress is true only for a user choice; auto-connect from discovery passes false because
     * the address is already stored. When the keep-connected flag is false the call disconnects
     * the printer instead, so it never revives a role the user switched off.
     */
    private void connectPrinter(String address, boolean saveAddress) {
        bluetoothAdapter.cancelDiscovery();
        printerAddress = address;
        if (saveAddress) {
            config.printerBtAddr = printerAddress;
            preferences.saveDefault(config);
        }
        if (Boolean.parseBoolean(config.printerBtNeedKeepConnective)) {
            bluetoothService.connectDevice(printerAddress, AppConstants.MSG_WHAT_PRINTER_CONNECTED);
        } else {
            bluetoothService.disconnect(AppConstants.MSG_WHAT_PRINTER_DISCONNECTED);
        }

        Logger.debug(tag, "连接打印机");
    }

    /**
     * Same flow as connectPrinter for the recorder, except discovery is not cancelled here.
     */
    private void connectRecorder(String address, boolean saveAddress) {
        recorderAddress = address;
        if (saveAddress) {
            config.recorderBtAddr = recorderAddress;
            preferences.saveDefault(config);
        }
        if (Boolean.parseBoolean(config.recorderBtNeedKeepConnective)) {
            bluetoothService.connectDevice(recorderAddress, AppConstants.MSG_WHAT_RECORDER_CONNECTED);
        } else {
            bluetoothService.disconnect(AppConstants.MSG_WHAT_RECORDER_DISCONNECTED);
        }

        Logger.debug(tag, "连接记录仪");
    }


    /**
     * The address is the last 17 characters, so a shorter string would throw; on the handler path
     * that is caught there. The recorder is checked first, so an address saved for both roles
     * connects only as recorder.
     */
    private void connectSavedDevice(String jsonStr) {
        String address = jsonStr.substring(jsonStr.length() - 17);
        if (!TextUtils.isEmpty(config.recorderBtAddr) && address.equals(config.recorderBtAddr)) {
            connectRecorder(address, false);
        } else if (!TextUtils.isEmpty(config.printerBtAddr) && address.equals(config.printerBtAddr)) {
            connectPrinter(address, false);
        }
    }

    private void connectPairedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // 对已配对设备尝试连接已保存的设备
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                SiriListItem info = new SiriListItem(device.getName() + "\n" + device.getAddress(), true);

                connectSavedDevice(info.message);
            }
        }
    }

    /**
     * Returns the new window start, which the caller must store. Connected with auto-connect on
     * closes the window; connected with it off disconnects again. Disconnected with it on opens
     * the window at the first failure and posts another reconnect in 1000 ms until more than 300
     * seconds have passed, then reports failure and closes. Example: first failure at t=1000
     * stores 1000; failures up to t=1300 schedule retries; one at t=1301 reports failure and
     * resets to null. Disconnected with it off does nothing.
     */
    private Integer retryConnect(Integer retryTime, boolean autoConnect, boolean isConnected, int disconnectMessageId, int connectMessageId) {
        if (isConnected) {
            if (autoConnect) {
                retryTime = null;
            } else {
                bluetoothService.disconnect(disconnectMessageId);
            }
        } else {
            if (autoConnect) {
                // 自动连接开启时持续重连，超过5分钟仍未连接则视为失败
                if (retryTime == null) {
                    retryTime = DateUtils.currentUnixTime();
                }
                // 已经经过了5分钟
                if (DateUtils.currentUnixTime() - retryTime > 5 * 60) {
                    // 连接失败，做相应处理
                    onConnectFailed(disconnectMessageId);
                    retryTime = null;
                } else {
                    new DelayedMessageThread(handler, 1000, connectMessageId).start();
                }
            }
        }

        return retryTime;
    }

    // 连接失败处理
    private void onConnectFailed(int disconnectMessageId) {
        Message msg = handler.obtainMessage();
        if (AppConstants.MSG_WHAT_PRINTER_DISCONNECTED == disconnectMessageId) {
            msg.obj = "连接打印机失败！";
            msg.what = AppConstants.MSG_WHAT_PRINTER_CONNECT_FAILED;
        } else {
            msg.obj = "连接记录仪失败！";
            msg.what = AppConstants.MSG_WHAT_PRINTER_CONNECT_FAILED;
        }
        msg.arg1 = 0;
        if (msg.obj != null && msg.obj != "") {
            updateDeviceList(deviceItems, false, msg);
        }
    }

    /**
     * Reads the current printer keep-connected flag each time, so a change saved from the
     * disconnect dialog affects the very next status message.
     */
    private void updatePrinterRetry(boolean isConnected) {
        boolean autoConnect = Boolean.parseBoolean(config.printerBtNeedKeepConnective);
        printerRetryTime = retryConnect(printerRetryTime, autoConnect, isConnected, AppConstants.MSG_WHAT_PRINTER_DISCONNECTED, AppConstants.MSG_WHAT_RECONNECT_PRINTER);
    }

    /**
     * Recorder counterpart of updatePrinterRetry, with its own timestamp and message ids.
     */
    private void updateRecorderRetry(boolean isConnected) {
        boolean autoConnect = Boolean.parseBoolean(config.recorderBtNeedKeepConnective);
        recorderRetryTime = retryConnect(recorderRetryTime, autoConnect, isConnected, AppConstants.MSG_WHAT_RECORDER_DISCONNECTED, AppConstants.MSG_WHAT_RECONNECT_RECORDER);
    }

    /**
     * Teardown order: stop discovery, disconnect the recorder, wait 100 ms, disconnect the
     * printer, wait 100 ms, then switch the adapter off if it is on. After that the database is
     * closed, the lists are dropped and the static dialog guard is reset so a later instance can
     * show an update dialog.
     */
    @Override
    protected void onDestroy() {

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Stop the Bluetooth services
        bluetoothService.disconnect(AppConstants.MSG_WHAT_RECORDER_DISCONNECTED);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bluetoothService.disconnect(AppConstants.MSG_WHAT_PRINTER_DISCONNECTED);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }

        dbManager.close();

        deviceItems.clear();
        deviceItems = null;

        siriItems.clear();
        siriItems = null;
        updateDialogBuilder = null;

        super.onDestroy();
    }

    /**
     * Rebuilt after every selection through invalidateOptionsMenu, so the search and hide titles
     * always follow discovering and listHidden; the print item is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        menu.findItem(R.id.print).setVisible(false);
        if (!discovering) {
            menu.findItem(R.id.refresh).setActionView(null);
            menu.findItem(R.id.search).setTitle(R.string.start_search);
        } else {
            menu.findItem(R.id.search).setTitle(R.string.stop_search);
            menu.findItem(R.id.refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }

        if (!listHidden) {
            menu.findItem(R.id.hide).setTitle(R.string.hide);
        } else {
            menu.findItem(R.id.hide).setTitle(R.string.display);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                if (!discovering) {
                    startDiscovery();
                } else {
                    stopDiscovery();
                }
                break;
            case R.id.hide:
                if (!listHidden) {
                    deviceListView.setVisibility(View.GONE);
                    listHidden = true;
                } else {
                    deviceListView.setVisibility(View.VISIBLE);
                    listHidden = false;
                }
                break;

            case R.id.close:
                showDisconnectDialog();
                break;
            case R.id.history_data:
                pendingIntent = new Intent(this, RecordActivity.class);
                startActivity(pendingIntent);
                break;
            // The settings screen opens only when the trimmed input equals config.pwd; on a
            // mismatch a toast is shown and the dialog stays open for another try.
            case R.id.setting:
                pendingIntent = new Intent(this, SettingActivity.class);
                passwordDialog.show();
                passwordDialog.setListener(new OnButtonDialogListener() {
                    @Override
                    public void onResult(boolean bResult, Object obj) {
                        if (bResult){
                            if (((String) obj).trim().equals(config.pwd)){
                                startActivity(pendingIntent);
                                passwordDialog.dismiss();
                            }else{
                                Toast.makeText(context, "密码输入错误.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onResult(boolean bResult, int nId, Object obj) {

                    }
                });

                break;

            case R.id.cameraScan:
                startCameraScan();

                break;
            case R.id.main_sys_info:
                pendingIntent = new Intent(this, SysInfoActivity.class);
                startActivity(pendingIntent);

                break;
            // finish followed by System.exit ends the whole process, not just this screen.
            case R.id.exit:
                super.finish();
                System.exit(0);
                break;
            default:
                break;
        }

        invalidateOptionsMenu();
        return true;
    }


    //申请权限
    private com.c.a.a permissionRequest = null;

    /**
     * Builds a request for storage and camera permission with PERMISSION_REQUEST_CODE. Its
     * overridden a(int) callback starts CaptureActivity, passing a colour config under
     * ZXING_CONFIG, for scanRequestCode; the scanned text comes back through onActivityResult.
     */
    private void startCameraScan() {
        permissionRequest = com.c.a.a.e()
                .b(PERMISSION_REQUEST_CODE)
                .b(this)
                .b(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .b(new e() {
                    @Override
                    public void a(int requestCode) {
                        super.a(requestCode);
                        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);

                        com.yzq.zxinglibrary.a.a scanConfig = new com.yzq.zxinglibrary.a.a();
                        scanConfig.c(R.color.kk_blue);
                        scanConfig.b(R.color.kk_blue);
                        intent.putExtra(ZXING_CONFIG, scanConfig);

                        startActivityForResult(intent, scanRequestCode);
                    }

                    @Override
                    public void a(int requestCode, @NonNull List<String> list) {
                        super.a(requestCode, list);
                    }

                    //当该权限被拒绝后，再次询问权限前回调的方法
                    @Override
                    public boolean b(int requestCode, @NonNull List<String> list) {
                        //再次进行权限请求
                        permissionRequest.b(MainActivity.this, new String[]{"请打开相机权限"});
                        return true;
                    }
                });
        permissionRequest.f();
    }

    /**
     * Clears the picker and the record list, starts adapter discovery, then re-adds bonded
     * devices; devices found later arrive one by one as DEVICE_FOUND messages.
     */
    private void startDiscovery() {

        discovering = true;

        siriItems.clear();
        siriAdapter.notifyDataSetChanged();

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                SiriListItem info = new SiriListItem(device.getName() + "\n" + device.getAddress(), true);
                siriItems.add(info);
                siriAdapter.notifyDataSetChanged();
                deviceListView.setSelection(siriItems.size() - 1);
            }
        } else {
            SiriListItem info = new SiriListItem("No devices have been paired", true);

            siriItems.add(info);
            siriAdapter.notifyDataSetChanged();
            deviceListView.setSelection(siriItems.size() - 1);
        }

        deviceItems.clear();
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Only cancels discovery; rows already listed stay.
     */
    private void stopDiscovery() {

        discovering = false;
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Finds the first row whose id equals msg.arg1; NODE_OFFLINE marks it offline, NODE_ONLINE
     * marks it online, and isOfflineValid is set in both cases. With no matching row nothing
     * changes, so an alarm for a node without a reading row is only counted for the bell.
     */
    private void markDeviceOffline(ArrayList<deviceListItem> deviceItems, Message msg) {
        if (deviceItems.isEmpty()) {
            return;
        }

        deviceListItem cItem = null;
        for (deviceListItem item : deviceItems) {
            if (item.id == msg.arg1) {
                cItem = item;
                break;
            }
        }

        if (cItem != null) {
            if (AppConstants.MSG_WHAT_NODE_OFFLINE == msg.what) {
                cItem.isOffline = true;
            } else if (AppConstants.MSG_WHAT_NODE_ONLINE == msg.what) {
                cItem.isOffline = false;
            }

            cItem.isOfflineValid = true;
            recordAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Every row whose id equals msg.arg1 is replaced, since the loop does not stop at the first
     * match; with no match a row is appended. Reading rows are formatted from the Hum with the
     * saved mainId and seconds setting, keep arg1 as id and take arg2 > 0 as their flag. Any other
     * message becomes a text row with id 0, so each status text replaces the previous one; for
     * example a connected text followed by a disconnected text leaves one row.
     */
    private void updateDeviceList(ArrayList<deviceListItem> items, boolean _online, Message msg) {
        boolean hasItem = false;
        boolean showSeconds = Boolean.parseBoolean(preferences.load("").printSecondsEnabled);
        if (!items.isEmpty()) {
            for (int x = 0; x < items.size(); x++) {
                if (items.get(x).id == msg.arg1) {
                    hasItem = true;
                    if (AppConstants.MSG_WHAT_READING_RECEIVED == msg.what) {
                        deviceListItem cItem = new deviceListItem(((Hum) msg.obj).toViewFormatString(preferences.load("").mainId, showSeconds), _online, msg.arg1, msg.arg2 > 0);
                        items.set(x, cItem);
                    } else {
                        deviceListItem cItem = new deviceListItem((String) msg.obj, _online, 0, false);
                        items.set(x, cItem);
                    }
                }
            }
        }

        if (!hasItem) {
            if (AppConstants.MSG_WHAT_READING_RECEIVED == msg.what) {
                deviceListItem cItem = new deviceListItem(((Hum) msg.obj).toViewFormatString(preferences.load("").mainId, showSeconds), _online, msg.arg1, msg.arg2 > 0);
                items.add(cItem);
            } else {
                deviceListItem cItem = new deviceListItem((String) msg.obj, _online, 0, false);
                items.add(cItem);
            }
        }

        recordAdapter.notifyDataSetChanged();
    }

    private DBManager dbManager;

    /**
     * The alarm count has already been adjusted by the handler, so the bell follows the new total.
     */
    private void handleDeviceMessage(Message msg) {
        markDeviceOffline(deviceItems, msg);

        if (pendingCount > 0) {
            setBellRinging(true);
        } else {
            setBellRinging(false);
        }
    }

    /**
     * Starting clears the stop flag and creates a thread only if none is alive, so repeated alarms
     * never stack threads. Stopping only raises the flag, and the thread exits after its current
     * sleep. If ringing restarts before that, the cleared flag keeps the old thread running and it
     * is reused.
     */
    private void setBellRinging(boolean running) {
        if (running) {
            stopBell.set(false);
            // 线程未运行时才新建并启动
            if (bellThread == null || !bellThread.isAlive()) {
                bellThread = new BellThread();
                bellThread.start();
            }
        } else {
            if (bellThread != null) {
                stopBell.set(true);
            }
        }
    }


    /**
     * Every 500 ms it posts alternately NORMAL (first) and RUNNING, a one-second blink, through
     * the handler so the ImageView is touched only on the main thread; on exit it posts CLOSED
     * once.
     */
    public class BellThread extends Thread {
        @Override
        public void run() {
            boolean run = false;
            while (!stopBell.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (run) {
                    run = false;
                    Message msg = handler.obtainMessage();
                    msg.what = AppConstants.MSG_WHAT_BELL_RUNNING;
                    handler.sendMessage(msg);
                } else {
                    run = true;
                    Message msg = handler.obtainMessage();
                    msg.what = AppConstants.MSG_WHAT_BELL_NORMAL;
                    handler.sendMessage(msg);
                }
            }

            Message msg = handler.obtainMessage();
            msg.what = AppConstants.MSG_WHAT_BELL_CLOSED;
            handler.sendMessage(msg);
        }
    }

    /**
     * Status texts always use id 0 and are shown as not online, so they occupy a single shared row
     * in the record list.
     */
    private void appendMessage(Message msg) {
        msg.arg1 = 0;
        if (msg.obj != null && msg.obj != "") {
            updateDeviceList(deviceItems, false, msg);
        }
    }


    /**
     * Buttons are offered only for connected roles. Each button saves keep-connected as "false"
     * before disconnecting, so the disconnected message that follows makes retryConnect do nothing
     * instead of reconnecting. Disconnecting the recorder also empties the record list.
     */
    private void showDisconnectDialog() {
        if (!printerConnected && !recorderConnected) {
            Toast.makeText(context, "没有连接蓝牙设备,无需断开！", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("断开蓝牙设备");

            if (printerConnected) {
                builder.setPositiveButton(
                        "断开打印机", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                config.printerBtNeedKeepConnective = String.valueOf(false);
                                preferences.saveDefault(config);
                                bluetoothAdapter.cancelDiscovery();
                                if (printerAddress != null) {
                                    bluetoothService.disconnect(AppConstants.MSG_WHAT_PRINTER_DISCONNECTED);
                                }
                            }
                        });
            }

            if (recorderConnected) {
                builder.setNegativeButton(
                        "断开记录仪", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                config.recorderBtNeedKeepConnective = String.valueOf(false);
                                preferences.saveDefault(config);

                                if (recorderAddress != null) {
                                    bluetoothService.disconnect(AppConstants.MSG_WHAT_RECORDER_DISCONNECTED);
                                    clearRecords();
                                }
                            }
                        }
                );
            }

            builder.setNeutralButton(
                    "全部断开", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            config.printerBtNeedKeepConnective = String.valueOf(false);
                            config.recorderBtNeedKeepConnective = String.valueOf(false);
                            preferences.saveDefault(config);

                            if (recorderConnected) {
                                bluetoothService.disconnect(AppConstants.MSG_WHAT_RECORDER_DISCONNECTED);
                                clearRecords();
                            }

                            if (printerConnected) {
                                bluetoothService.disconnect(AppConstants.MSG_WHAT_PRINTER_DISCONNECTED);
                            }
                        }
                    });

            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    private void clearRecords() {
        deviceItems.clear();
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Back goes to handleBackPress; the method returns false for every key without calling
     * super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        }
        return false;
    }

    /**
     * A second back press within 2000 ms launches the home screen through ACTION_MAIN with
     * CATEGORY_HOME, leaving this activity alive in the background instead of finishing it; the
     * reset runs on the Timer's thread.
     */
    private void handleBackPress() {
        if (!exitPending) {
            exitPending = true;
            showToast("在按一次退出");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000L);

        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        }

    }

    private void showToast(String showString) {
        Toast.makeText(this, showString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from onStart, so it is rebuilt and issued on every start; it replaces
     * permissionRequest, and its re-ask callback shows the SMS explanation text.
     */
    private void requestSmsPermission() {
        permissionRequest = com.c.a.a.e()
                .b(PERMISSION_REQUEST_CODE)
                .b(this)
                .b(Manifest.permission.SEND_SMS)
                .b(new e() {
                    @Override
                    public void a(int requestCode) {
                        super.a(requestCode);
                    }

                    @Override
                    public void a(int requestCode, @NonNull List<String> list) {
                        super.a(requestCode, list);
                    }

                    //当该权限被拒绝后，再次询问权限前回调的方法
                    @Override
                    public boolean b(int requestCode, @NonNull List<String> list) {
                        //再次进行权限请求
                        permissionRequest.b(MainActivity.this, new String[]{"请打开短信权限，以保证可以发送报警信息"});
                        return true;
                    }
                });
        permissionRequest.f();
    }

    /**
     * True when the saved recorder address is among the bonded devices; it checks pairing only,
     * not a live connection.
     */
    private boolean isRecorderPaired() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(preferences.load("").recorderBtAddr)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Activity回调
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The 2048 branch calls permissionRequest.a with an empty array and ignores the result;
        // for a scan, only a RESULT_OK reply with data is handled.
        super.onActivityResult(requestCode, resultCode, data);
        if (2048 == requestCode) {
            if (permissionRequest.a(this, new String[0])) {

            }
        } else if (scanRequestCode == requestCode) {
            //处理扫描结果（在界面上显示）
            if (data != null && resultCode == RESULT_OK) {
                String result = data.getStringExtra("codedContent");
                handleScanResult(result);
            }
        }
    }


    /**
     * Shows the text centred at 18sp and selectable so it can be copied; the dialog has no buttons
     * and closes by touching outside or pressing back.
     */
    private void showInfoDialog(String title, String msg) {
        TextView tView = new TextView(this);
        tView.setText(msg);
        tView.setTextIsSelectable(true);
        tView.setGravity(Gravity.CENTER);
        tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(tView);
        builder.setTitle(title);

        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Checks run in order: text that is not JSON, or lacks any of the three keys, is shown raw. A
     * key present with a null value shows "[异常1]". An unbonded recorder asks the user to connect
     * first. Any pair other than exactly "dataDelivery" and "resquestAddDev", spelled as in the
     * code, shows "[异常2]". Only then is the reply event "responseAddDev" posted with the token and
     * the saved recorder address.
     */
    private void handleScanResult(String scanResult) {
        com.alibaba.fastjson.JSONObject json;
        try {
            json = JSON.parseObject(scanResult);
        } catch (JSONException e) {
            showInfoDialog("扫描结果", scanResult);
            return;
        }
        if (!json.containsKey("token") || !json.containsKey("eventType") || !json.containsKey("eventContent")) {
            showInfoDialog("扫描结果", scanResult);
            return;
        }

        // Checked separately from containsKey because a key can be present with a null value.
        if (json.get("eventType") == null || json.get("eventContent") == null || json.get("token") == null) {
            showInfoDialog("扫描结果[异常1]", scanResult);
            return;
        }

        if (!isRecorderPaired()) {
            showInfoDialog("设备未连接", "请先连接采集设备!");
            return;
        }

        String eventType = json.get("eventType").toString();
        String eventContent = json.get("eventContent").toString();
        String token = json.get("token").toString();
        String device = preferences.load("").recorderBtAddr;
        if (!eventType.equals("dataDelivery") || !eventContent.equals("resquestAddDev")) {
            showInfoDialog("扫描结果[异常2]", scanResult);
            return;
        }

        HttpSender httpSender = new HttpSender();
        httpSender.send(HttpRequest.HttpMethod.POST, "http://appserver.example/appinterface/",
                new RequestBuilder().buildEventParams(
                        eventType,
                        "responseAddDev",
                        token,
                        "samplevendor",
                        "coldChain",
                        "zigbee",
                        device
                ),
                new ResponseCallback<String>() {
                    // respcode "000" is success, "999" missing parameters, "444" a validation
                    // error, and "400" is refined by resultDetail; any other value, including an
                    // absent respcode read as "", is reported as unknown.
                    @Override
                    public void onSuccess(HttpResponse<String> response) {
                        com.alibaba.fastjson.JSONObject json;
                        try {
                            json = JSON.parseObject(response.result);
                        } catch (JSONException e) {
                            showInfoDialog("服务器错误", response.result);
                            return;
                        }
                        String respCode = "";

                        if (json.containsKey("respcode") && json.get("respcode") != null) {
                            respCode = json.get("respcode").toString();
                        }

                        switch (respCode) {
                            case "000":
                                Toast.makeText(MainActivity.this, "添加设备成功！", Toast.LENGTH_SHORT).show();
                                break;
                            case "999":
                                showInfoDialog("数据错误", "参数缺失！");
                                break;
                            case "444":
                                showInfoDialog("数据错误", "数据校验出错！");
                                break;
                            case "400":
                                String resultDetail = "";
                                if (json.containsKey("resultDetail") && json.get("resultDetail") != null) {
                                    resultDetail = json.get("resultDetail").toString();
                                }
                                if (resultDetail.equals("nonexistent.token")) {
                                    showInfoDialog("数据错误", "二维码过期(1)！");
                                } else if (resultDetail.equals("token.expired")) {
                                    showInfoDialog("数据错误", "二维码过期(2)！");
                                } else {
                                    showInfoDialog("数据错误", "令牌未知错误！");
                                }

                                break;
                            default:
                                showInfoDialog("数据错误", "未知错误！");
                                break;
                        }
                    }

                    @Override
                    public void onFailure(CodedNetException error, String errorMsg) {
                        // net exception
                        showInfoDialog("数据发送失败", "网络错误！");
                    }
                });

    }

    /**
     * Invalid or not-updatable info is discarded. A version equal to the user-ignored number is
     * discarded and the reminder flag saved as "true". Otherwise, when no download is running,
     * "silent" downloads at once and other types open a single dialog. Every type gets update-now,
     * "general" adds ignore, and all but "forced" add remind-later. A forced dialog therefore can
     * only be closed by updating. Update-now keeps newVersion because downloadUpdate and the MD5
     * check still read it.
     */
    private void checkForUpdate() {
        if (newVersion != null) {
            if (!newVersion.valid) {
                newVersion = null;
            } else if (!newVersion.updatable) {
                newVersion = null;
            } else {
                // 忽略该版本
                if (Integer.parseInt(config.userIgnoredVerNumber) == newVersion.verNumber) {
                    newVersion = null;
                    config.needNextTimeReminder = String.valueOf(true);
                    preferences.saveDefault(config);
                } else if (!updating) {
                    if (newVersion.updateType.equals("silent")) {
                        downloadUpdate();
                    } else {
                        if (updateDialogBuilder == null) {
                            updateDialogBuilder = new AlertDialog.Builder(context);
                        } else {
                            return;
                        }

                        // Bytes to MB rounded half-up to two places; doubleValue drops trailing
                        // zeros, e.g. 3000000 bytes gives 2.861… then "2.86MB", and 5242880 bytes
                        // gives "5.0MB".
                        double appSizeMb = newVersion.appSize.doubleValue() / 1024.0 / 1024.0;
                        BigDecimal bigDecimal = new BigDecimal(appSizeMb);
                        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                        String appSize = bigDecimal.doubleValue() + "MB";
                        String msg = String.format(
                                "最新版本：%1$s (%2$s)\n版本大小：%3$s\n\n更新内容\n%4$s\n",
                                newVersion.versionName,
                                newVersion.verNumber,
                                appSize,
                                newVersion.updateContent
                        );

                        String updateTitle = "应用更新";

                        if (newVersion.releaseType.equals("internalTesting")) {
                            updateTitle += "(内测)";
                        }
                        updateDialogBuilder.setTitle(updateTitle);
                        if (newVersion.updateType.equals("general")) {
                            updateDialogBuilder.setNegativeButton(
                                    "忽略该版", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            config.userIgnoredVerNumber = newVersion.verNumber + "";
                                            preferences.saveDefault(config);
                                            updateDialogBuilder = null;
                                            newVersion = null;
                                        }
                                    }
                            );
                        }
                        updateDialogBuilder.setNeutralButton(
                                "立即更新", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        downloadUpdate();
                                        updateDialogBuilder = null;
                                    }
                                }
                        );
                        if (!newVersion.updateType.equals("forced")) {
                            updateDialogBuilder.setPositiveButton("下次提醒",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            updateDialogBuilder = null;
                                            newVersion = null;
                                            config.needNextTimeReminder = String.valueOf(true);
                                            preferences.saveDefault(config);
                                        }
                                    });
                        }

                        AlertDialog ad = updateDialogBuilder.create();

                        //像素密度（每英寸多少个像素点）
                        float density = context.getResources().getDisplayMetrics().density;

                        // Padding and height are given in dp and scaled by density, e.g. density
                        // 2.0 gives 50 px sides, 30 px top and a 500 px cap; longer notes scroll
                        // inside the TextView.
                        int leftPadding = (int) (25 * density);
                        int topPadding = (int) (15 * density);
                        int rightPadding = (int) (25 * density);
                        int bottomPadding = 0;
                        TextView textView = new TextView(context);
                        textView.setMovementMethod(new ScrollingMovementMethod());
                        textView.setVerticalScrollBarEnabled(true);
                        textView.setTextSize(14);
                        textView.setMaxHeight((int) (250 * density));

                        ad.setView(textView, leftPadding, topPadding, rightPadding, bottomPadding);
                        textView.setText(msg);
                        ad.setCanceledOnTouchOutside(false);
                        ad.setCancelable(false);
                        ad.show();
                    }
                }
            }
        }
    }

    /**
     * Skipped with no network. It posts app name, version code and release type; "internalTesting"
     * is sent only when that setting is "true". On success the reply becomes newVersion and
     * INFO_RECEIVED is posted, which stamps the time and calls checkForUpdate. An unparsable reply
     * or a network failure shows a dialog and posts CHECK_FAILED.
     */
    private void fetchVersionInfo() {
        if (!NetworkMonitor.isAnyNetworkConnected(context)) {
            return;
        }

        String appName = AppInfo.getAppName(getApplicationContext());
        String appVerion = "" + AppInfo.getVersionCode(getApplicationContext());
        String releaseType = "official"; // "official": 正式版, "internalTesting": 内测版
        if (Boolean.parseBoolean(config.isInternalTesting)) {
            releaseType = "internalTesting";
        }
        HttpSender httpSender = new HttpSender();
        httpSender.send(HttpRequest.HttpMethod.POST,
                "http://appserver.example/appinterface/",
                new RequestBuilder().buildVersionParams(
                        appName,
                        appVerion,
                        releaseType
                ),
                new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(HttpResponse<String> response) {
                        com.alibaba.fastjson.JSONObject json;
                        try {
                            json = JSON.parseObject(response.result);
                        } catch (JSONException e) {
                            showInfoDialog("服务器数据错误", response.result);
                            Message msg = handler.obtainMessage();
                            msg.what = AppConstants.MSG_WHAT_VERSION_CHECK_FAILED;
                            handler.sendMessage(msg);
                            return;
                        }

                        newVersion = new AutoUpdateInfo(json, AppInfo.getVersionCode(MainActivity.this.getApplicationContext()));

                        Message msg = handler.obtainMessage();
                        msg.what = AppConstants.MSG_WHAT_VERSION_INFO_RECEIVED;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(CodedNetException error, String errorMsg) {
                        // net exception
                        showInfoDialog("服务器或者网络错误", errorMsg);
                        Message msg = handler.obtainMessage();
                        msg.what = AppConstants.MSG_WHAT_VERSION_CHECK_FAILED;
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Builds the download settings with forcedUpdate and downloadListener, then hands the file
     * title, URL, icon and expected MD5 to the updater. The updater is kept in a field because the
     * progress dialog's cancel button calls it.
     */
    private void startAppUpdate(String title, String url, String md5, boolean forcedUpdate) {
        com.azhon.appupdate.config.a config = new com.azhon.appupdate.config.a()
                .a(true)
                .b(false)
                .c(true)
                .e(false)
                .d(forcedUpdate)
                .a(downloadListener); //设置下载过程的监听

        updater = com.azhon.appupdate.c.a.a(this);
        updater.b(title)
                .a(url)
                .b(R.mipmap.logo)
                .a(config)
                .g(md5)
                .o();
    }

    /**
     * Receives the download callbacks and reflects them in progressDialog; updating is cleared
     * when the download completes, fails or is cancelled.
     */
    private class DownloadListener implements com.azhon.appupdate.b.b {

        @Override
        public void a(int max, int progress) {
            // Converts to a 0–100 percentage, e.g. 500000 of 2000000 gives 25.
            progressDialog.setProgress((int) ((progress / (double) max * 100)));
        }

        @Override
        public void a() {
            Log.d("AutoUpdate", "download start");
        }

        /**
         * updating is cleared first whatever the outcome. The computed MD5 is left-padded with
         * zeros to 32 characters before an exact, case-sensitive comparison with
         * newVersion.hashVal; for example a 30-character result gains two leading zeros. Only a
         * match reaches the final call with the file, while a mismatch or missing file just sets
         * the dialog title.
         */
        @Override
        public void a(File file) {
            updating = false;
            if (file.exists()) {
                progressDialog.setTitle("正在校验下载文件");
                String md5 = com.azhon.appupdate.d.d.a(file);
                if (md5.length() < 32) {
                    int lack = 32 - md5.length();
                    StringBuilder md5Builder = new StringBuilder();
                    for (int x = 0; x < lack; x++) {
                        md5Builder.append("0");
                    }
                    md5 = md5Builder.toString() + md5;
                }
                Log.d("AutoUpdate", "MD5: " + md5);

                if (!md5.equals(newVersion.hashVal)) {
                    progressDialog.setTitle("下载文件校验失败");
                    progressDialog.setProgress(100);
                } else {
                    progressDialog.setTitle("下载文件校验通过");
                    progressDialog.setProgress(100);
                    com.azhon.appupdate.d.a.a(context, com.azhon.appupdate.d.b.g, file);
                }

            } else {
                progressDialog.setProgress(100);
                progressDialog.setTitle("下载文件出错");
            }
        }

        @Override
        public void cancel() {
            progressDialog.setTitle("下载已被取消");
            updating = false;
        }

        @Override
        public void a(Exception e) {
            progressDialog.setTitle("下载异常");
            updating = false;
            showInfoDialog("App下载异常", e.toString());
        }
    }

    /**
     * One listener instance is reused for every download.
     */
    private DownloadListener downloadListener = new DownloadListener();

    /**
     * Created lazily on the first download and reused afterwards; downloadUpdate resets its range
     * and title each time.
     */
    ProgressDialog progressDialog = null;

    /**
     * Requires newVersion to be set; callers are the silent path and the update-now button.
     * "forced" and "silent" downloads get a dialog with no buttons that cannot be dismissed. Other
     * types get hide, which only closes the dialog while the download continues, and cancel, which
     * calls the updater before closing it.
     */
    public void downloadUpdate() {
        boolean forcedUpdate = false;
        if (newVersion.updateType.equals("forced") || newVersion.updateType.equals("silent")) {
            forcedUpdate = true;
        }
        startAppUpdate(newVersion.appName + "-" + newVersion.versionName + ".apk", newVersion.downloadUrl, newVersion.hashVal, forcedUpdate);

        updating = true;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        String updateTitle = "正在下载最新版本";

        if (newVersion.releaseType.equals("internalTesting")) {
            updateTitle += "(内测)";
        }
        progressDialog.setTitle(updateTitle);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        if (!forcedUpdate) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "隐藏", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updater.p();
                    progressDialog.dismiss();
                }
            });
        }
        progressDialog.show();
    }
}
