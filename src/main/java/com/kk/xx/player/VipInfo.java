package com.kk.xx.player;

/**
 * What the licence screen shows of the stored licence: its last check time and its serial.
 */
public class VipInfo {
    public long timestamp;
    public String detail;
}
