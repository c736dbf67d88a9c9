package com.vallazo;

/**
 * 14443 4A 卡片上电返回数据信息
 */
public class PowerOnInfo {
    public String upchAtr;  //返回的复位信息(ATR)
    /**
     * The ATR length is text; parse it before comparing it with upchAtr.
     */
    public String piRetAtrLen;  // 响应信息长度
}
