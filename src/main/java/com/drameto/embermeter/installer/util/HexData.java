/*
 * Formats bytes as two-digit uppercase hex, and packs an int into four bytes least significant
 * first or reads it back.
 */
package com.drameto.embermeter.installer.util;

/**
 * Byte array helpers for the meter protocol; multi-byte values go least significant byte first.
 */
public class HexData {

    public static String hexToString(byte[] data) {
        return data == null ? "null" : ByteArrayToHexString(data, " ");
    }

    public static String ByteArrayToHexString(byte[] data, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking gives 0 to 255, so -1 prints as FF. For example, {0x0A, -1} with " " gives
            // "0A FF".
            sb.append(i > 0 ? separator : "").append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] intToByteArrayReverse(int value) {
        // For example, 4813 (0x12CD) gives {0xCD, 0x12, 0x00, 0x00}, and get32BitIntLSB reads
        // those bytes back as 4813.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] convertSecondToByteArray(long seconds) {
        // Keeps only the low 32 bits of seconds.
        return intToByteArrayReverse((int) seconds);
    }

    public static int get32BitIntLSB(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
}
