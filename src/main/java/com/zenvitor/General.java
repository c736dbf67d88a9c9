/*
 * Bridges to the native library "general", which loads when the class initializes. The context
 * constructor and initlib run Commun.init so the static devices exist before driver is called, and
 * release clears them afterwards.
 */
package com.zenvitor;

import android.content.Context;

public class General {
	
	public General(Context context,String dev){
		Commun.init(context,dev);
	}
	
	public General() {
		
	}
	
	public void initlib(Context context,String dev){
		Commun.init(context,dev);
	}
	public void release(){
		Commun.release();
	}
	public native int	driver(String functionName, String Parameter, byte[] out_in, int[] pOutLen);
	public native int iIccPowerOn(int iCardSlot, byte[] upchAtr, int[] piRetAtrLen);

    static {
		System.loadLibrary("general");
	}
}
