/*
 * Answers whether a USB vendor/product id pair appears in a fixed table; isDeviceSupported scans
 * the entries in order and stops at the first one where both ids match.
 */
package com.drameto.embermeter.installer.deviceids;

/**
 * USB vendor id / product id pairs of the supported devices.
 */
public class XdcVcpIds {

    private static final ConcreteDevice [] xdcvcpDevices = {
            new ConcreteDevice(0x264D, 0x0232), new ConcreteDevice(0x264D, 0x0120)
            , new ConcreteDevice(0x0483, 0x5740)
    };

    private static class ConcreteDevice {
        public int vendorId;
        public int productId;
        public ConcreteDevice(int vendorId, int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }
    }

    public static boolean isDeviceSupported(int vendorId, int productId) {
        // Both ids must match within the same entry, so (0x264D, 0x0999) returns false even though
        // its vendor id is in the table.
        for (int i = 0; i <= xdcvcpDevices.length-1; i++) {
            if (xdcvcpDevices[i].vendorId == vendorId && xdcvcpDevices[i].productId == productId) {
                return true;
            }
        }
        return false;
    }

}
