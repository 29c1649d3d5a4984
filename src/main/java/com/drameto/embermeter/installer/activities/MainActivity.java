/*
 * Runs the installer screens and keeps a USB infrared reader link to the meter. A background send
 * thread opens a reader whenever none is open. It then sends at most one command per 20 ms pass:
 * config reads until the config read finishes, measurement requests while they are enabled, or an
 * occasional keep-alive. Each opened reader gets its own reading thread, which feeds single bytes
 * to EmberMeterCommands.processResponse. The answers come back as broadcasts, and this activity's
 * receiver turns them into MAC, config and measurement updates. Fragments read this shared state
 * through the getters and validate methods and send frames with writeCommand.
 */
package com.drameto.embermeter.installer.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.util.Log;

import com.drameto.embermeter.installer.R;
import com.drameto.embermeter.installer.deviceids.XdcVcpIds;
import com.drameto.embermeter.installer.fragment.LoginFragment;
import com.drameto.embermeter.installer.util.Constants;
import com.drameto.embermeter.installer.util.DinConfig;
import com.drameto.embermeter.installer.util.EmberMeterCommands;
import com.drameto.embermeter.installer.util.EmberMeterConfigRead;
import com.drameto.embermeter.installer.util.EmberMeterMeasurementRead;
import com.drameto.embermeter.installer.util.HexData;
import com.google.firebase.database.FirebaseDatabase;

import java.nio.ByteBuffer;

/**
 * Hosts the fragments in content_frame and talks to the meter through the USB infrared reader.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final long LOOP_SLEEP_MS = 20;
    /**
     * With LOOP_SLEEP_MS, a failed reader open waits 50 × 20 = 1000 ms before retrying, and an
     * idle send loop sends a keep-alive once every 50 passes.
     */
    private static final int KEEP_ALIVE_LOOPS = 50;

    private String mInstallerID;
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Filled in by doConfigInfo and doMACAddr. resetEMRead replaces the instance, so a reference
     * fetched earlier through getConfig stops seeing new answers.
     */
    private DinConfig mConfig = new DinConfig(5);
    private final EmberMeterConfigRead mEMRead = new EmberMeterConfigRead();
    private final EmberMeterMeasurementRead mEMMeasurementRead = new EmberMeterMeasurementRead();
    /**
     * Set when the meter reports its MAC and cleared by closeReader, so null means no meter has
     * answered on the current reader.
     */
    private volatile byte[] mCurrentMACAddr;
    /**
     * While true, the send loop skips config and measurement reads and sends only keep-alives,
     * leaving the link to the write under way.
     */
    private volatile boolean mWriteInProgress = false;
    /**
     * Turned on by the embermeter_config_update broadcast, once the config read has ended.
     */
    private volatile boolean mMeasurementReading = false;
    /**
     * Cleared in onDestroy, which ends both the send loop and the reading thread at their next
     * check.
     */
    private volatile boolean mRunning = false;
    /**
     * Set once and never cleared, so the permission dialog is requested at most once per activity
     * instance.
     */
    private boolean mPermissionRequested = false;

    /**
     * Volatile because the send, reading and UI threads all read it. The reading thread stops as
     * soon as this no longer matches the connection it was started with.
     */
    private volatile UsbDeviceConnection mConnection;
    private UsbEndpoint mOutEndpoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirebaseDatabase = FirebaseDatabase.getInstance();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("embermeter_info");
        intentFilter.addAction("embermeter_config_update");
        // Registered before the send thread starts, so answers from the first reader open already
        // reach the handlers.
        registerReceiver(mBroadcastReceiver, intentFilter);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment that was shown.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new LoginFragment())
                    .commit();
        }

        // Must be set before the thread starts, or doSendLoop would exit on its first check.
        mRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                doSendLoop();
            }
        }, "EmberMeterSend").start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the send loop at its next check. closeReader then drops mConnection, so the
        // reading thread leaves its loop too.
        mRunning = false;
        unregisterReceiver(mBroadcastReceiver);
        closeReader();
    }

    /**
     * The fragments decide what back does: go home, close an overlay, or ask to exit.
     */
    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent("back_button_pressed"));
    }

    public void setInstallerID(String installerID) {
        mInstallerID = installerID;
    }

    public FirebaseDatabase getFirebaseDatabase() {
        return mFirebaseDatabase;
    }

    public DinConfig getConfig() {
        return mConfig;
    }

    public byte[] getCurrentMACAddr() {
        return mCurrentMACAddr;
    }

    /**
     * Restarts the config read from its first command and drops everything the old DinConfig held.
     */
    public void resetEMRead() {
        mEMRead.resetAllCmd();
        mConfig = new DinConfig(5);
    }

    public void enableMeasurementReading(boolean enable) {
        mMeasurementReading = enable;
    }

    public void setWriteInProgress(boolean writeInProgress) {
        mWriteInProgress = writeInProgress;
    }

    /**
     * Returns -1 when a reader is open and the meter has sent its MAC, else the id of the message
     * that says which is missing.
     */
    public int validateEmberMeterConnection() {
        if (mConnection == null) {
            return R.string.usb_reader_not_connected;
        }
        if (mCurrentMACAddr == null) {
            return R.string.please_face_infrared_sensor_to_embermetre_when_light_are_flashing;
        }
        return -1;
    }

    public int validateEmberMeterConfigForTest(boolean checkReadyForTest) {
        // Returns -1 when the config read has finished and, if checkReadyForTest is set, the
        // config also reports it is ready. Otherwise it returns the id of the reading-in-progress
        // message.
        if (mEMRead.IsReadFinish() && (!checkReadyForTest || mConfig.IsReadyForTest())) {
            return -1;
        }
        return R.string.reading_embermeter_config;
    }

    /**
     * True when every byte of the frame went out to the reader.
     */
    public synchronized boolean writeCommand(byte[] cmd) {
        // Synchronized so frames from the send thread and from fragments never interleave on the
        // out endpoint. Reading the connection once into a local stops a concurrent closeReader
        // from nulling it mid-call.
        UsbDeviceConnection connection = mConnection;
        if (connection == null || cmd == null) {
            return false;
        }
        Log.d(TAG, "writeCommand:" + HexData.hexToString(cmd));
        // bulkTransfer returns the byte count or a negative number on error; the timeout is 1000
        // ms. A short or failed transfer closes the reader, so the send loop reopens it and the
        // old reading thread stops.
        if (connection.bulkTransfer(mOutEndpoint, cmd, cmd.length, 1000) == cmd.length) {
            return true;
        }
        closeReader();
        return false;
    }

    /**
     * One command at a time: the config read until it finishes, then the measurements while they
     * are on; only a keep-alive now and then while a write is in progress or nothing else is due.
     */
    private void doSendLoop() {
        int loops = 0;
        while (mRunning) {
            if (mConnection == null && !openReader()) {
                sleep(KEEP_ALIVE_LOOPS * LOOP_SLEEP_MS);
                continue;
            }
            byte[] cmd = null;
            // Config reads take priority over measurements, and both stop while a write is in
            // progress.
            if (!mWriteInProgress && !mEMRead.IsReadFinish()) {
                cmd = mEMRead.getConfigReadCommand();
            } else if (!mWriteInProgress && mMeasurementReading) {
                cmd = EmberMeterMeasurementRead.getConfigMeasCommand();
            } else if (loops++ % KEEP_ALIVE_LOOPS == 0) {
                cmd = EmberMeterCommands.getKeepAliveCommand();
            }
            if (cmd != null) {
                // The result is ignored here because a failed write has already closed the reader.
                writeCommand(cmd);
            }
            sleep(LOOP_SLEEP_MS);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared. The loop itself
            // stops only on mRunning.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens the first supported reader that already has permission and has an interface with both
     * a bulk in and a bulk out endpoint. It records the out endpoint and the connection, starts
     * the reading thread and returns true. A device without permission triggers one request and is
     * skipped, so the open succeeds on a later pass once permission is granted. Returns false when
     * no device fits.
     */
    private boolean openReader() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!XdcVcpIds.isDeviceSupported(device.getVendorId(), device.getProductId())) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                if (!mPermissionRequested) {
                    mPermissionRequested = true;
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                            new Intent("com.drameto.embermeter.installer.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
                }
                continue;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint in = null, out = null;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    // When an interface has several bulk endpoints in one direction, the last one
                    // found is kept.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
                if (in == null || out == null) {
                    continue;
                }
                UsbDeviceConnection connection = usbManager.openDevice(device);
                // Passing true to claimInterface detaches any kernel driver bound to the
                // interface.
                if (connection == null || !connection.claimInterface(usbInterface, true)) {
                    continue;
                }
                Log.d(TAG, "openReader:" + device.getDeviceName());
                // The endpoint is set before the volatile connection, so writeCommand, which
                // checks only mConnection, always sees the endpoint that belongs to it.
                mOutEndpoint = out;
                mConnection = connection;
                startReading(connection, in);
                return true;
            }
        }
        return false;
    }

    /**
     * Nulls the field before closing, so the reading thread, writeCommand and the send loop all
     * see no reader. Clearing the MAC makes validateEmberMeterConnection ask for the meter again
     * until it answers on the next reader.
     */
    private void closeReader() {
        UsbDeviceConnection connection = mConnection;
        mConnection = null;
        mCurrentMACAddr = null;
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Hands every byte from the reader to EmberMeterCommands, which broadcasts the meter's answers.
     */
    private void startReading(final UsbDeviceConnection connection, UsbEndpoint in) {
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-byte buffer, so each completed request yields exactly the next byte of the
                // stream for processResponse.
                ByteBuffer buffer = ByteBuffer.allocate(1);
                // Ends when the activity is destroyed or this connection is closed or replaced. A
                // later open starts a new thread with its own connection.
                while (mRunning && mConnection == connection) {
                    buffer.clear();
                    // requestWait blocks until some request on this connection completes, and the
                    // byte is used only when it is this request.
                    if (request.queue(buffer) && connection.requestWait() == request) {
                        EmberMeterCommands.processResponse(buffer.get(0), MainActivity.this);
                    }
                }
                request.close();
            }
        }, "EmberMeterRead");
        // Daemon, so a thread blocked in requestWait does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "embermeter_info":
                    byte[] data = intent.getByteArrayExtra("extra_data");
                    // data_type picks the handler, and any other type is ignored.
                    switch (intent.getStringExtra("data_type")) {
                        case "embermeter_mac_addr":
                            doMACAddr(data);
                            break;
                        case "embermeter_config_info":
                            doConfigInfo(data);
                            break;
                        case "embermeter_measurement_data":
                            doMeasurementData(data);
                            break;
                    }
                    break;
                case "embermeter_config_update":
                    // The config read has finished: tell the test screen, then start the
                    // measurement reads, which the send loop sends only from now on.
                    sendBroadcast(new Intent("test_existing_embermeter_config_update"));
                    enableMeasurementReading(true);
                    break;
            }
        }
    };

    /**
     * Stores the MAC for the connection check and for both readers, and sets the config address as
     * hex with no separator. For example, {0x01, 0xAB} gives "01AB". It then marks the address
     * step done so the config read can move on, and tells the screens.
     */
    private void doMACAddr(byte[] mac) {
        Log.d(TAG, "doMACAddr:" + HexData.hexToString(mac));
        mCurrentMACAddr = mac;
        mEMRead.setCurrentMACAddr(mac);
        mEMMeasurementRead.setCurrentMACAddr(mac);
        mConfig.setAddress(HexData.ByteArrayToHexString(mac, ""));
        mEMRead.clearInProgressFlag(Constants.CmdType.ADDR, 0, this);
        sendBroadcast(new Intent("embermeter_is_updated"));
    }

    /**
     * data: 0xFD, cluster, 0x00, attribute id, value.
     */
    private void doConfigInfo(byte[] data) {
        // The attribute id picks the config field, and position is its offset from that field's
        // first channel. For example, ATT_CH1_TYPE_2 + 2 gives position 2, the third channel.
        int id = data[3];
        Constants.CmdType type;
        int position;
        // CT type is matched first because it arrives on CLUSTER_ID_NEW_2. Every other attribute
        // must be on CLUSTER_ID_2.
        if (data[1] == Constants.CLUSTER_ID_NEW_2 && id >= Constants.ATT_CH1_CT_2 && id <= Constants.ATT_CH4_CT_2) {
            type = Constants.CmdType.CT_TYPE;
            position = id - Constants.ATT_CH1_CT_2;
            mConfig.processChannelCTTypeResponse(data, position);
        } else if (data[1] != Constants.CLUSTER_ID_2) {
            return;
        } else if (id == Constants.ATT_COUPON_CODE_2) {
            type = Constants.CmdType.COUPON;
            position = 0;
            mConfig.processCouponCodeResponse(data);
        } else if (id == Constants.ATT_DIN_ID_2) {
            type = Constants.CmdType.DIN_ID;
            position = 0;
            mConfig.processDinIdResponse(data);
        } else if (id >= Constants.ATT_CH1_TYPE_2 && id <= Constants.ATT_CH5_TYPE_2) {
            type = Constants.CmdType.TYPE;
            position = id - Constants.ATT_CH1_TYPE_2;
            mConfig.processChannelTypeResponse(data, position, this);
        } else if (id >= Constants.ATT_CH1_NAME_2 && id <= Constants.ATT_CH5_NAME_2) {
            type = Constants.CmdType.NAME;
            position = id - Constants.ATT_CH1_NAME_2;
            mConfig.processChannelNameResponse(data, position);
        } else if (id >= Constants.ATT_CH1_COMPO_2 && id <= Constants.ATT_CH4_COMPO_2) {
            type = Constants.CmdType.COMPO;
            position = id - Constants.ATT_CH1_COMPO_2;
            mConfig.processChannelCompoResponse(data, position);
        } else if (id >= Constants.ATT_CH1_TARIFF_2 && id <= Constants.ATT_CH4_TARIFF_2) {
            type = Constants.CmdType.TARIFF;
            position = id - Constants.ATT_CH1_TARIFF_2;
            mConfig.processChannelTariffResponse(data, position, this);
        } else {
            // Unknown attributes clear no in-progress flag.
            return;
        }
        // Clearing the flag for this exact type and position lets mEMRead move to its next
        // command. A mismatched pair leaves the current command pending, as MeterProtocolTest
        // checks.
        mEMRead.clearInProgressFlag(type, position, this);
    }

    /**
     * data: channel index, measurement type, 32-bit value least significant byte first.
     */
    private void doMeasurementData(byte[] data) {
        // data[0] counts channels from 1 while positions count from 0, so channel 2 clears MEAUS
        // position 1.
        mEMRead.clearInProgressFlag(Constants.CmdType.MEAUS, data[0] - 1, this);
        mEMMeasurementRead.clearInProgressFlag(data);

        Intent intent = new Intent("test_existing_embermeter_measurement_data");
        intent.putExtra("measurement_type", data[1]);
        intent.putExtra("channel_index", data[0]);
        // For example, value bytes {0x10, 0x27, 0x00, 0x00} give 10000.
        intent.putExtra("extra_data", HexData.get32BitIntLSB(data, 2));
        sendBroadcast(intent);
    }
}
