/*
 * Opens a serial device through a native library and reads and writes it with blocking streams,
 * mapping failures to numeric codes in the 6000 range. openPort must run first: it gets the
 * descriptor from native open and wraps it in an input and an output stream. write and read use
 * those streams. The streams are static, so every instance shares whichever port was opened last.
 */
package com.zenvitor;

import android.content.Context;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortDevice {
    /**
     * Static, so they outlive any one instance and are replaced by each successful openPort.
     */
    private static FileInputStream mFileInputStream;
    private static FileOutputStream mFileOutputStream;

    public FileDescriptor mFd = null;
    public static SerialPortDevice mSerialPortDevice;
    public static Context mContext;
    public String TAG = "SerialPortDevice";

    /**
     * Lazily creates one shared instance; later calls return the same object.
     */
    public static SerialPortDevice getInstance() {
        if (mSerialPortDevice == null) {
            mSerialPortDevice = new SerialPortDevice();
            return mSerialPortDevice;
        } else
            return mSerialPortDevice;
    }

    public int openPort(String path, int baudrate) throws SecurityException, IOException {
        mFd = open(path, baudrate);
        if (mFd == null) {
            Log.d(TAG, "mFD error");
            return 6001; //open fail
        }
        Log.d(TAG, "mFD ok");

        // Both streams wrap the same descriptor, so reads and writes go through one open port.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
        return 0;
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public native FileDescriptor open(String path, int baudrate);

    public native int close();


    public int write(byte[] sendBuff, int[] sendbuffLen) {
        try {
            // Writes the first sendbuffLen[0] bytes; any exception, including streams not yet
            // opened, becomes 6002.
            mFileOutputStream.write(sendBuff, 0, sendbuffLen[0]);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 6002;
        }
    }

    public int read(byte[] recvBuff, int[] recvBuffLen, int outTime) {
        int iRet = 0;
        try {
            // Blocks until data arrives, taking at most recvBuffLen[0] bytes.
            iRet = mFileInputStream.read(recvBuff, 0, recvBuffLen[0]);
            if (iRet > 0) {
                recvBuffLen[0] = iRet;
                return 0;
            } else {
                // A zero-byte read or end of stream (-1) reports 6003 with length 0; an exception
                // also gives 6003 but leaves the length as it was.
                recvBuffLen[0] = 0;
                return 6003;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 6003;
        }
    }

    static {
        // Loads the native library when the class is first used, before open or close can be
        // called.
        System.loadLibrary("general");
    }

}
