/*
 * Reads and writes a magnetic-stripe track through the native driver. Each call builds a fresh
 * General and passes the track number after communicationSet.
 */
package com.zenvitor;

import android.content.Context;

public class Magcard extends CreateObject {
	public Context context;

	public Magcard(Context context) {
		this.context = context;
	}

	public int readMag(int trackNo, StringBuilder magInfo) {

		int iRet = 0;
		byte[] out = new byte[2048];
		int[] outLen = new int[1];
		General mgeneral = new General(context,portName);
		iRet = mgeneral.driver("MAR", communicationSet + Integer.toString(trackNo), out, outLen);
		if (iRet != 0) {
			mgeneral.release();
			return iRet;
		}
		mgeneral.release();

		// Only outLen[0] bytes are decoded, with the platform charset, and appended, so earlier
		// content in magInfo stays. On a nonzero code magInfo is left untouched.
		String magStr = new String(out, 0, outLen[0]);
		magInfo.append(magStr);

		return 0;
	}
	public int writeMag(int trackNo,StringBuilder magInfo) {

		int iRet = 0;
		byte[] out = new byte[2048];
		int[] outLen = new int[1];
	    General mgeneral = new General(context,portName);
		iRet = mgeneral.driver("MAW", communicationSet + Integer.toString(trackNo)+","+magInfo, out, outLen);
		mgeneral.release();
		return iRet;
	}

}
