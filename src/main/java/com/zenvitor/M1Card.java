/*
 * Runs sector-based block and value operations through the native driver. Each method builds a
 * General, which runs Commun.init, and passes a function code with communicationSet plus its
 * arguments. It then releases the devices and returns the driver's code, so setComm must have run
 * first. Reply bytes reach the caller's arrays only when the code is 0; otherwise those arrays
 * stay as they were.
 */
package com.zenvitor;

import android.content.Context;

public class M1Card extends CreateObject{
	public Context context;
	public static UsbHostDevice mUsbHostDevice=null;
	public  static int g_AscHexSign=0;
	public  static int debugFlag = 0;
	public M1Card(Context context) {
		this.context=context;
	}
	
	public int iM1ActiveCard(int iDelayTime,byte[] pchrtype,byte[] upchrUID)
	{
	    int iRet=0;
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];
	    iRet = mgeneral.driver("MAC",communicationSet + iDelayTime, out, outLen);
	    if(iRet==0){
	    	// Activation copies reply bytes 0-1 into pchrtype and bytes 2-9 into upchrUID, so
	    	// those arrays need at least 2 and 8 bytes.
	    	System.arraycopy(out, 0, pchrtype, 0, 2);
	    	System.arraycopy(out, 2, upchrUID, 0, 8);
	    }
	    mgeneral.release();
	    return iRet;
	}
	public int iM1CheckCardPin(int iSectorNo,byte[] pchKeyType,byte[] upchKey)
	{
	    int iRet=0;
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];
	    // Key type and key go as trimmed text after the sector: sector 1, "A" and "112233445566"
	    // append "1,A,112233445566" to communicationSet.
	    iRet = mgeneral.driver("MCS",communicationSet + iSectorNo +","+new String(pchKeyType).trim()+","+new String(upchKey).trim(), out, outLen);
	    mgeneral.release();
	    return iRet;
	}
	public int iM1ReadCard(int iBlockNo,byte[] upchReadData)
	{
	    int iRet=0;
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];

	    iRet = mgeneral.driver("MRB",communicationSet + iBlockNo, out, outLen);
	    if(iRet==0){
	    	// A block read returns the first 16 reply bytes, so upchReadData needs room for 16.
	    	System.arraycopy(out, 0, upchReadData, 0, 16);
	    }
	    mgeneral.release();
	    return iRet;
	}
	public int iM1WriteCard(int iBlockNo,byte[] upchWriteData)
	{
	    int iRet=0;
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];
	    // Data to write goes as text decoded with the platform charset and trimmed, so trailing
	    // zero padding in a fixed buffer is dropped.
	    iRet = mgeneral.driver("MWB",communicationSet + iBlockNo +","+new String(upchWriteData).trim(), out, outLen);
	    mgeneral.release();
	    return iRet;
	}
	public int iM1ReadCardValue(int iBlockNo,byte[] upchReadData)
	{
	    int iRet=0;
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];
	    iRet = mgeneral.driver("MRV",communicationSet + iBlockNo, out, outLen);
	    if(iRet==0){
	    	// A value read copies just 4 bytes.
	    	System.arraycopy(out, 0, upchReadData, 0, 4);
	    }
	    mgeneral.release();
	    return iRet;
	}
	public int iM1WriteCardValue(int iBlockNo,byte[] upchWriteData)
	{
	    int iRet=0;
	    
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];
	    // Value writes, increments and decrements all send the block number and the trimmed value
	    // text; they differ only in the function code.
	    iRet = mgeneral.driver("MWV",communicationSet + iBlockNo +","+new String(upchWriteData).trim(), out, outLen);
	    mgeneral.release();
	    return iRet;
	}
	public int iM1ValueAdded(int iBlockNo,byte[] upchWriteData)
	{
	    int iRet=0;
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];
	    iRet = mgeneral.driver("MAV",communicationSet + iBlockNo +","+new String(upchWriteData).trim(), out, outLen);
	    mgeneral.release();
	    return iRet;
	}
	public int iM1DeValue(int iBlockNo,byte[] upchWriteData)
	{
	    int iRet=0;
	    
	    General mgeneral = new General(context,portName);
	    byte[] out = new byte[1024];
	    int[] outLen = new int[1];
	    iRet = mgeneral.driver("MDV",communicationSet + iBlockNo +","+new String(upchWriteData).trim(), out, outLen);
	    mgeneral.release();
	    return iRet;
	}

}
