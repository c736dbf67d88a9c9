/*
 * Holds card data both as a string and as raw bytes.
 */
package com.vallazo;

/**
 * 社保卡数据
 */
public class SICardInfo {
    public String strCardInfo ;
    public int byteCardInfoLen;
    /**
     * Each instance starts with its own zero-filled 1024-byte buffer.
     */
    public byte[] byteCardInfo = new byte[1024];
}
