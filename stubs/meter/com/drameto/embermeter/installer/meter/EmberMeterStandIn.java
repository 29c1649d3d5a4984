/*
 * Imitates an EmberMeter behind a USB reader for Robolectric. plugIn records the instance in
 * sPlugged and lists a fake reader with the UsbManager shadow. When ShadowReaderConnection sees
 * the app claim the interface, connect starts a daemon thread that reads the app's outgoing bytes,
 * ending a COBS frame at each zero byte. answer drops frames that fail the decode or re-encode
 * check. It replies to command 0x01 with the MAC, to 0x10 with a channel's power, to 0x21 by
 * storing the value, and to 0x20 with a stored value; with answering false, writes are still
 * stored but nothing is sent.
 */
package com.drameto.embermeter.installer.meter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.drameto.embermeter.installer.util.COBS_Util;
import com.drameto.embermeter.installer.util.EmberMeterCommands;
import com.drameto.embermeter.installer.util.HexData;

import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for an EmberMeter behind the USB infrared reader (a device, not rebuilt here).
 * It plugs into Robolectric's USB shadows as a supported reader, reads the app's COBS frames and
 * answers as a meter does, keeping the attributes it is told. It needs
 * {@code @Config(shadows = ShadowReaderConnection.class)}.
 */
public class EmberMeterStandIn {
    static EmberMeterStandIn sPlugged;

    public volatile byte[] mac;
    /** Attribute values by {@link #key(int, int)}, in the encodings the app writes. */
    public final Map<Integer, byte[]> attributes = new ConcurrentHashMap<>();
    /** Power of each channel index. */
    public final Map<Integer, Integer> powers = new ConcurrentHashMap<>();
    /** False: the meter stops answering. */
    public volatile boolean answering = true;

    public EmberMeterStandIn(byte[] mac) {
        this.mac = mac;
    }

    public static int key(int cluster, int id) {
        return cluster << 8 | id;
    }

    /**
     * One plain configuration: DIN 1, coupon IND, a main feed, a solar channel, a controlled load
     * and a channel not connected.
     */
    public static EmberMeterStandIn example() {
        EmberMeterStandIn meter = new EmberMeterStandIn(new byte[]{0x00, 0x13, (byte) 0xA2, 0x00, 0x41, 0x5B, 0x3C, 0x01});
        meter.attributes.put(key(0, 0x02), "IND".getBytes());
        meter.attributes.put(key(0, 0x03), new byte[]{1});
        byte[] types = {0x10, 0x20, 0x30, 0x01, 0x02};
        String[] names = {"House", "Roof", "", "", ""};
        int[] ctTypes = {16026, 8013, 4813, 8013};
        int[] powers = {12345, 2500, 800, 0};
        for (int i = 0; i < 5; i++) {
            meter.attributes.put(key(0, 0x20 + i), new byte[]{types[i]});
            meter.attributes.put(key(0, 0x30 + i), names[i].getBytes());
        }
        for (int i = 0; i < 4; i++) {
            meter.attributes.put(key(0, 0x40 + i), HexData.intToByteArrayReverse(i == 2 ? 1 : 0));
            meter.attributes.put(key(1, 0x01 + i), HexData.intToByteArrayReverse(ctTypes[i]));
            meter.attributes.put(key(0, 0x50 + i), new byte[]{(byte) (i + 1)});
            meter.powers.put(i + 1, powers[i]);
        }
        return meter;
    }

    public void plugIn(Context context) {
        sPlugged = this;
        UsbInterface usbInterface = new UsbInterface(0, 0, "infrared", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "infrared", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0,
                "drameto", "infrared reader", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    void connect(final ShadowUsbDeviceConnection connection) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(connection);
            }
        }, "EmberMeterStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(ShadowUsbDeviceConnection connection) {
        InputStream in = connection.getOutgoingDataStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (sPlugged == this) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                continue; // the app thread that wrote last has ended: read again
            }
            if (b < 0) {
                return;
            }
            frame.write(b);
            if (b != 0) {
                continue;
            }
            byte[] answer = answer(frame.toByteArray());
            frame.reset();
            if (answer != null && answering) {
                connection.writeIncomingData(EmberMeterCommands.generateCommand(answer));
            }
        }
    }

    /**
     * The answer to one frame, unframed; null for a frame that fails its COBS or CRC check.
     */
    private byte[] answer(byte[] frame) {
        byte[] decoded = COBS_Util.cobs_decode(frame);
        if (decoded == null || decoded.length < 3 || decoded[0] < 3 || decoded[0] > decoded.length) {
            return null;
        }
        byte[] cmd = Arrays.copyOf(decoded, decoded[0]);
        if (!Arrays.equals(EmberMeterCommands.generateCommand(cmd), frame)) {
            return null;
        }
        if (cmd[1] == 0x01) {
            return concat(new byte[]{10, 0x01}, mac);
        }
        if (cmd[1] == 0x10 && cmd.length >= 4) {
            Integer power = powers.get((int) cmd[2]);
            return concat(new byte[]{8, 0x10, cmd[2], cmd[3]}, HexData.intToByteArrayReverse(power == null ? 0 : power));
        }
        if (cmd.length < 6) {
            return null;
        }
        int key = key(cmd[3], cmd[5]);
        if (cmd[1] == 0x21) {
            attributes.put(key, Arrays.copyOfRange(cmd, 6, cmd.length));
            return new byte[]{7, 0x21, (byte) 0xFD, cmd[3], 0x00, cmd[5], 0x06};
        }
        if (cmd[1] == 0x20) {
            byte[] value = attributes.get(key);
            byte[] answer = concat(Arrays.copyOf(cmd, 6), value == null ? new byte[0] : value);
            answer[0] = (byte) answer.length;
            return answer;
        }
        return null;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
