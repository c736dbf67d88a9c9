/*
 * Routes open, read, write and close to a USB host device or a serial port, keeping both devices
 * and the chosen route in static fields that every caller shares. init must run before open, since
 * it creates the device objects the other methods dereference. open stores port[0] in portFlag,
 * and that value then picks the route for read, write and close: 0 means USB, any other value
 * means the serial device at portName.
 */
package com.zenvitor;

import android.content.Context;
import android.util.Log;

public class Commun {
	public static String TAG = "Commun";
	public static Context mContext;
	public static UsbHostDevice mUsbHostDevice;
    public static SerialPortDevice mSerialPortDevice ;
	public static int portFlag = 0;
	public static String portName="/dev/ttyS3";
	
	public static void init(Context context,String dev)
	{
		// The new device path replaces the old one even when the devices already exist; only the
		// serial route uses it.
		portName = dev;
		if(mUsbHostDevice == null)
			mUsbHostDevice = UsbHostDevice.getInstance(context);
		if(mSerialPortDevice == null)
			mSerialPortDevice = SerialPortDevice.getInstance();
	}
	public static void release()
	{
		mUsbHostDevice = null;
		mSerialPortDevice = null;
	}
	
	public static int open(int[] port,int[] baud,int[] pid,int[] vid)
	{
		Log.d(TAG, "port："+Integer.toString(port[0])+"baud:"+Integer.toString(baud[0]));
		portFlag = port[0];
		
		if(portFlag == 0){
			return mUsbHostDevice.open(pid[0],vid[0]);
		}else{
			try {
				return mSerialPortDevice.openPort(portName,baud[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when the serial open throws; the exception is printed and -1 returned.
		return -1;
	}
	public static int close(){
		if(portFlag == 0 && mUsbHostDevice!=null){
			mUsbHostDevice.close();
		}else if(portFlag != 0 && mSerialPortDevice!=null){
			return mSerialPortDevice.close();
		}
		// The USB branch ignores the result of its close, so it also ends here and returns 0.
		return 0;
	}
	public static int read(byte[] buff,int[] len_outtime,int[] outTime){
		int iRet = 0;
		if(portFlag == 0){
			iRet= mUsbHostDevice.read(buff, len_outtime, outTime[0]);
			Log.d("dhl", "read buffer:"+DebugTool.debugString(buff,len_outtime[0]));
			DebugTool.bytedebugSaveToFile(1,buff,len_outtime[0]);
		}else
		{
			iRet=mSerialPortDevice.read(buff, len_outtime, outTime[0]);
		}
		return iRet;
	}
	public static int write(byte[] buff,int[] len_outtime){
		
		Log.d("dhl", "write buffer:"+DebugTool.debugString(buff,len_outtime[0]));
		if(portFlag == 0){
			DebugTool.bytedebugSaveToFile(2,buff,len_outtime[0]);
			return mUsbHostDevice.write(buff, len_outtime);
		}else
		{
			return mSerialPortDevice.write(buff, len_outtime);
		}
	}
}
