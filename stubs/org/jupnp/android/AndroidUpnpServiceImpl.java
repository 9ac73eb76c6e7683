// Stand-in for Cling's AndroidUpnpServiceImpl (absent from jupnp): an Android service that runs jupnp's UpnpServiceImpl.
package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;

public class AndroidUpnpServiceImpl extends Service {
    private static final String TAG = "AndroidUpnpServiceImpl";

    protected UpnpService upnpService;
    protected Binder binder = new Binder();

    /**
     * Starts the UPnP stack with the configuration from createConfiguration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(createConfiguration());
        try {
            upnpService.startup();
        } catch (RuntimeException e) {
            Log.d(TAG, "UPnP startup failed", e);
        }
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    /**
     * Hands out only the UpnpService; Cling's binder also offers getConfiguration, getRegistry and
     * getControlPoint.
     */
    public class Binder extends android.os.Binder {
        public UpnpService get() {
            return upnpService;
        }
    }
}
