package com.drameto.embermeter.installer.meter;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * Part of the meter stand-in: once the app claims the reader's interface, the plugged-in meter
 * starts answering on that connection. Robolectric's pipes wake their reader only on a flush, else
 * once a second, so each write is flushed.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        boolean claimed = super.claimInterface(usbInterface, force);
        if (EmberMeterStandIn.sPlugged != null) {
            EmberMeterStandIn.sPlugged.connect(this);
        }
        return claimed;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        int sent = super.bulkTransfer(endpoint, buffer, length, timeout);
        flush(this, "outgoingDataPipedOutputStream");
        return sent;
    }

    @Override
    public void writeIncomingData(byte[] data) {
        super.writeIncomingData(data);
        flush(Shadow.extract(requestWait()), "incomingDataPipedOutputStream");
    }

    private static void flush(Object shadow, String pipe) {
        try {
            ((PipedOutputStream) ReflectionHelpers.getField(shadow, pipe)).flush();
        } catch (IOException e) {
            // the reader has gone: nothing to wake
        }
    }
}
