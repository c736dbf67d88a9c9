/*
 * Mutable holder for identity card fields, all kept as strings, including status and dates.
 */
package com.vallazo;

/**
 * 身份证信息
 *
 */
public class IdCardInfo {

  public String idCardStatus;
  public String name;
  public String sex;
  public String nation;
  public String bornDate;
  public String address;
  public String idCardNo;
  public String grantDept;
  public String effectiveDate;
  public String expiryDate;
  /**
   * The front, back and head image data are each held as a String, not as a byte array.
   */
  public String idFrontImgData;
  public String idBackImgData;
  public String idHeadImgData;
}
