/*
 * Runs financial IC-card and social-security card commands through a driver and copies replies
 * into caller buffers. Each method builds a General for the call and turns byte-array inputs into
 * strings with the platform charset. It joins them with commas after communicationSet, sends one
 * three-letter command and releases the General. Reply data is copied out only when the status is
 * zero; some methods copy a fixed length, others the length the driver reports.
 */
package com.zenvitor;

import android.content.Context;

public class PbocCard extends CreateObject {
    public static UsbHostDevice mUsbHostDevice = null;
    public static int g_AscHexSign = 0;
    public static int debugFlag = 0;

    public Context context;

    public PbocCard(Context mContext) {
        this.context = mContext;
    }

    /**
     * IC卡信息获取
     */
    public int icc_getIcInfo(byte[] ICFlag, byte[] TagList, byte[] AIDList, byte[] UserInfo, byte[] ICType, byte[] lpicappdata, byte[] ErrMsg) {
        int iRet = 0;
        // Room for 10 KB plus 41 bytes of reply, though only the first 1024 are handed back.
        byte[] out = new byte[1024 * 10 + 41];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        iRet = mgeneral.driver("PBI", communicationSet + new String(ICFlag) + "," + new String(TagList) + "," + new String(AIDList),
                out, outLen);

        // Copies a fixed 1024 bytes whatever outLen says, so UserInfo must hold at least 1024
        // bytes.
        if (iRet == 0) System.arraycopy(out, 0, UserInfo, 0, 1024);

        mgeneral.release();

        return iRet;
    }

    public int icc_genARQC(byte[] ICFlag, byte[] TxData, byte[] AIDList, byte[] lpicappdata, byte[] ARQCLen, byte[] ARQC, byte[] ICType, byte[] ErrMsg) {
        int iRet = 0;
        byte[] out = new byte[1024 * 10 + 46];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        iRet = mgeneral.driver("PBA", communicationSet + new String(ICFlag) + "," + new String(TxData) + "," + new String(AIDList),
                out, outLen);

        // As above, ARQC receives exactly 1024 bytes and must be at least that large.
        if (iRet == 0) System.arraycopy(out, 0, ARQC, 0, 1024);

        mgeneral.release();

        return iRet;
    }

    //交易明细查询
    public int icc_GetTranDetail(byte[] ICFlag, byte[] AIDList, byte[] TxDetail, byte[] ICType, byte[] ErrMsg) {
        int iRet = 0;
        byte[] out = new byte[1024 * 2 + 209];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        iRet = mgeneral.driver("PBT", communicationSet + new String(ICFlag) + "," + new String(AIDList),
                out, outLen);

        // 1024 * 2 - 48 = 2000 bytes go to TxDetail regardless of the reported reply length.
        if (iRet == 0) System.arraycopy(out, 0, TxDetail, 0, 1024 * 2 - 48);

        mgeneral.release();

        return iRet;
    }

    /**
     * 脚本数据处理
     */
    public int icc_CtlScriptData(byte[] ICFlag, byte[] TxData, byte[] lpicappdata, byte[] ARPCLen, byte[] ARPC, byte[] Status, byte[] TC,
                                 byte[] ScriptResult, byte[] ErrMsg) {
        int iRet = 0;
        byte[] out = new byte[1024 * 9 + 340];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        // Only Status and TC are trimmed; the other inputs are sent with any padding or trailing
        // zero bytes they carry, and the reply is not copied anywhere.
        iRet = mgeneral.driver("PBS", communicationSet + new String(ICFlag) + "," + new String(TxData) + "," + new String(ARPC) + "," + new String(Status).trim() + "," + new String(TC).trim(),
                out, outLen);

        mgeneral.release();

        return iRet;
    }

    //圈存日志查询，前NOLog条
    public int icc_GetLoadLog(byte[] ICFlag, int NOLog, byte[] AIDList, byte[] txDetail, byte[] ICType) {
        int iRet = 0;
        byte[] out = new byte[1024 * 2 + 209];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        // NOLog is sent as a decimal number between the card flag and the AID list.
        iRet = mgeneral.driver("PBL", communicationSet + new String(ICFlag) + "," + NOLog + "," + new String(AIDList),
                out, outLen);

        // Copies the reported length, so txDetail must fit up to 2257 bytes, the size of out.
        if (iRet == 0) System.arraycopy(out, 0, txDetail, 0, outLen[0]);

        mgeneral.release();

        return iRet;
    }

    //读IC卡卡号
    public int icc_getCardNo(byte[] UserInfo, byte[] ICType, byte[] ErrMsg) {
        int iRet = 0;
        byte[] out = new byte[1024];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        // The command carries no arguments beyond the communicationSet prefix.
        iRet = mgeneral.driver("PBN", communicationSet, out, outLen);

        if (iRet == 0) System.arraycopy(out, 0, UserInfo, 0, outLen[0]);

        mgeneral.release();

        return iRet;
    }

    /**
     * 读卡，结果写入pchId
     */
    public int iAeykReadSbCard(byte[] ICFlag, byte[] pchId) {
        int iRet = 0;
        // Only 32 bytes of reply space, so the reported length, and therefore what pchId needs to
        // hold, is at most 32.
        byte[] out = new byte[32];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        iRet = mgeneral.driver("SBN", communicationSet + new String(ICFlag),
                out, outLen);

        if (iRet == 0) System.arraycopy(out, 0, pchId, 0, outLen[0]);

        mgeneral.release();

        return iRet;
    }


    public int SIReadCardIDAIO(byte[] ICFlag, byte[] sCardNo, byte[] sCardId, byte[] sInitOrgNo) {
        int iRet = 0;
        byte[] out = new byte[256];
        int[] outLen = new int[1];
        String outString;

        General mgeneral = new General(context, portName);

        iRet = mgeneral.driver("SBI", communicationSet + new String(ICFlag),
                out, outLen);

        if (iRet == 0) {
            // trim also strips the trailing zero bytes left in the 256-byte buffer, since they are
            // control characters.
            outString = new String(out).trim();
            // A reply such as "A|B|C" gives card number A, card id B and organisation number C;
            // fewer than three fields makes the indexing below throw.
            String[] outStrArray = outString.split("\\|");
            System.arraycopy(outStrArray[0].getBytes(), 0, sCardNo, 0, outStrArray[0].length());
            System.arraycopy(outStrArray[1].getBytes(), 0, sCardId, 0, outStrArray[1].length());
            System.arraycopy(outStrArray[2].getBytes(), 0, sInitOrgNo, 0, outStrArray[2].length());
        }

        mgeneral.release();

        return iRet;
    }

    //按DF文件和EF文件读取数据
    public int SIReadInfoAIO(byte[] ICFlag, byte[] sDF, byte[] sEF, byte[] cRecNo, byte[] sBuffer) {
        int iRet = 0;
        byte[] out = new byte[1024];
        int[] outLen = new int[1];

        General mgeneral = new General(context, portName);

        // The directory, file and record selectors follow the card flag, comma-separated, in that
        // order.
        iRet = mgeneral.driver("SDF", communicationSet + new String(ICFlag) + "," + new String(sDF) + "," + new String(sEF) + "," + new String(cRecNo),
                out, outLen);

        if (iRet == 0) System.arraycopy(out, 0, sBuffer, 0, outLen[0]);

        mgeneral.release();

        return iRet;
    }
}
