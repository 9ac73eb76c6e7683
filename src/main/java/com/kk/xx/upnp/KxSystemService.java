package com.kk.xx.upnp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound beside KxBeyondUpnpService while the DLNA screens are used; DeviceRegistry keeps it.
 */
public class KxSystemService extends Service {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public KxSystemService getService() {
            return KxSystemService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
