package com.kk.xx.player;

public interface VideoSizeChangeCallBack {

}
