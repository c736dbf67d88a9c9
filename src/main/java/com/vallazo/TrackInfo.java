/*
 * Holds a card number, a track data string and an integer length.
 */
package com.vallazo;

/**
 * 磁条卡磁道信息
 */
public class TrackInfo {
    public String bankCardNo;
    public String trackData;
    public int length;
}
