/*
 * Runs card operations through the native driver. Each call builds a General, which runs
 * Commun.init, and sends a function code with communicationSet and the slot number. It then
 * releases the devices and returns the driver's code, so setComm must have run first.
 */
package com.zenvitor;

import android.content.Context;

public class IccCard extends CreateObject{
	public Context context;
	public static UsbHostDevice mUsbHostDevice=null;
	public  static int g_AscHexSign=0;
	public  static int debugFlag = 0;
	public IccCard(Context context) {
		this.context=context;
	}

	public int iIccPowerOn(int iCardSlot, byte[] upchAtr, int[] piRetAtrLen) {
		
		int iRet = 0;
		General mgeneral = new General(context,portName);
		iRet = mgeneral.driver("ICU",communicationSet + iCardSlot, upchAtr, piRetAtrLen);
		mgeneral.release();
		return iRet;
	}
	public int iIccPowerOff(int iCardSlot) {
		
		int iRet = 0;
		byte[] retByte = new byte[128];
		int[] retByteLen=new int[1]; 
		General mgeneral = new General(context,portName);
		// The power-off reply lands in a local 128-byte buffer and is dropped; only the status is
		// returned.
		iRet = mgeneral.driver("ICD",communicationSet + iCardSlot, retByte, retByteLen);
		mgeneral.release();
		return iRet;
	}
	public int iIccApdu(int iCardSlot, int iCApduLen,byte[] upchCApduData, byte[] upchRApduData, int[] piRApduLen)
	{
		int iRet = 0;
		General mgeneral = new General(context,portName);
		// The command goes as text, decoded with the platform charset and trimmed, which also
		// strips zero padding from a fixed buffer. Slot 0 with "00A40000" appends "0,00A40000".
		iRet = mgeneral.driver("ICA",communicationSet + iCardSlot+","+new String(upchCApduData).trim(), upchRApduData, piRApduLen);
		mgeneral.release();
		return iRet;
	}
	

	 // Reads a USB string descriptor to tell whether the reader talks ASCII-hex or binary
	 public static int getAscHexFlag(byte[] AscHexFlag)
	 {
	  byte[] buffer=new byte[64];
	
	  // Uses IccCard's own static mUsbHostDevice, not Commun's, and returns -1 when it or its
	  // connection is null. A reply matching neither byte pattern leaves both flags unchanged but
	  // still returns 0.
	  if((mUsbHostDevice!=null)&&(mUsbHostDevice.mDeviceConnection!=null))
	  {
	   mUsbHostDevice.mDeviceConnection.controlTransfer(0x80, 0x06, 0x302, 0x900, buffer, 64, 10);
	  
	   if((buffer[0]==0x3E)&&(buffer[1]==0x03)&&(buffer[2]==0x4D))
	   {
	    AscHexFlag[0]=0x01;
	    g_AscHexSign=0x01;
	   }else if((buffer[0]==0x04)&&(buffer[1]==0x03)&&(buffer[2]==0x09))
	   {
	    AscHexFlag[0]=0;
	    g_AscHexSign=0;
	   }
	   return 0;
	  }
	  return -1;
	 }

}
