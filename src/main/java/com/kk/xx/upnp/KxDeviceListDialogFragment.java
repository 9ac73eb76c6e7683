/*
 * Shows a dialog listing UPnP devices found on the network and hands the chosen one, with a media
 * path and duration, to DlanActivity. newInstance stores the arguments, starts UPnP if it is not
 * running, and binds the services. onDismiss releases them unless a device was chosen or a
 * rotation is under way. While the dialog is resumed, a background task searches every three
 * seconds and pushes each device snapshot into the list adapter, and onPause cancels it. A click
 * stores the device in DlanActivity.device, dismisses the dialog, starts DlanActivity and, if
 * asked, finishes the host activity.
 */
package com.kk.xx.upnp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.xx.newplayer.R;
import com.kk.xx.player.AppInitializer;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.MainActivity;
import com.kk.xx.player.VideoViewLocal;

import java.util.Collection;

import org.jupnp.model.meta.Device;

public class KxDeviceListDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = KxDeviceListDialogFragment.class.getSimpleName();
    /**
     * Created in onCreateView and refilled in full on every search pass.
     */
    private ArrayAdapter<Device> deviceAdapter;
    /**
     * The search running while resumed, or null after onPause.
     */
    private AsyncTask searchTask;
    private String mediaPath;
    private long duration;
    /**
     * When true, the host activity is finished once a device has been chosen.
     */
    private boolean needFinish = false;
    private boolean deviceSelected = false;
    /**
     * Set in onDestroy when the screen turns: the recreated dialog still needs the services.
     */
    private boolean turning = false;

    public static KxDeviceListDialogFragment newInstance(String mediaPath, long duration, boolean needFinish) {
        KxDeviceListDialogFragment fragment = new KxDeviceListDialogFragment();
        // These keys must match the ones read back in onCreate.
        Bundle args = new Bundle();
        args.putString("path", mediaPath);
        args.putLong("duration", duration);
        args.putBoolean("isNeedFinish", needFinish);
        fragment.setArguments(args);
        // The renderer fetches the file from the app's HTTP server.
        if (!AppInitializer.upnpRunning) {
            AppInitializer.getInstance().startUpnp();
        }
        // Binding happens here, so each instance must reach onDismiss. That is where it unbinds,
        // unless a device was picked or the screen turned (the recreated instance unbinds then).
        MainActivity.bindUpnpServices(KKApplication.getInstance());
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A picked device leaves the services bound for DlanActivity. The click handler sets the
        // flag before calling dismiss(). The dialog's dismissal arrives after onDestroy, which
        // notes a rotation; that leaves them bound for the recreated dialog.
        if (!deviceSelected && !turning) {
            MainActivity.unbindUpnpServices(KKApplication.getInstance());
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: a null path, a duration of 0 and
        // needFinish false.
        if (args != null) {
            this.mediaPath = args.getString("path");
            this.duration = args.getLong("duration");
            this.needFinish = args.getBoolean("isNeedFinish");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.dlan_listview, container, false);
        getDialog().setTitle(R.string.dlan_dialog_title);

        ListView listView = dialogView.findViewById(android.R.id.list);
        // Resource 0 is enough because DeviceAdapter.getView inflates its own row layout.
        deviceAdapter = new DeviceAdapter(getActivity(), 0);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(itemClickListener);

        return dialogView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh search, since onPause cancels the previous one and clears the
        // reference.
        searchTask = new DeviceSearchTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != searchTask) {
            // cancel(true) interrupts the worker thread, which breaks its sleep. The loop then
            // sees isCancelled() and exits.
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any task still referenced; a task cancelled in onPause was already set to null
        // there.
        if (null != searchTask) {
            searchTask.cancel(true);
        }
        // isChangingConfigurations() is true only while the activity is being recreated, for
        // example on rotation. It is false when the fragment is already detached.
        turning = getActivity() != null && getActivity().isChangingConfigurations();
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The choice is passed through a static field that DlanActivity reads, not
                    // through the intent.
                    DlanActivity.device = deviceAdapter.getItem(position);
                    getActivity().setTitle(DlanActivity.device.getDetails().getFriendlyName());
                    deviceSelected = true;
                    dismiss();

                    // dismiss() commits its fragment removal asynchronously, so getActivity()
                    // still returns the host at this point.
                    Intent intent = new Intent(getActivity(), DlanActivity.class);
                    intent.putExtra("extra_path", mediaPath);
                    intent.putExtra("extra_duration", duration);
                    startActivity(intent);

                    if (needFinish) {
                        Activity activity = getActivity();
                        // Only a VideoViewLocal host is told it is exiting, and that happens
                        // before finish().
                        if (activity instanceof VideoViewLocal) {
                            ((VideoViewLocal) activity).markExiting();
                        }
                        activity.finish();
                    }
                }
            };

    private class DeviceSearchTask extends AsyncTask<Void, Collection<Device>, Void> {
        @Override
        protected void onProgressUpdate(Collection<Device>... values) {
            // Runs on the UI thread, so the adapter is changed only from there.
            updateDevices(values);
        }

        @Override
        protected Void doInBackground(Void... params) {
            UpnpDeviceManager deviceManager = UpnpDeviceManager.getInstance();
            // Loops search, publish, sleep until cancelled. Exceptions from the search or the
            // sleep are swallowed and the next pass runs.
            while (true) {
                try {
                    //discover devices continuously
                    if (!isCancelled()) {
                        Log.i(TAG, "Search devices");
                        deviceManager.searchDevices();
                        publishProgress(deviceManager.getDevices());
                        Thread.sleep(3000);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        protected void updateDevices(Collection<Device>... values) {
            // Clearing first means devices missing from the latest snapshot drop out. If no values
            // are passed, the list is left empty.
            deviceAdapter.clear();
            if (values == null || values.length == 0) return;
            // Each publishProgress call passes exactly one collection.
            Collection<Device> devices = values[0];
            deviceAdapter.addAll(devices);
            Log.i(TAG, "Device list update.");
        }
    }

    private class DeviceAdapter extends ArrayAdapter<Device> {
        private LayoutInflater inflater;

        public DeviceAdapter(Context context, int resource) {
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated with no parent and reused through convertView when one is
                // offered.
                convertView = inflater.inflate(R.layout.listview_items, null);
            }
            Device device = getItem(position);

            // A null item returns the row as inflated or recycled, without updating its text.
            if (null == device) {
                return convertView;
            }

            ImageView image = convertView.findViewById(R.id.listview_item_image);
            // Every device gets the same icon; only the friendly name differs.
            image.setBackgroundResource(R.drawable.ic_action_dock);

            TextView friendlyName = convertView.findViewById(R.id.listview_item_line_one);

            friendlyName.setText(device.getDetails().getFriendlyName());

            return convertView;
        }
    }


}
