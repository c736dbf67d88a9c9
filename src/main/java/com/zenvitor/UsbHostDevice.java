/*
 * Talks to a USB HID device over bulk or interrupt endpoints in fixed 64-byte packets, returning
 * codes in the 5000 range on failure. One shared instance, from getInstance, keeps the context,
 * connection and endpoints between calls. open finds the device by vendor and product id, picks
 * its HID interface, claims it and records the endpoints. Only then can write and read move data,
 * and close drops the connection. USB permission must already be granted, since open does not
 * request it.
 */
package com.zenvitor;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class UsbHostDevice {
    public static UsbHostDevice mUsbHostDevice = null;
    public static Context mActivity = null;

    public PendingIntent mPermissionIntent;
    public UsbInterface mInterface;
    public UsbEndpoint ep;
    public UsbEndpoint epOut;
    public UsbEndpoint epIn;
    public UsbEndpoint epControl;
    public UsbDeviceConnection mDeviceConnection;
    public UsbManager mUsbManager;
    public UsbDevice mUsbDevice;

    public static int packagesLen = 64;
    String TAG = "UsbDevice";
    private static final String ACTION_USB_PERMISSION = "com.ukey.USB_PERMISSION";
    public static final String ACTION_DEVICE_PERMISSION = "com.linc.USB_PERMISSION";

    /**
     * The context is stored only on the first call; contexts passed later are ignored.
     */
    public static UsbHostDevice getInstance(Context context) {
        if (mUsbHostDevice == null) {
            mUsbHostDevice = new UsbHostDevice();
            mActivity = context;
            return mUsbHostDevice;
        } else
            return mUsbHostDevice;
    }

    /**
     * Parameters come product id first, vendor id second.
     */
    public int open(int pid, int vid) {
        // Nothing of an earlier open is kept: its connection is closed, its device and interface
        // forgotten.
        if (mDeviceConnection != null)
            close();
        mUsbDevice = null;
        mInterface = null;
        // Needs getInstance to have run first, or mActivity is null and this throws.
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            Log.d(TAG, "get mUsbManager error");
            return 5001;
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                // The first device matching both ids is used; any interface or connection failure
                // stops the search with 5008.
                if (device.getVendorId() == vid && device.getProductId() == pid) {
                    mUsbDevice = device;
                    Log.d(TAG, "find usb device ok");
                    if (findIntfAndEpt() != 0)
                        return 5008;
                    break;
                }
            }
        } else {
            Log.d(TAG, "device List isEmpty");
            return 5002;
        }
        // Reached with null only when devices exist but none match the ids.
        if (mUsbDevice == null)
            return 5003;

        return 0;
    }


    public int write(byte[] sendBuff, int[] sendbuffLen) {
        int iRet = 0;
        // Always sends a full 64-byte packet: the data is copied in and the rest stays zero, so
        // sendbuffLen[0] above 64 makes arraycopy throw.
        byte[] send = new byte[packagesLen];

        if (mDeviceConnection != null && epOut != null) {
            System.arraycopy(sendBuff, 0, send, 0, sendbuffLen[0]);
            // One-second timeout; on success sendbuffLen[0] becomes the byte count actually sent.
            iRet = mDeviceConnection.bulkTransfer(epOut, send, packagesLen, 1000);
            if (iRet > 0) {
                sendbuffLen[0] = iRet;
                return 0;
            } else
                return 5005;
        } else
            return 5004;
    }


    public int read(byte[] recvBuff, int[] recvBuffLen, int outTime) {
        int iRet = 0;

        if (mDeviceConnection != null && epIn != null) {

            // outTime is in seconds, so 3 waits up to 3000 ms; recvBuff must hold 64 bytes.
            iRet = mDeviceConnection.bulkTransfer(epIn, recvBuff, packagesLen, outTime * 1000);
            if (iRet > 0) {
                recvBuffLen[0] = iRet;
                return 0;
            } else
                return 5007;
        } else
            return 5006;
    }


    public int close() {
        try {
            // If nothing is open, the null connection throws here and close returns -1.
            mDeviceConnection.close();
            mDeviceConnection = null;
            epIn = null;
            epOut = null;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private int findIntfAndEpt() {
        int uitfcount = mUsbDevice.getInterfaceCount();
        for (int i = 0; i < uitfcount; i++) {
            UsbInterface intf = mUsbDevice.getInterface(i);
            // Takes the first HID interface with subclass 0 and protocol 0.
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && intf.getInterfaceSubclass() == 0 && intf.getInterfaceProtocol() == 0) {
                mInterface = intf;
                Log.d(TAG, "find hid interfaces");
                Log.d(TAG, "interface num:" + mInterface.getEndpointCount());
                break;
            }
        }

        if (mInterface != null) {
            UsbDeviceConnection connection = null ;

            // Fails rather than asking when permission has not been granted.
            if(mUsbManager.hasPermission(mUsbDevice)) {
                connection = mUsbManager.openDevice(mUsbDevice);
                if (connection == null) {
                    Log.d(TAG, "connection is null");
                    return -1;
                }
                // Forced claim takes the interface from any kernel driver; the connection is kept
                // only if the claim succeeds.
                if (connection.claimInterface(mInterface, true)) {
                    mDeviceConnection = connection;
                    if (getEndpoint(mDeviceConnection, mInterface) != 0)
                        return -1;
                } else {
                    connection.close();
                    return -1;
                }
            }
            else {
                Log.d(TAG, "not USB permission");
                return -1;
            }

        } else {
            Log.d(TAG, "interface not find HID device");
            return -1;
        }
        return 0;
    }

    private int getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {
        // Later endpoints overwrite earlier ones, so the last bulk or interrupt endpoint in each
        // direction wins, and ep ends holding the last one examined.
        for (int i = 0; i < intf.getEndpointCount(); i++) {

            ep = intf.getEndpoint(i);
            // bulk 用于传输大量的非周期性数据
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // out 端点
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                    Log.d(TAG, "Find the BulkEndpointOut,index:" + i + ",使用端点号："
                            + epOut.getEndpointNumber());
                }
                // in 端点
                else {
                    epIn = ep;
                    Log.d(TAG, "Find the BulkEndpointIn:index:" + i + ",使用端点号："
                            + epIn.getEndpointNumber());
                }
            }
            // contrl 用于控制、状态的查询和配置
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
                epControl = ep;
                Log.d(TAG,
                        "find the ControlEndPoint:index:" + i + ","
                                + epControl.getEndpointNumber());
            }

            // 中断端点
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                // 输出端点
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                    Log.d(TAG, "find the InterruptEndpointOut:index:" + i + ","
                            + epOut.getEndpointNumber());
                }
                // 输入端点
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIn = ep;
                    Log.d(TAG, "find the InterruptEndpointIn:index:" + i + ","
                            + epIn.getEndpointNumber());
                }
            }
        }

        // Succeeds even if only a control endpoint exists, in which case write and read return
        // 5004 and 5006.
        if (epOut == null && epIn == null && epControl == null)
            return -1;

        return 0;
    }
}
