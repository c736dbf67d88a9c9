/*
 * Reads identity-card data through the native driver and decodes it. readID polls for a card and
 * then reads it, and setIdCardData splits a raw reply into the text block IDCtxt and the photo
 * block IDCPhoto. getMsg turns the text block into fields and a '|'-joined string, and getPhoto
 * saves the photo block to a file before a further driver call. setIdCardData must run before
 * getMsg or getPhoto, since both read only the buffers it fills.
 */
package com.zenvitor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class IdCard extends CreateObject {
	public Context context;
	public String Name, Sex, Nation, Born, Address, IDCardNo, GrantDept,
			UserLifeBegin, UserLifeEnd, reserved;

	public byte[] IDCtxt = new byte[300];
	public int IDCtxtLen;

	public byte[] IDCPhoto = new byte[1256];
	public int IDCPhotoLen;
	private int g_iOutTime = 5;

	private int RET_OK = 0;
	private int RET_ERROR = -1;
	private int RET_ERROR2 = -2;
	private int RET_ERROR3 = -3;
	private int RET_ERROR4 = -4;
	private int RET_ERROR5 = -5;
	private boolean portOpenFlag = false;
	private int ReadbuffLen = 1024;
	private int mBaud = 9600;

	private int[] portFlag = new int[1];

	public IdCard(Context context) {
		this.context = context;
	}

	public void setIdCardData(byte[] CardInfo, int CardInfoLen) {
		if (CardInfo == null || CardInfo.length < 14)
			return;
		// Bytes 10-11 and 12-13 hold the big-endian text and photo lengths, and the text starts at
		// byte 14. Lengths 256 and 1024 put the text at 14..269 and the photo at 270..1293, so
		// CardInfo needs at least 1294 bytes.
		int txtLen = ((CardInfo[10] & 0xFF) << 8) | (CardInfo[11] & 0xFF);
		int photoLen = ((CardInfo[12] & 0xFF) << 8) | (CardInfo[13] & 0xFF);
		// photoLen must stay below IDCPhoto.length to leave room for the zero written after the
		// photo. Any failed check returns and leaves the old buffers intact.
		if (txtLen > IDCtxt.length || photoLen >= IDCPhoto.length
				|| 14 + txtLen + photoLen > CardInfo.length)
			return;
		IDCtxtLen = txtLen;

		System.arraycopy(CardInfo, 14, IDCtxt, 0, txtLen);

		System.arraycopy(CardInfo, 14 + IDCtxtLen, IDCPhoto, 0, photoLen);

		IDCPhoto[photoLen] = 0x00;
		IDCPhotoLen = photoLen;
	}

	public int readID(byte[] IDInfo, int[] IDInfoLen) {
		int iRet = 0;
	   
		long startT = 0;
		long endT = 0;
		long diffT = 0;
		
		startT = System.currentTimeMillis();
		
		// Polls with IDF once a second until it succeeds, then runs IDR on the same buffers and
		// returns its code. Elapsed milliseconds are divided by 1000 first, so 8999 ms still
		// retries and RET_ERROR5 comes only from 9000 ms on.
		while (true) {
			endT = System.currentTimeMillis();
			diffT = endT-startT;
			
			
			Log.d("dhl", "time:"+diffT);
			
			if((diffT/1000) > 8){
				return RET_ERROR5;
			}

			General mgeneral = new General(context,portName);
			iRet = mgeneral.driver("IDF", communicationSet, IDInfo, IDInfoLen);
			mgeneral.release();
			if (iRet != 0) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				General mgeneral1 = new General(context,portName);
				iRet = mgeneral1.driver("IDR", communicationSet, IDInfo, IDInfoLen);
				mgeneral1.release();
				break;
			}
			
		}
		return iRet;
	}

	private int getInfoLen(byte[] Info)
	{
	   if(Info.length>7)
	   {
		   return (Info[5]*256+Info[6]+7);
	   }
	   return 0 ;
	}
	
	public String getMsg() {
		try {

			// Each field is a fixed UTF-16LE slice at two bytes per char: Name 15 chars, Sex 1,
			// Nation 2, Born 8, Address 35, IDCardNo 18, GrantDept 15, and each life date 8.
			Name = new String(Arrays.copyOfRange(IDCtxt, 0, 30), "UTF-16LE")
					.trim();
			Sex = new String(Arrays.copyOfRange(IDCtxt, 30, 32), "UTF-16LE")
					.trim();
			Nation = new String(Arrays.copyOfRange(IDCtxt, 32, 36), "UTF-16LE")
					.trim();
			Born = new String(Arrays.copyOfRange(IDCtxt, 36, 52), "UTF-16LE")
					.trim();
			Address = new String(Arrays.copyOfRange(IDCtxt, 52, 122),
					"UTF-16LE").trim();
			IDCardNo = new String(Arrays.copyOfRange(IDCtxt, 122, 158),
					"UTF-16LE").trim();
			GrantDept = new String(Arrays.copyOfRange(IDCtxt, 158, 188),
					"UTF-16LE").trim();
			UserLifeBegin = new String(Arrays.copyOfRange(IDCtxt, 188, 204),
					"UTF-16LE").trim();
			UserLifeEnd = new String(Arrays.copyOfRange(IDCtxt, 204, 220),
					"UTF-16LE").trim();
			reserved = " ";

			// Sex "1" maps to 男 and any other number to 女. A non-numeric sex or nation code throws
			// NumberFormatException out of getMsg, since only the encoding exception is caught.
			if (Integer.valueOf(Sex) == 1)
				Sex = "男";
			else
				Sex = "女";

			// A code that NationArray doesn't hold stays as the card gives it.
			int NationIndex = Integer.valueOf(Nation) - 1;
			if (NationIndex >= 0 && NationIndex < NationArray.length)
				Nation = NationArray[NationIndex];

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Name + "|" + Sex + "|" + Nation + "|" + Born + "|" + Address
				+ "|" + IDCardNo + "|" + GrantDept + "|" + UserLifeBegin + "|"
				+ UserLifeEnd;
	}

	public int getPhoto(String fileName) {
		// The whole 1256-byte IDCPhoto array is written, not just IDCPhotoLen bytes. A write
		// failure returns 7001 before the driver is called.
		File file = new File("/sdcard/", "photo.wlt");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			fos.write(this.IDCPhoto);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return 7001;
		}
		int iRet = 0;
		byte[] out = new byte[1024];
		int[] OutLen = new int[1];
		General mgeneral = new General(context,portName);
		iRet = mgeneral.driver("IDD", communicationSet + fileName, out, OutLen);
		mgeneral.release();
		return iRet;

	}

	/**
	 * Indexed by nation code minus 1, so codes 1 to 59 map onto these 59 entries; getMsg keeps any
	 * other code as it is.
	 */
	public String[] NationArray = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝",
			"壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣",
			"黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇",
			"柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
			"阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昴", "保安",
			"裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺",
			"未识别", "未识别", "穿青人" };

}
