/*
 * Manages two Bluetooth RFCOMM links, one to a temperature/humidity recorder and one to a printer,
 * and turns recorder frames into alarms, SMS alerts, database rows and HTTP uploads. Each
 * successful connect thread starts a read thread for its socket; every status change is reported
 * as a Message to the Handler given to the constructor. Each valid recorder reading passes through
 * handleHum, which posts it to the UI, uploads it at once and offers a TeRhNode to queue_online.
 * OnlineCheckThread drains that queue, tracks each node's online state and decides when to copy a
 * node into queue_upload. UploadThread then stores it through DBManager and posts it again.
 */
package com.velraria.services;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velraria.util.AppConstants;
import com.velraria.util.Logger;
import com.velraria.util.NetworkMonitor;
import com.velraria.bean.Hum;
import com.velraria.bean.SiriListItem;
import com.velraria.bean.SubList;
import com.velraria.bean.TeRhNode;
import com.velraria.net.HttpSender;
import com.velraria.net.RequestBuilder;
import com.velraria.net.exception.CodedNetException;
import com.velraria.net.http.HttpResponse;
import com.velraria.net.http.callback.ResponseCallback;
import com.velraria.net.http.client.HttpRequest;
import com.velraria.sms.SimMsg;
import com.permission.proxy.PermissionProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class BluetoothDeviceService {
    /**
     * Byte length of one complete recorder frame; the read buffer is this size and index 10 holds
     * the check byte compared in RecordReadThread.
     */
    private static final int RECORD_READ_LENGTH = 11;
    /**
     * Milliseconds each read thread sleeps before every read, so a read happens at most about
     * twice a second.
     */
    private static final int RECORD_READ_PERIOD = 500;
    /**
     * Milliseconds OnlineCheckThread waits on queue_online before it scans its tracked nodes,
     * which sets how often that scan runs when no readings arrive.
     */
    private static final int CHECK_ONLINE_PERIOD = 90;
    /**
     * Seconds without an update after which a tracked node is reported offline; compared against
     * epoch seconds taken from System.currentTimeMillis() / 1000.
     */
    private static final int OFFLINE_TIMEOUT = 30;
    /**
     * Seconds to wait before the first save once a node enters the warning state, used before the
     * configured warning interval takes over.
     */
    private static final int DEFAULT_WARNING_SAVE_INTERVAL = 2;

    /**
     * Static, so every instance overwrites the same Context and inner threads read whichever was
     * set last.
     */
    private static Context context;

    /**
     * Filled by processReading on the recorder read thread and drained only by OnlineCheckThread;
     * the blocking queue is what hands readings across those threads.
     */
    private final LinkedBlockingQueue<TeRhNode> queue_online = new LinkedBlockingQueue<TeRhNode>();
    /**
     * Filled only by OnlineCheckThread.triggerSave and consumed only by UploadThread, whose take()
     * blocks until an entry arrives.
     */
    private final LinkedBlockingQueue<TeRhNode> queue_upload = new LinkedBlockingQueue<TeRhNode>();
    /**
     * Atomics because the settings listener writes these while OnlineCheckThread reads them on
     * every scan; values are in seconds and come from Integer.parseInt of the settings strings.
     */
    private AtomicInteger normalSaveInterval = new AtomicInteger(0);
    private AtomicInteger warningSaveInterval = new AtomicInteger(0);
    /**
     * Device key sent as the auth parameter by UploadThread; kept in sync with settings.devId by
     * the constructor and the settings listener.
     */
    private AtomicReference<String> dev_key = new AtomicReference<String>("");
    private UploadThread uploadThread = null;
    private OnlineCheckThread checkThread = null;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord for both the recorder and the
     * printer socket.
     */
    private static UUID SSP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    String TAG = BluetoothDeviceService.class.getSimpleName();
    private BluetoothAdapter btAdapt;
    private BluetoothSocket recordSocket;
    private BluetoothSocket printSocket;
    private BluetoothDevice recordDevice;
    private BluetoothDevice printDevice;

    private RecordConnectThread recordConnectThread;
    private RecordReadThread recordReadThread;
    private PrinterConnectThread printerConnectThread;
    private PrinterReadThread printerReadThread;
    private Handler handler;
    private int recordState;
    private int printerState;
    private SimMsg simMsg;

    private List<SubList> subLists = new ArrayList<SubList>();

    private Settings settings;

    private Sp sp;
    private DBManager dbManager;

    /**
     * partialLength and partialBytes hold a short read so the next read can complete an 11-byte
     * frame; partialLength is 0 when nothing is pending.
     */
    private int partialLength;
    private byte[] partialBytes;

    /**
     * Registers the discovery receiver, loads settings and starts the upload and online-check
     * threads, so a new instance is fully running on return. Integer.parseInt throws
     * NumberFormatException if either save interval setting is not an integer string, which aborts
     * construction after the receiver is registered.
     */
    public BluetoothDeviceService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        recordState = 0;
        printerState = recordState;
        simMsg = new SimMsg(this.context);
        btAdapt = BluetoothAdapter.getDefaultAdapter();
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(deviceReceiver, intentFilter);
        sp = Sp.getInstance();
        settings = sp.loadDefault();

        Logger.debug(TAG, "bluetooth=" + settings.toString());

        dbManager = new DBManager(this.context);
        // Keeps the cached Settings and the three atomics current when settings change, so running
        // threads pick up new intervals on their next scan without being restarted.
        sp.setListener(new Sp.OnSp() {

            @Override
            public void onSettingsChanged(Settings settings) {
                BluetoothDeviceService.this.settings = settings;
                normalSaveInterval.set(Integer.parseInt(BluetoothDeviceService.this.settings.dataSaveNormalInterval));
                warningSaveInterval.set(Integer.parseInt(BluetoothDeviceService.this.settings.dataSaveWarningInterval));
                dev_key.set(settings.devId);

                Logger.debug(TAG, "bluetooth=" + BluetoothDeviceService.this.settings.toString());
            }
        });
        // Initial values for the atomics; these must be set here because the listener only fires
        // on later changes.
        normalSaveInterval.set(Integer.parseInt(settings.dataSaveNormalInterval));
        warningSaveInterval.set(Integer.parseInt(settings.dataSaveWarningInterval));
        dev_key.set(settings.devId);

        // Both fields are always null in a new instance, so each construction starts exactly one
        // of each thread; the threads loop forever and are never stopped by this class.
        if (uploadThread == null) {
            uploadThread = new UploadThread();
            uploadThread.start();
        }

        if (checkThread == null) {
            checkThread = new OnlineCheckThread();
            checkThread.start();
        }

    }




    /**
     * Chooses the link by the connected what-code passed as device; any other code does nothing. A
     * null address or the literal text "null" shows a toast instead, and
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed MAC.
     */
    public void connectDevice(String macAddress, int device) {
        if (macAddress != null && !"null".equals(macAddress)) {

            switch (device) {
                // 连接记录仪
                case AppConstants.MSG_WHAT_RECORDER_CONNECTED:
                    // An already connected socket is not reopened; the success message is posted
                    // again so the caller still gets a connected callback.
                    if (recordSocket == null || !recordSocket.isConnected()) {
                        recordDevice = btAdapt.getRemoteDevice(macAddress);
                        Logger.debug(TAG, "conn...");
                        recordConnectThread = new RecordConnectThread();
                        recordConnectThread.start();
                    } else {
                        Message message = handler.obtainMessage();
                        message.obj = "连接记录仪成功！";
                        message.what = AppConstants.MSG_WHAT_RECORDER_CONNECTED;
                        handler.sendMessage(message);
                    }
                    break;
                case AppConstants.MSG_WHAT_PRINTER_CONNECTED:
                    if (printSocket == null || !printSocket.isConnected()) {
                        printDevice = btAdapt.getRemoteDevice(macAddress);

                        printerConnectThread = new PrinterConnectThread();
                        printerConnectThread.start();
                    } else {
                        Message message = handler.obtainMessage();
                        message.obj = "连接打印机成功！";
                        message.what = AppConstants.MSG_WHAT_PRINTER_CONNECTED;
                        handler.sendMessage(message);
                    }
                    break;
            }
        } else {
            Toast.makeText(context, "蓝牙地址错误！", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * False when no socket exists yet or after disconnect has cleared it, otherwise whatever
     * BluetoothSocket.isConnected reports.
     */
    public boolean isRecordConnected() {
        if (recordSocket == null) return false;
        return recordSocket.isConnected();
    }

    public boolean isPrinterConnected() {
        if (printSocket == null) return false;
        return printSocket.isConnected();
    }

    /**
     * Runs on a new thread so the 500 ms wait after closing does not block the caller. Acts only
     * when the matching connect thread field is set, so a second call for the same device after
     * the field was nulled does nothing.
     */
    public void disconnect(final int device) {
        new Thread() {
            @Override
            public void run() {
                // Takes the recorder branch only for the recorder disconnected code; the message
                // is built first but sent only after a successful close of a connected socket.
                if (device == AppConstants.MSG_WHAT_RECORDER_DISCONNECTED && recordConnectThread != null) {
                    Message disConnectMsg = handler.obtainMessage();
                    disConnectMsg.what = device;
                    disConnectMsg.obj = "记录仪已断开";
                    recordConnectThread.interrupt();
                    recordConnectThread = null;

                    // The read thread stops once its read fails on the closed socket, because an
                    // interrupt arriving during its sleep is caught and the loop continues.
                    if (recordSocket != null && recordSocket.isConnected()) {
                        try {
                            recordSocket.close();
                            // The pause before clearing the field and the further 200 ms send
                            // delay give the read thread time to fail and report before listeners
                            // see the disconnect message.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            recordSocket = null;
                            handler.sendMessageDelayed(disConnectMsg, 200);
                        } catch (IOException e) {
                            recordSocket = null;
                            e.printStackTrace();
                        }
                        // Dropping the reference lets a later connect create a fresh read thread;
                        // this runs only when the socket was connected at the time of the call.
                        if (recordReadThread != null) {
                            recordReadThread.interrupt();
                            recordReadThread = null;
                        }
                    }
                } else if (device == AppConstants.MSG_WHAT_PRINTER_DISCONNECTED && printerConnectThread != null) {
                    Message disConnectMsg = handler.obtainMessage();
                    disConnectMsg.what = device;
                    disConnectMsg.obj = "打印机已断开";

                    printerConnectThread.interrupt();
                    printerConnectThread = null;
                    if (printSocket != null && printSocket.isConnected()) {
                        try {
                            printSocket.close();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            printSocket = null;
                            handler.sendMessageDelayed(disConnectMsg, 200);
                        } catch (IOException e) {
                            printSocket = null;
                            e.printStackTrace();
                        }
                        if (printerReadThread != null) {
                            printerReadThread.interrupt();
                            printerReadThread = null;
                        }
                    }
                }
            }
        }.start();

    }

    /**
     * Sends raw text to the printer with no framing; a missing socket or a failed write both post
     * the printer disconnected message instead of throwing.
     */
    public void sendToPrinter(String dataStr) {
        Message msg = handler.obtainMessage();
        msg.what = AppConstants.MSG_WHAT_PRINTER_DISCONNECTED;
        msg.obj = "打印机已断开";
        if (printSocket == null) {
            handler.sendMessage(msg);
        }
        else {
            try {
                OutputStream pos = printSocket.getOutputStream();
                // Encoded as GBK before writing, so the printer receives GBK bytes rather than the
                // platform default charset.
                byte[] bm = dataStr.getBytes("GBK");
                pos.write(bm);

                // Logs the sent bytes as space-separated two-digit hex, for example bytes 0x1B and
                // 0x40 log as "1B 40 ".
                StringBuilder builderSend = new StringBuilder(bm.length);
                if (null != bm && bm.length > 0) {
                    for (byte byteChar : bm) {
                        builderSend.append(String.format("%02X ", byteChar));
                    }
                }
                Logger.debug(TAG, builderSend.toString());

            } catch (IOException e) {
                e.printStackTrace();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Used only after an accepted reading to send that node's id back to the recorder; like
     * sendToPrinter it reports a missing socket or failed write as a recorder disconnect.
     */
    private void sendToRecord(String dataStr) {
        Message msg = handler.obtainMessage();
        msg.what = AppConstants.MSG_WHAT_RECORDER_DISCONNECTED;
        msg.obj = "记录仪已断开";
        if (recordSocket == null) {
            handler.sendMessage(msg);
        } else{
        try {
            OutputStream pos = recordSocket.getOutputStream();
            // The payload is wrapped by Crc8.buildFrame before writing, unlike the printer path
            // which sends the encoded text as is.
            byte[] send=Crc8.buildFrame(dataStr);
            pos.write(send);

            StringBuilder builderSend = new StringBuilder(send.length);
            if (null != send && send.length > 0) {
                for (byte byteChar : send) {
                    builderSend.append(String.format("%02X ", byteChar));
                }
            }

            Logger.debug(TAG, builderSend.toString());
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendMessage(msg);
        }
        }
    }

    /**
     * Listens for discovery results and forwards only devices not yet bonded, as a SiriListItem
     * whose text is the name and address on two lines; bonded devices found during a scan are
     * ignored.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Message msg = handler.obtainMessage();
                    msg.what = AppConstants.MSG_WHAT_DEVICE_FOUND;
                    msg.obj = new SiriListItem(device.getName() + "\n" + device.getAddress(), false);
                    handler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Opens the recorder socket and on success starts the read thread, so reading never begins
     * before connect() has returned.
     */
    public class RecordConnectThread extends Thread {
        @Override
        public void run() {
            // Stops a read thread from an earlier connection before the socket field is replaced,
            // although as noted in disconnect the interrupt alone does not end its loop.
            try {//连接
                //停止原有的接收线程
                if ((recordReadThread != null)) {
                    recordReadThread.interrupt();
                }

                // The field is replaced before connect(), so isRecordConnected reports false while
                // the connection attempt runs.
                recordSocket = recordDevice.createRfcommSocketToServiceRecord(SSP_UUID);

                Message msg = handler.obtainMessage();
                msg.obj = "正在连接记录仪...";
                msg.what = AppConstants.MSG_WHAT_CONNECTING;
                handler.sendMessage(msg);

                // Blocks until connected or an IOException is thrown; on failure the catch posts
                // the failed message and calls disconnect, which clears recordConnectThread.
                recordSocket.connect();

                msg = handler.obtainMessage();
                msg.obj = "连接记录仪成功！";
                msg.what = AppConstants.MSG_WHAT_RECORDER_CONNECTED;
                handler.sendMessage(msg);

                recordReadThread = new RecordReadThread();
                recordReadThread.start();


            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
                Message msg = handler.obtainMessage();
                msg.obj = "连接记录仪异常！";
                msg.what = AppConstants.MSG_WHAT_RECORDER_CONNECT_FAILED;
                handler.sendMessage(msg);

                //disconnect
                disconnect(AppConstants.MSG_WHAT_RECORDER_DISCONNECTED);
            }
        }
    }

    public class PrinterConnectThread extends Thread {
        @Override
        public void run() {
            try {//连接
                // Same sequence as the recorder connect thread: create socket, post connecting,
                // block in connect(), post success, start the read thread, or report failure and
                // disconnect.
                printSocket = printDevice.createRfcommSocketToServiceRecord(SSP_UUID);
                Message msg = handler.obtainMessage();
                msg.obj = "正在连接打印机...";
                msg.what = AppConstants.MSG_WHAT_CONNECTING;
                handler.sendMessage(msg);

                printSocket.connect();

                msg = handler.obtainMessage();
                msg.obj = "连接打印机成功！";
                msg.what = AppConstants.MSG_WHAT_PRINTER_CONNECTED;
                handler.sendMessage(msg);

                printerReadThread = new PrinterReadThread();
                printerReadThread.start();


            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
                Message msg = handler.obtainMessage();
                msg.obj = "连接打印机异常！";
                msg.what = AppConstants.MSG_WHAT_PRINTER_CONNECT_FAILED;
                handler.sendMessage(msg);
                //disconnect
                disconnect(AppConstants.MSG_WHAT_PRINTER_DISCONNECTED);
            }
        }
    }

    /**
     * 记录仪接收数据线程
     */
    public class RecordReadThread extends Thread {
        /**
         * Reads the recorder stream in a loop, rebuilding 11-byte frames from split reads and
         * passing each frame whose check byte matches to calibration, handling and
         * acknowledgement. The loop ends only when a read throws IOException.
         */
        @Override
        public void run() {
            int num = 0;

            // A single read returns at most 11 bytes, so a frame is never larger than the buffer.
            byte[] readBuffer = new byte[RECORD_READ_LENGTH];
            InputStream is0 = null;

            try {
                is0 = recordSocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each pass sleeps first and then reads, so the first read comes 500 ms after the
            // thread starts.
            while (true) {
                try {
                    Thread.sleep(RECORD_READ_PERIOD);
                    Logger.debug(TAG, "sleep " + RECORD_READ_PERIOD);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    Logger.debug(TAG, "sleep...");
                }
                try {
                    // Blocks until bytes arrive; only the num bytes actually read are copied into
                    // readBytes.
                    num = is0.read(readBuffer);
                    byte[] readBytes = new byte[num];
                    for (int i = 0; i < num; i++) {
                        readBytes[i] = readBuffer[i];
                    }

                    byte[] frame;
                    // A short read is either stored as pending or joined with the pending bytes.
                    // Example: a read of 4 bytes is stored with partialLength 4; a next read of 7
                    // makes 4 + 7 = 11, so the 4 stored bytes fill indexes 0 to 3, the new 7 fill
                    // 4 to 10, and the pending state is cleared.
                    if (num != RECORD_READ_LENGTH) {

                        Logger.debug(TAG, "num!=11" + num + partialLength);
                        // 与上次读到的不完整数据拼成一帧
                        if (partialLength + num == RECORD_READ_LENGTH) {
                            Logger.debug(TAG, "num+sec=11");
                            byte[] bytes11 = new byte[RECORD_READ_LENGTH];
                            for (int i = 0; i < partialBytes.length; i++) {
                                bytes11[i] = partialBytes[i];
                            }
                            for (int j = 0; j < readBytes.length; j++) {
                                bytes11[partialBytes.length + j] = readBytes[j];
                            }
                            partialLength = 0;
                            partialBytes = null;
                            frame = bytes11;
                            num = RECORD_READ_LENGTH;
                        } else {
                            // When the sum is not 11, the new short read replaces the pending
                            // bytes. Example: 4 pending then 5 read gives 9, so the 5 bytes become
                            // pending and num stays 5, which keeps this pass from processing a
                            // frame.
                            partialLength = num;
                            partialBytes = readBytes;
                            frame = readBytes;
                        }
                    } else {
                        frame = readBytes;
                    }

                    // Only a full 11-byte frame is checked: Crc8.crc8 called with the frame and 1
                    // must equal byte index 10, otherwise the frame is dropped silently.
                    if (num == RECORD_READ_LENGTH && Crc8.crc8(frame, 1) == frame[10]) {
                        Hum hum = new Hum(frame);
                        // Frames whose decoded errCode is non-zero are dropped without handling or
                        // acknowledgement.
                        if (hum.errCode == 0) {
                            hum = applyCalibration(hum);
                            handleHum(hum);
                            // Acknowledgement is sent only after handleHum has queued, posted and
                            // uploaded the reading.
                            sendToRecord(hum.getId() + "");
                        }
                    }
                } catch (IOException e) {
                    // A read failure is treated as the link being lost: the disconnect message is
                    // posted, the stream is closed, disconnect is called and the loop exits.
                    Message msg = handler.obtainMessage();
                    msg.obj = "记录仪已断开";
                    msg.what = AppConstants.MSG_WHAT_RECORDER_DISCONNECTED;
                    handler.sendMessage(msg);
                    //disconnect
                    try {
                        is0.close();
                        disconnect(AppConstants.MSG_WHAT_RECORDER_DISCONNECTED);
                        Log.e("TAG", e.toString());
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * 打印机接收数据线程
     */
    public class PrinterReadThread extends Thread {
        @Override
        public void run() {

            // Reads whatever the printer sends, in chunks of up to 11 bytes, and only logs it as
            // hex; nothing is passed on except a disconnect message when a read fails.
            byte[] readBuffer = new byte[RECORD_READ_LENGTH];
            InputStream is0 = null;

            try {
                is0 = printSocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            while (true) {
                try {
                    Thread.sleep(RECORD_READ_PERIOD);
                    Logger.debug(TAG, "printread sleep " + RECORD_READ_PERIOD);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    Logger.debug(TAG, "printread sleep...");
                }
                try {
                    int num = is0.read(readBuffer);
                    byte[] readBytes = new byte[num];
                    for (int i = 0; i < num; i++) {
                        readBytes[i] = readBuffer[i];
                    }
                    StringBuilder builder = new StringBuilder(readBytes.length);
                    if (null != readBytes && readBytes.length > 0) {
                        for (byte byteChar : readBytes) {
                            builder.append(String.format("%02X ", byteChar));
                        }

                    }
                    Log.e("TAG", "print read:" + builder.toString());
                } catch (IOException e) {
                    Message msg = handler.obtainMessage();
                    msg.obj = "打印机已断开";
                    msg.what = AppConstants.MSG_WHAT_PRINTER_DISCONNECTED;
                    handler.sendMessage(msg);
                    //disconnect
                    try {
                        is0.close();

                        disconnect(AppConstants.MSG_WHAT_PRINTER_DISCONNECTED);
                        Log.e("TAG", e.toString());
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    break;
                }
            }

        }
    }

    /**
     * Adds the node id to subLists once so processReading can find its alarm flags, then processes
     * the reading and uploads it immediately flagged "no" when any network is available.
     */
    private void handleHum(Hum hum) {
        boolean isHas = false;
        // Linear search by id; duplicate ids never occur because an entry is added only when no
        // match was found.
        for (int i = 0; i < subLists.size(); i++) {
            if (subLists.get(i).getId().equals(hum.getId())) {
                isHas = true;
                break;
            }
        }
        if (!isHas) {
            SubList subList = new SubList(hum.getId());
            subLists.add(subList);
        }
        // Called before the network check, so alarms, SMS and the queued node happen even when
        // offline; only the immediate upload is skipped.
        processReading(hum);
        if (!NetworkMonitor.isAnyNetworkConnected(context)) {
            Message msg = handler.obtainMessage();
            msg.what = AppConstants.MSG_WHAT_NO_NETWORK;
            handler.sendMessage(msg);
        } else {
            uploadHum(hum, "no");
        }
    }

    /**
     * Posts one reading with the Hum's own time and the given flag; the network check is repeated
     * here so the method is correct on its own. Both callbacks ignore the result, so a failed post
     * is neither retried nor reported.
     */
    private void uploadHum(Hum hum, String dataFlag) {
        if (!NetworkMonitor.isAnyNetworkConnected(context)) {
            Message msg = handler.obtainMessage();
            msg.what = AppConstants.MSG_WHAT_NO_NETWORK;
            handler.sendMessage(msg);
        } else {
            String authKey = settings.devId;
            String devName = settings.mainId;
            String nodeNo = hum.getId();
            String sendTe = hum.getTem();
            String sendRh = hum.getHum();
            // Uses the reading's in_time, whereas UploadThread sends the node's lastSaveTime.
            String sendTime = (hum.getIn_time()) + "";

            RequestBuilder requestBuilder = new RequestBuilder();
            HttpSender requestSender = new HttpSender();
            requestSender.send(HttpRequest.HttpMethod.POST, "http://sensor-upload.example/appinterface/",
                    requestBuilder.buildUpdateParams(authKey, devName, nodeNo, sendTe, sendRh, sendTime, dataFlag),
                    new ResponseCallback<String>() {
                        @Override
                        public void onSuccess(HttpResponse<String> response) {
                        }

                        @Override
                        public void onFailure(CodedNetException exception, String originalMsg) {
                        }
                    });
        }
    }

    /**
     * Flags temperature and humidity against the stored limits, queues a TeRhNode for the online
     * check, posts the reading with an alarm flag, and sends SMS on alarm start and end per node.
     * Always returns true.
     */
    private boolean processReading(Hum hum) {
        // Limits come from sp.load("") on each call while the SMS text uses the cached settings,
        // so the two sources can differ until the listener updates settings.
        boolean isTempWarn = isOutOfRange(sp.load("").temUp, sp.load("").temDown, hum.getTem());
        boolean isHumWarn = isOutOfRange(sp.load("").humUp, sp.load("").humDown, hum.getHum());
        Message msg = handler.obtainMessage();

        // The node records the raw humidity warning even when humidity alarms are disabled, so
        // OnlineCheckThread can still enter the warning save state from humidity alone.
        queue_online.offer(new TeRhNode(hum.getId(), settings.mainId, hum.getIn_time(), hum.getTem(), isTempWarn, hum.getHum(), isHumWarn));

        // Humidity adds to the count only when humidityEnabled parses as true; for example a
        // temperature warning with humidity disabled gives 1, and both warnings with humidity
        // enabled give 2.
        int alarmStatus = isTempWarn ? 1 : 0;

        boolean humAlarmEnabled = Boolean.parseBoolean(sp.load("").humidityEnabled);
        if (humAlarmEnabled && isHumWarn) alarmStatus++;
        // arg2 carries 1 for any alarm and 0 otherwise; the exact count is not passed on.
        msg.arg2 = 0;
        if (alarmStatus > 0) {
            msg.arg2 = 1;
        }
        msg.obj = hum;
        msg.what = AppConstants.MSG_WHAT_READING_RECEIVED;
        handler.sendMessage(msg);

        // Both alarm texts are built for every reading but sent only on the transitions below.
        String tmStr = "设备[" + sp.load("").channel + "]：" + settings.mainId + "[" + hum.getId() + "]温度超限报警 " + hum.getTem() + "℃ [上限：" + settings.temUp + "℃ 下限：" + settings.temDown + "℃]";
        String hmStr = "设备[" + sp.load("").channel + "]：" + settings.mainId + "[" + hum.getId() + "]湿度超限报警 " + hum.getHum() + "% [上限：" + settings.humUp + "% 下限：" + settings.humDown + "%]";
        for (int index = 0; index < subLists.size(); index++) {
            if (hum.getId().equals(subLists.get(index).getId())) {
                // Edge-triggered per node: the start SMS goes out only while temBeer is 0, and the
                // flag moves to 1 only if sendSms returned true, so with no phone numbers or no
                // SMS permission it is retried on every warning reading.
                if (isTempWarn && subLists.get(index).getTemBeer() == 0) {
                    boolean isSendSuccess = sendSms(tmStr);
                    if (isSendSuccess) subLists.get(index).setTemBeer(1);
                    tempAlarmInterval = 120;
                } else if (!isTempWarn && subLists.get(index).getTemBeer() == 1) {
                    // The clear SMS goes out only when the flag is 1, so a node that never alarmed
                    // never gets a clear message.
                    boolean isSendSuccess = sendSms("设备[" + sp.load("").channel + "]：" + settings.mainId + "[" + hum.getId() + "]温度报警解除!");
                    if (isSendSuccess) subLists.get(index).setTemBeer(0);
                    tempAlarmInterval = 300;
                }
                // With humidity alarms disabled the humBeer flag is left untouched, so an alarm
                // raised before disabling stays recorded until it is re-enabled.
                if (humAlarmEnabled) {
                    if (isHumWarn && subLists.get(index).getHumBeer() == 0) {
                        boolean isSendSuccess = sendSms(hmStr);
                        if (isSendSuccess) subLists.get(index).setHumBeer(1);
                        humAlarmInterval = 120;
                    } else if (!isHumWarn && subLists.get(index).getHumBeer() == 1) {
                        boolean isSendSuccess = sendSms("设备[" + sp.load("").channel + "]：" + settings.mainId + "[" + hum.getId() + "]湿度报警解除!");
                        if (isSendSuccess) subLists.get(index).setHumBeer(0);
                        humAlarmInterval = 300;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Sends the same text to each configured number in turn; true means permission was held and at
     * least one number was non-empty, not that any message was delivered.
     */
    private boolean sendSms(String sms) {
        boolean isSent = false;
        // Without SEND_SMS permission nothing is sent and false is returned, which leaves
        // processReading's flags unchanged.
        if (PermissionProxy.getInstance().hasPermission(context, Manifest.permission.SEND_SMS)) {
            if (!TextUtils.isEmpty(settings.telOne)) {
                simMsg.sendSms(settings.telOne, sms);
                isSent = true;
            }
            if (!TextUtils.isEmpty(settings.telTwo)) {
                simMsg.sendSms(settings.telTwo, sms);
                isSent = true;
            }
            if (!TextUtils.isEmpty(settings.telThree)) {
                simMsg.sendSms(settings.telThree, sms);
                isSent = true;
            }
            if (!TextUtils.isEmpty(settings.telFour)) {
                simMsg.sendSms(settings.telFour, sms);
                isSent = true;
            }
            if (!TextUtils.isEmpty(settings.telFive)) {
                simMsg.sendSms(settings.telFive, sms);
                isSent = true;
            }
        }
        return isSent;
    }





    /**
     * Adds the stored offsets to the raw readings and stores the results through setAjustHum and
     * setAjustTem; the raw values are not changed here. Example: humidity "55.0" with offset
     * "-2.5" stores 52.5. A null, empty or "null" offset skips that quantity, and a non-numeric
     * one throws NumberFormatException.
     */
    private Hum applyCalibration(Hum psychro) {
        String humidityAjust = sp.load("").hum;
        String tempertureAjust = sp.load("").tem;
        if (humidityAjust != null && !humidityAjust.equals("null") && !humidityAjust.equals("")) {
            double humidity = Double.valueOf(psychro.getHum()) + Double.valueOf(humidityAjust);
            psychro.setAjustHum(humidity);
        }
        if (tempertureAjust != null && !tempertureAjust.equals("null") && !tempertureAjust.equals("")) {
            double temperture = Double.valueOf(psychro.getTem());
            temperture = Double.valueOf(tempertureAjust) + temperture;
            psychro.setAjustTem(temperture);
        }
        return psychro;
    }

    /**
     * Returns true only when all three strings are usable numbers and the value lies strictly
     * outside the range. Example: max "30", min "10" and value "35.2" is true, while "10" or "30"
     * is false because both limits are inclusive. Any null, empty or "null" input gives false, so
     * missing limits never raise an alarm.
     */
    private boolean isOutOfRange(String max, String min, String value) {
        boolean outOfRange = false;
        if (max != null && min != null && value != null && !max.equals("") && !max.equals("null") && !min.equals("") && !min.equals("null") && !value.equals("") && !value.equals("null")) {
            double maxD = Double.valueOf(max);
            double minD = Double.valueOf(min);
            double val = Double.valueOf(value);
            if (val < minD || val > maxD) {
                outOfRange = true;
            } else {
                outOfRange = false;
            }
        }
        return outOfRange;
    }

    private int tempAlarmInterval = 300;
    private int humAlarmInterval = 300;

    /**
     * Single consumer of queue_online that tracks each node id, reports online and offline
     * transitions and decides when each node is copied into queue_upload. Its list is touched only
     * by this thread, so it needs no locking.
     */
    public class OnlineCheckThread extends Thread {

        /**
         * One tracked node per id, kept in first-seen order; entries are added but never removed.
         */
        private final List<TeRhNode> queue_online_sent = new ArrayList<TeRhNode>();

        @Override
        public void run() {
            // Runs forever: each pass waits up to 90 ms for a reading, drains everything queued,
            // then scans all tracked nodes.
            while (true) {
                //pop queue
                TeRhNode node = null;
                do {
                    try {
                        // The timed poll is what lets the scan below run regularly even when no
                        // readings come in; an interrupt is treated as no reading.
                        node = queue_online.poll(CHECK_ONLINE_PERIOD, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        node = null;
                    }
                    //update queue_online_sent
                    while (null != node) {
                        // An existing entry for the id has its values overwritten from the new
                        // node; otherwise the new node itself becomes the tracked entry.
                        int index = 0;
                        TeRhNode matchedNode = null;
                        for (index = 0; index < queue_online_sent.size(); index++) {
                            if (queue_online_sent.get(index).id.equals(node.id)) {
                                matchedNode = queue_online_sent.get(index);
                                break;
                            }
                        }
                        if (matchedNode == null) {
                            matchedNode = node;
                        } else {
                            matchedNode.dataFlag = node.dataFlag;
                            matchedNode.updateTime = node.updateTime;

                            matchedNode.te = node.te;
                            matchedNode.teIsWarning = node.teIsWarning;
                            matchedNode.rh = node.rh;
                            matchedNode.rhIsWarning = node.rhIsWarning;
                        }
                        // new node: save it once and start tracking it
                        if (matchedNode == node) {
                            //upload
                            OnlineCheckThread.this.triggerSave(matchedNode, matchedNode.onlineTime);
                            // A first-seen node is saved once at once, using its onlineTime as the
                            // save time, and then tracked; later readings for that id only update
                            // the tracked entry.
                            queue_online_sent.add(node);
                        }
                        // Non-blocking poll so the drain stops as soon as the queue is empty.
                        node = queue_online.poll();
                    }
                } while (false);

                // Epoch seconds, compared with updateTime and lastSaveTime, so those fields must
                // also be in seconds.
                int now = (int) (System.currentTimeMillis() / 1000);
                int normalSaveIntervalThis = normalSaveInterval.get();
                int warningSaveIntervalThis = warningSaveInterval.get();
                // Holds the smaller of the two configured intervals; for example normal 60 and
                // warning 10 gives 10.
                int maxSaveInterval = (warningSaveIntervalThis > normalSaveIntervalThis ? normalSaveIntervalThis : warningSaveIntervalThis);
                //scan queue_online_sent, trigger upload
                for (TeRhNode savingNode : OnlineCheckThread.this.queue_online_sent) {
                    final int saveInterval;
                    // More than 30 seconds since the last update marks the node offline; the
                    // offline or online message is posted only when the state changes, with the
                    // node id parsed as an int into arg1.
                    if (now - savingNode.updateTime > OFFLINE_TIMEOUT) {
                        if (savingNode.isOnline) {
                            savingNode.isOnline = false;
                            Message msg = handler.obtainMessage();
                            msg.what = AppConstants.MSG_WHAT_NODE_OFFLINE;
                            msg.arg1 = Integer.parseInt(savingNode.id);
                            handler.sendMessage(msg);

                        }
                    } else {
                        if (!savingNode.isOnline) {
                            savingNode.isOnline = true;
                            Message msg = handler.obtainMessage();
                            msg.what = AppConstants.MSG_WHAT_NODE_ONLINE;
                            msg.arg1 = Integer.parseInt(savingNode.id);
                            handler.sendMessage(msg);

                        }
                    }
                    // Offline nodes are never saved, so their lastSaveTime stays where it was
                    // until they come back.
                    if (savingNode.isOnline) {
                        //handle warning status
                        int tempSaveInterval = (now - savingNode.lastSaveTime);
                        // On the pass that first sees a warning, the node enters the warning save
                        // state and is saved if 2 seconds have passed since its last save. Later
                        // passes use the smaller interval. Example: last save 100, now 103,
                        // entering warning gives 3 >= 2, so it saves at 103; with intervals 60 and
                        // 10 the next save comes at 113.
                        if (savingNode.teIsWarning || savingNode.rhIsWarning) {
                            if (savingNode.isWarningSaveState) {
                                saveInterval = maxSaveInterval;
                                if (tempSaveInterval >= saveInterval) {
                                    //upload
                                    OnlineCheckThread.this.triggerSave(savingNode, now);
                                }
                            } else {
                                savingNode.isWarningSaveState = true;
                                saveInterval = DEFAULT_WARNING_SAVE_INTERVAL;
                                if (tempSaveInterval >= saveInterval) {
                                    //upload
                                    OnlineCheckThread.this.triggerSave(savingNode, now);
                                }
                            }
                        } else {
                            // Leaving the warning state only clears the flag; the next save then
                            // waits for the full normal interval from the last save.
                            if (savingNode.isWarningSaveState) {
                                savingNode.isWarningSaveState = false;
                            }
                            saveInterval = normalSaveIntervalThis;
                            if (tempSaveInterval >= saveInterval) {
                                //upload
                                OnlineCheckThread.this.triggerSave(savingNode, now);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Stamps the tracked node's save time before queuing, so the next interval is measured
         * from this save; the upload thread receives a separate TeRhNode object rather than the
         * tracked one.
         */
        private void triggerSave(TeRhNode savingNode, int now) {
            savingNode.lastSaveTime = now;
            queue_upload.offer(new TeRhNode(savingNode));
        }
    }

    /**
     * Single consumer of queue_upload: each node is inserted through DBManager first and then
     * posted flagged "yes", so a row is stored even when the post is skipped or fails.
     */
    public class UploadThread extends Thread {
        @Override
        public void run() {
            while (true) {
                TeRhNode node = null;
                do {
                    //poll queue
                    try {
                        // Blocks until a node arrives; an interrupt yields null, which is skipped,
                        // and the loop carries on.
                        node = queue_upload.take();
                    } catch (InterruptedException e) {
                        node = null;
                    }
                } while (false);
                if (null != node) {
                    dbManager.insertNode(node);
                    this.uploadNode(node, "yes");
                }
            }
        }

        /**
         * Posts a saved node using the current dev_key as the auth parameter and the node's
         * lastSaveTime as the time. Both callbacks are empty, so the result is ignored and the
         * database row is the only record of a failed upload.
         */
        private void uploadNode(TeRhNode node, String dataFlag) {
            if (!NetworkMonitor.isAnyNetworkConnected(context)) {
                Message msg = handler.obtainMessage();
                msg.what = AppConstants.MSG_WHAT_NO_NETWORK;
                handler.sendMessage(msg);
            } else {
                String authKey = dev_key.get();
                // The node's dataFlag field is sent as the device name parameter, where the direct
                // path in uploadHum sends settings.mainId.
                String devName = node.dataFlag;
                String nodeNo = node.id;
                String sendTe = node.te;
                String sendRh = node.rh;
                String sendTime = (node.lastSaveTime) + "";

                RequestBuilder requestBuilder = new RequestBuilder();
                HttpSender requestSender = new HttpSender();
                requestSender.send(HttpRequest.HttpMethod.POST, "http://sensor-upload.example/appinterface/",
                        requestBuilder.buildUpdateParams(authKey, devName, nodeNo, sendTe, sendRh, sendTime, dataFlag),
                        new ResponseCallback<String>() {
                            @Override
                            public void onSuccess(HttpResponse<String> response) {
                            }

                            @Override
                            public void onFailure(CodedNetException exception, String originalMsg) {
                            }
                        });


            }
        }

    }
}
