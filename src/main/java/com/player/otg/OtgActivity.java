/*
 * Lists the files on the first attached USB mass-storage device and opens them through a local
 * HTTP server. onCreate starts and binds OtgFileHttpServerService, registers usbReceiver for the
 * permission reply and for attach and detach broadcasts, then calls refreshDevices. refreshDevices
 * either opens the device at once, when the launching intent carries an already permitted device,
 * or asks for permission; once permission is granted, initFileSystem shows the first partition's
 * root in an OtgFileAdapter. Tapping a directory pushes the shown one onto directoryStack and back
 * pops it, while a served file goes through serveFile, which restarts the server on port 8000 and
 * hands its URL to a player or an external app.
 */
package com.player.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.server.http.server.AsyncHttpServer;
import com.kk.launcher.ExternalAppLauncher;
import com.kk.xx.newplayer.R;
import com.kk.xx.player.BaseActivity;
import com.kk.xx.player.MainActivity;
import com.kk.xx.player.VideoViewLocal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

public class OtgActivity extends BaseActivity implements
        OnItemClickListener {

    /**
     * Replaced on every refreshDevices; only the entry at selectedDeviceIndex is ever initialized
     * or closed by this class.
     */
    private UsbMassStorageDevice[] devices;
    /**
     * Replaced each time the shown directory changes, so clicks, the long-press menu and reloads
     * after delete or rename always act on the listing on screen.
     */
    private OtgFileAdapter adapter;
    /**
     * Set by initFileSystem from the first partition of the selected device.
     */
    private FileSystem currentFileSystem;
    private Intent serviceIntent = null;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; serveFile returns
     * without doing anything while it is null.
     */
    private OtgFileHttpServerService httpServerService;
    /**
     * -1 while no device is found. refreshDevices sets it to 0 when one is, and back to -1 when
     * none is left.
     */
    private int selectedDeviceIndex = -1;
    /**
     * The same action string goes into the PendingIntent passed to requestPermission and into the
     * receiver's filter, so the reply only reaches usbReceiver while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.kk.xx.newplayer.USB_PERMISSION";
    /**
     * Holds the parents of the directory shown: onItemClick pushes, onBackPressed pops, and
     * refreshDevices and initFileSystem clear it because a new root has no parent.
     */
    private Deque<UsbFile> directoryStack = new ArrayDeque<>();
    /**
     * Created on the main thread, so the delayed player launch in serveFile runs there; serveFile
     * keeps at most one launch pending.
     */
    private Handler handler = new Handler();
    private TextView noDevicesTextView;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "otgActivity create");

        setTitle(R.string.otg_title);
        setContentView(R.layout.ota_activity_layout);
        serviceIntent = new Intent(this, OtgFileHttpServerService.class);
        // Binding is asynchronous, so httpServerService can still be null when the first
        // refreshDevices runs; serving works only after onServiceConnected.
        bindHttpServerService();
        noDevicesTextView = findViewById(R.id.noDevicesTextView);
        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        // A long press opens the remove, rename and serve menu for the pressed entry instead of
        // the normal click.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final UsbFile file = adapter.getEntry(position);
                showFileMenu(file);
                return true;
            }
        });

        // One receiver handles all three actions; it stays registered until onDestroy unregisters
        // it.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);

        // Runs last so the list, the empty-state text and the receiver exist before devices are
        // queried.
        refreshDevices();
    }

    @Override
    public void onBackPressed() {
        try {
            // ArrayDeque.pop throws NoSuchElementException when the stack is empty, that is, when
            // the root is shown, and that case leaves the activity.
            final UsbFile entry = directoryStack.pop();
            listView.setAdapter(adapter = new OtgFileAdapter(this, entry));
        } catch (NoSuchElementException e) {
            super.onBackPressed();
            // Leaving also unbinds and stops the service and closes the selected device; onDestroy
            // repeats this, and any exception is swallowed there.
            stopHttpServerService();
        } catch (IOException e) {
            Log.e("", "error initializing adapter!", e);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        stopHttpServerService();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final UsbFile file = adapter.getEntry(position);
        try {
            if (file.isDirectory()) {
                // The push must come before the adapter is replaced, because getDirectory reads
                // the directory of the adapter that is still shown.
                directoryStack.push(adapter.getDirectory());
                listView.setAdapter(adapter = new OtgFileAdapter(this, file));
            } else {
                // A tap does not serve names ending in ".jmjmkx"; only the menu's third item
                // passes those to serveFile, which then picks OtgHttpHandler for them.
                if (!file.getName().endsWith(".jmjmkx"))
                    serveFile(file, true);
            }
        } catch (IOException e) {
            Log.e("", "error staring to copy!", e);
        }
    }

    /**
     * Drops any earlier binding first; startService keeps the service running apart from the
     * binding, and bindService delivers its LocalBinder to serviceConnection. Exceptions are
     * ignored.
     */
    private void bindHttpServerService() {
        stopHttpServerService();

        try {
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * All three steps share one try block, so an exception in an earlier step skips the steps
     * after it.
     */
    private void stopHttpServerService() {
        try {
            unbindService(serviceConnection);
            stopService(serviceIntent);
            // Checking for -1 keeps devices from being indexed when no device was found.
            if (selectedDeviceIndex != -1)
                devices[selectedDeviceIndex].close();
        } catch (Exception e) {
        }
    }

    private void setListVisible(boolean visible) {
        if (visible) {
            listView.setVisibility(View.VISIBLE);
            noDevicesTextView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            noDevicesTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the attached devices again. With none, it empties the list and the stack and shows
     * the empty text; otherwise it selects index 0 and either opens it now or asks for permission,
     * whose reply arrives in usbReceiver.
     */
    private void refreshDevices() {
        try {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            devices = UsbMassStorageDevice.getMassStorageDevices(this);

            if (devices.length == 0) {
                Log.w("", "no device found!");
                setTitle(R.string.otg_no_device);
                listView.setAdapter(null);
                directoryStack.clear();
                selectedDeviceIndex = -1;
                setListVisible(false);
            } else {
                setTitle(R.string.otg_title);
                setListVisible(true);
                // always work with the first device
                selectedDeviceIndex = 0;

                // Permission is checked for the device in the launching intent, but initFileSystem
                // then opens devices[selectedDeviceIndex].
                UsbDevice intentDevice = getIntent().getParcelableExtra(
                        UsbManager.EXTRA_DEVICE);
                if (intentDevice != null && usbManager.hasPermission(intentDevice)) {
                    Log.d("", "received usb device via intent");
                    initFileSystem();
                } else {
                    // The broadcast returned through this PendingIntent carries
                    // ACTION_USB_PERMISSION, EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager
                            .requestPermission(devices[selectedDeviceIndex].getUsbDevice(),
                                    permissionIntent);
                }
            }
        } catch (Exception e) {
            // Any failure only changes the title; the list and the stack keep their earlier state.
            setTitle(R.string.otg_no_device);
        }
    }

    /**
     * Needs USB permission for the selected device; init must succeed before its partitions can be
     * read. An IOException is only logged and leaves the earlier listing on screen.
     */
    private void initFileSystem() {
        try {
            devices[selectedDeviceIndex].init();
            // always use the root directory of the first partition
            currentFileSystem = devices[selectedDeviceIndex].getPartitions().get(0).getFileSystem();
            final UsbFile root = currentFileSystem.getRootDirectory();
            directoryStack.clear();
            listView.setAdapter(adapter = new OtgFileAdapter(this, root));
        } catch (IOException e) {
            Log.e("", "error setting up device", e);
        }
    }

    /**
     * Starts a server rooted at the given file, then either opens the built-in player after a
     * delay (viewAfterServe true) or passes the URL to ExternalAppLauncher.
     */
    private void serveFile(final UsbFile file, boolean viewAfterServe) {
        Log.d("", "starting HTTP server");
        if (file.isDirectory())
            return;
        if (httpServerService == null)
            return;
        // Only one server runs at a time, and the old one is stopped before a new one starts on
        // the same port.
        if (httpServerService.isServerRunning()) {
            Log.d("", "Stopping existing server service");
            httpServerService.stopServer();
        }
        try {
            // The name suffix chooses the handler. OtgHttpHandler streams through
            // UsbFileInputStream, which XORs the first 1 MB; other files use the library's
            // AsyncHttpServer. Both listen on port 8000.
            if (file.getName().endsWith(".jmjmkx"))
                httpServerService.startServer(file, new OtgHttpHandler(8000));
            else
                httpServerService.startServer(file, new AsyncHttpServer(8000));
        } catch (IOException e) {
            Log.e("", "Error starting HTTP server", e);
            return;
        }
        if (viewAfterServe) {
            final Intent intent = new Intent(this, VideoViewLocal.class);
            try {
                // The URL is the server's base URL plus the URL-encoded name; for example "my
                // clip.mp4" becomes "my+clip.mp4", which URLDecoder in OtgHttpHandler turns back
                // into "my clip.mp4".
                intent.putExtra(
                        "data.Extra.web.url",
                        httpServerService.getServer().getBaseUrl()
                                + URLEncoder.encode(file.getName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this fallback with the raw name is not expected
                // to run.
                intent.putExtra(
                        "data.Extra.web.url",
                        httpServerService.getServer().getBaseUrl() + file.getName());
            }
            // Clears any earlier pending launch, so that repeated taps start the player once.
            handler.removeCallbacksAndMessages(null);
            // The player starts 2000 ms after the server was started.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            }, 2 * 1000);
        } else {
            String url;
            try {
                url = httpServerService.getServer().getBaseUrl()
                        + URLEncoder.encode(file.getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                url = httpServerService.getServer().getBaseUrl() + file.getName();
            }
            // The second argument passed to the launcher is null; the launcher only receives the
            // parsed URL.
            ExternalAppLauncher.launch(this, null, Uri.parse(url));
        }

    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Permission is only acted on when it is granted; a denial leaves the list as
                    // it was.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            initFileSystem();
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d("", "USB device attached");
                    if (device != null) {
                        // The opened device is closed before refreshDevices replaces the devices
                        // array.
                        if (selectedDeviceIndex != -1) {
                            devices[selectedDeviceIndex].close();
                        }
                        refreshDevices();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d("", "USB device detached");
                    if (device != null) {
                        // As for an attach, the opened device is closed before refreshDevices
                        // replaces the devices array.
                        if (selectedDeviceIndex != -1) {
                            devices[selectedDeviceIndex].close();
                        }
                        refreshDevices();
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * The cast to LocalBinder holds because OtgFileHttpServerService.onBind returns a LocalBinder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            Log.d("", "on service connected " + className);
            OtgFileHttpServerService.LocalBinder binder = (OtgFileHttpServerService.LocalBinder) service;
            httpServerService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("", "on service disconnected " + name);
            httpServerService = null;
        }
    };

    /**
     * The indexes of the chosen item follow the array order: 0 removes, 1 renames, and 2 serves
     * the file with viewAfterServe false.
     */
    private void showFileMenu(final UsbFile selectedFile) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_select_type1);
        dialogBuilder.setItems(new CharSequence[]{getString(R.string.dialog_type_remove),
                getString(R.string.dialog_type_rename),
                getString(R.string.dialog_type_other)
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Removal and renaming go ahead only when
                        // MainActivity.requestStoragePermission returns false.
                        if (!MainActivity.requestStoragePermission(OtgActivity.this, false, null))
                            confirmRemove(selectedFile);
                        break;
                    case 1:
                        if (!MainActivity.requestStoragePermission(OtgActivity.this, false, null))
                            showRenameDialog(selectedFile);
                        break;
                    case 2:
                        serveFile(selectedFile, false);
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Asks for confirmation; on yes it deletes the file and reloads the adapter. On an IOException
     * the stack trace is printed and the list is not reloaded.
     */
    private void confirmRemove(final UsbFile selectedFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog,
            int which){
                try {
                    selectedFile.delete();
                    adapter.reload();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog,
            int which){
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.dialog_otg_type_remove_title);
        // The message shows the name of the file being removed.
        builder.setMessage(selectedFile.getName());
        builder.create().

        show();
    }

    /**
     * The edit field starts with the current name. On yes, the typed text becomes the new name and
     * the list reloads; an IOException is ignored and leaves the list unchanged.
     */
    private void showRenameDialog(final UsbFile selectedFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_type_rename));
        builder.setMessage(getString(R.string.dialog_select_type3));
        final EditText editText = new EditText(this);
        editText.setText(selectedFile.getName());
        builder.setView(editText);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog,
            int which){
                try {
                    // The text is used exactly as typed; this code does not trim it or check it
                    // for empty or duplicate names.
                    selectedFile.setName(editText.getText().toString());
                    adapter.reload();
                } catch (IOException e) {
                }

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog,
            int which){
                dialog.dismiss();
            }
        });
        builder.create().

        show();
    }
}
