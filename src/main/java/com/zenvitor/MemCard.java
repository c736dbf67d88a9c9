/*
 * Sends memory-card commands to a reader and returns the driver's status code, where zero means
 * success. Each method opens a fresh General on the inherited port name and context. It sends a
 * three-letter command whose argument string is the inherited communicationSet prefix followed by
 * comma-joined values, then releases that General before returning. Calls share no state beyond
 * the context set at construction.
 */
package com.zenvitor;

import android.content.Context;

public class MemCard extends CreateObject {
    public static UsbHostDevice mUsbHostDevice = null;
    public static int g_AscHexSign = 0;
    public static int debugFlag = 0;

    /**
     * Handed to every General this class creates; set once in the constructor.
     */
    public Context context;

    public MemCard(Context mContext) {
        this.context = mContext;
    }

    public int iMemorySetCardType(int iCardSlot, int iCardType) {
        int iRet = 0;
        General mgeneral = new General(context, portName);

        byte[] out = new byte[1024];
        int[] outLen = new int[1];

        // Slot 1, type 4 sends communicationSet + "1,4"; whatever lands in out is dropped and only
        // the status code is returned.
        iRet = mgeneral.driver("MST", communicationSet + iCardSlot + "," + iCardType, out, outLen);

        mgeneral.release();

        return iRet;
    }

    public int iMemoryGetCardType(int iCardSlot, byte[] piRetCardType, int[] piRetCardTypeLen) {
        int iRet = 0;

        General mgeneral = new General(context, portName);
        // The caller's buffer and length holder go straight to the driver, so nothing is copied
        // afterwards.
        iRet = mgeneral.driver("MGT", communicationSet + iCardSlot, piRetCardType, piRetCardTypeLen);
        mgeneral.release();

        return iRet;
    }

    //初始化卡密码
    public int iMemoryInitCardPin(int iCardSlot, String upchPin) {
        int iRet = 0;

        General mgeneral = new General(context, portName);

        byte[] out = new byte[1024];
        int[] Len = new int[1];

        // The PIN is appended as given, after a comma; nothing is checked or escaped here.
        iRet = mgeneral.driver("MIP", communicationSet + iCardSlot + "," + upchPin, out, Len);
        mgeneral.release();

        return iRet;
    }

    //校验卡密码
    public int iMemoryCheckCardPin(int iCardSlot, String upchPin) {
        int iRet = 0;

        General mgeneral = new General(context, portName);

        byte[] out = new byte[1024];
        int[] Len = new int[1];

        iRet = mgeneral.driver("MPC", communicationSet + iCardSlot + "," + upchPin, out, Len);
        mgeneral.release();

        return iRet;
    }

    //读卡存储区
    public int iMemoryReadCard(int iCardSlot, int iAdd, int iDataLen, byte[] upchRetData) {
        int iRet = 0;
        General mgeneral = new General(context, portName);

        byte[] out = new byte[1024];
        int[] Len = new int[1];

        // Reading 16 bytes from address 32 of slot 1 sends communicationSet + "1,32,16".
        iRet = mgeneral.driver("MRC", communicationSet + iCardSlot + "," + iAdd + "," + iDataLen, out, Len);
        // On failure upchRetData is left untouched, and the General is still released before
        // returning.
        if (iRet != 0) {
            mgeneral.release();
            return iRet;
        }
        // Copies exactly Len[0] bytes as reported by the driver, so upchRetData must be at least
        // that long or arraycopy throws.
        System.arraycopy(out, 0, upchRetData, 0, Len[0]);

        mgeneral.release();

        return iRet;
    }

    //写卡存储区
    public int iMemoryWriteCard(int iCardSlot, int iAdd, int iDataLen, String upchWriteData) {
        int iRet = 0;
        General mgeneral = new General(context, portName);

        byte[] out = new byte[1024];
        int[] Len = new int[1];

        // iDataLen travels alongside the data string and is not checked against its length here.
        iRet = mgeneral.driver("MWC", communicationSet + iCardSlot + "," + iAdd + "," + iDataLen + "," + upchWriteData, out, Len);
        mgeneral.release();

        return iRet;
    }

    public int iMemoryGetErrorCount(int iCardSlot, byte[] ErrorCount) {
        int iRet = 0;

        General mgeneral = new General(context, portName);

        byte[] out = new byte[1024];
        int[] Len = new int[1];

        iRet = mgeneral.driver("MGE", communicationSet + iCardSlot, out, Len);
        if (iRet != 0) {
            mgeneral.release();
            return iRet;
        }

        // ErrorCount must hold at least Len[0] bytes; it is only filled when the driver returned
        // zero.
        System.arraycopy(out, 0, ErrorCount, 0, Len[0]);

        mgeneral.release();

        return iRet;
    }
}
