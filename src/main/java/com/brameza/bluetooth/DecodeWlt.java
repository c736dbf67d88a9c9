/*
 * Loads the DecodeWlt native library at class load and exposes the native Wlt2Bmp call.
 */
package com.brameza.bluetooth;

/**
 * 照片解码
 */
public class DecodeWlt {
    static {
        System.loadLibrary("DecodeWlt");
    }

    public static native  int Wlt2Bmp(String wltFilePath, String bmpFilePath);
}
