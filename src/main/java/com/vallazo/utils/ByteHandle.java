/*
 * Writes bytes as hex text, two digits a byte, through GetHex mode 1, with one spare byte for its
 * terminating zero.
 */
package com.vallazo.utils;

import com.zenvitor.GeneralTool;

public class ByteHandle {
    /**
     * 每个字节两位十六进制字符
     */
    public static String bytesToHexString(byte[] data) {
        byte[] hex = new byte[data.length * 2 + 1];
        return new String(hex, 0, GeneralTool.GetHex(1, data, hex, data.length));
    }
}
