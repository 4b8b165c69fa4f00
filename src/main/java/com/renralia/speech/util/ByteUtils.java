/*
 * Converts between 16-bit samples and little-endian byte pairs, low byte first, either one value
 * at a time or across whole arrays.
 */
package com.renralia.speech.util;

public class ByteUtils {

    public static byte[] shortToBytes(short data) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) (data >> 8);
        bytes[0] = (byte) (data);
        return bytes;
    }

    public static short bytesToShort(byte[] bytes) {
        // The masks undo sign extension: bytes {0x34, 0x12} give 0x1234, and {0x00, 0x80} give
        // -32768.
        return (short)(((bytes[1]<<8) & 0XFF00) | (bytes[0] & 0XFF));
    }

    public static byte[] shortsToBytes(short[] data) {
        byte[] byteData = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte[] bytes = shortToBytes(data[i]);
            byteData[i * 2]     = bytes[0];
            byteData[i * 2 + 1] = bytes[1];
        }
        return byteData;
    }

    public static short[] bytesToShorts(byte[] data) {
        // An odd-length input drops its last byte; for example, five bytes give two samples.
        short[] shortData = new short[data.length / 2];
        for (int i = 0; i < shortData.length; i++) {
            byte[] item = new byte[2];
            item[0] = data[i * 2];
            item[1] = data[i * 2 + 1];
            shortData[i] = bytesToShort(item);
        }
        return shortData;
    }

}
