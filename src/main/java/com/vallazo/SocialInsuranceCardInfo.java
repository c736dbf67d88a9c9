package com.vallazo;

/**
 * 社保卡信息
 *
 */
public class SocialInsuranceCardInfo {
    /**
     * Fields use capitalised names; all are strings that start as null.
     */
    public String CardId;//身份证号
    public String CardNo; //卡号
    public String InitOrgNo; //发卡区域编号
}
