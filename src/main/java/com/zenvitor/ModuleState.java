/*
 * Asks the driver for the status of one module, named by moduleNum, and writes the reply straight
 * into the caller's buffer and length holder. A General is opened for this one call and released
 * afterwards.
 */
package com.zenvitor;

import android.content.Context;

public class ModuleState extends CreateObject {
    public static UsbHostDevice mUsbHostDevice = null;
    public static int g_AscHexSign = 0;
    public static int debugFlag = 0;

    public Context context;

    public ModuleState(Context mContext) {
        this.context = mContext;
    }

    //获取模块状态
    public int getModuleState(String moduleNum, byte[] StateInfo, int[] StateInfoLen) {
        int iRet = 0;
        General mgeneral = new General(context, portName);

        // The module number is appended to communicationSet with no separator.
        iRet = mgeneral.driver("MOD", communicationSet + moduleNum, StateInfo, StateInfoLen);
        mgeneral.release();

        return iRet;
    }

}
