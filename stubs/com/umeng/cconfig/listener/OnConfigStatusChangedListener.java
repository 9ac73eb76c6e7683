// Stand-in for Umeng remote config's OnConfigStatusChangedListener: fetch/activate callbacks (never called: nothing is fetched).
package com.umeng.cconfig.listener;

public interface OnConfigStatusChangedListener {
    void onFetchComplete();

    void onActiveComplete();
}
