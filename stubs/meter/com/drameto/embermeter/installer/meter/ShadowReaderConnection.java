package com.drameto.embermeter.installer.meter;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Part of the meter stand-in: once the app claims the reader's interface, the plugged-in meter
 * starts answering on that connection.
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
}
