package com.vallazo;

/**
 * 3F00卡片下14443 APDU透传的数据信息
 */
public class ApduInfo {
    public String upchRApduData;//16进制返回数据
    /**
     * Length is held as a string, not an int; parse it before use.
     */
    public String piRApduLen; //返回长度
}
