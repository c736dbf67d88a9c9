package com.vallazo;

/**
 * IC卡信息
 */
public class ICCardInfo {
    public String bankCardNo;  //银行卡号
    public String cardHolderName;   // 姓名
    public String identificationType; // 凭证类型
    public String identificationNum;  //证件号码
    public String accountSeqNo;  // 账户序列号
    /**
     * ATC and the amount fields below are strings; parse them before arithmetic or comparison.
     */
    public String ATC;          //联机交易序号
    public String singleUpLimitAmt; //单笔上限金额
    public String balanceUpLimitAmt;  //余额上限金额
    public String balance;  //余额
    public String resetLimitAmt;  //累计重置金额
    public String beginDate;   //有效期开始日期
    public String endDate;   //有效结束日期
    public String track2;    // 2磁道
}
