/*
 * Screen that hands a local media file to the UPnP device kept in the static device field and
 * controls its playback. onCreate reads the path and duration from the intent, builds a
 * same-folder playlist and wires the play, previous, next and seek controls. It also registers
 * PlaybackReceiver for playback broadcasts and browses the local content directory for an item,
 * which playItem passes to PlaybackQuery.playUri. Broadcasts reach the UI through the handler,
 * which maps message codes to transport state, button icons, time labels and the seek bar, and
 * stores totalSeconds for seeking. Switching tracks reloads the screen through recreate with new
 * intent extras.
 */
package com.kk.xx.upnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.demo.floatwindowdemo.DlanServices;
import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.newplayer.R;
import com.kk.xx.player.BasePlayActivity;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.MainActivity;
import com.kk.xx.player.Utils;
import com.kk.xx.player.VideoViewLocal;

import java.io.File;
import java.util.ArrayList;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;

public class DlanActivity extends BasePlayActivity {
    /**
     * Joins "0", the platform path separator and 20, giving "0/20" where the separator is "/". It
     * is the container id passed to Browse.
     */
    public static final String browseContainerId = "0" + File.separator + 20;

    /**
     * Must be assigned before this screen starts, because onCreate hands it to DeviceRegistry.
     */
    public static Device device;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;

    private BroadcastReceiver receiver;
    /**
     * Built with the handler. Its transport state, which the handler sets, decides what the play
     * button does.
     */
    private PlaybackCommand transport;

    private long duration;
    public static String mediaPath;

    private String currentItem;
    /**
     * Filled by message 165. While it is still 0, any seek computes second 0.
     */
    private int totalSeconds = 0;

    private ArrayList<String> playlist = new ArrayList<String>();

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Codes 161, 162 and 163 are posted by PlaybackReceiver for the playing,
                    // paused and stopped broadcasts. Each case records the new state and switches
                    // the play button icon.
                    case 161:
                        Log.i("KxPlaybackCommand", "Execute PLAY_ACTION");
                        transport.setTransportState(TransportState.PLAYING);
                        playButton.setImageResource(R.drawable.mediacontroller_pause);
                        break;
                    case 162:
                        Log.i("KxPlaybackCommand", "Execute PAUSE_ACTION");
                        transport.setTransportState(TransportState.PAUSED_PLAYBACK);
                        playButton.setImageResource(R.drawable.mediacontroller_play);
                        transport.resume();
                        break;
                    case 163:
                        Log.i("KxPlaybackCommand", "Execute STOP_ACTION");
                        transport.setTransportState(TransportState.STOPPED);
                        playButton.setImageResource(R.drawable.mediacontroller_play);
                        transport.resume();
                        break;
                    // msg.obj must be a PositionInfo. For example, a 245 s track at 60 s sets the
                    // seek bar max to 245 and its progress to 60, so the bar's units are seconds.
                    case 165:
                        PositionInfo posInfo = (PositionInfo) msg.obj;
                        if (posInfo != null) {
                            String elapseTime = posInfo.getRelTime();
                            String totalTime = posInfo.getTrackDuration();
                            currentTimeView.setText(elapseTime);
                            totalTimeView.setText(totalTime);
                            int elapsedSeconds = (int) posInfo.getTrackElapsedSeconds();
                            int durationSeconds = (int) posInfo.getTrackDurationSeconds();
                            seekBar.setMax(durationSeconds);
                            seekBar.setProgress(elapsedSeconds);
                            DlanActivity.this.totalSeconds = durationSeconds;
                        }
                        break;
                    // Code 167 updates only the registry's volume. Code 168, posted for the
                    // set_volume broadcast, also passes the value to PlaybackQuery.setVolume.
                    case 167:
                        DeviceRegistry.getInstance().setVolume(msg.arg1);
                        break;
                    case 168:
                        DeviceRegistry.getInstance().setVolume(msg.arg1);
                        PlaybackQuery.setVolume(msg.arg1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.fragment_nowplaying);
        mediaPath = getIntent().getStringExtra("extra_path");
        // Falls back to -1 when the intent carries no duration.
        duration = getIntent().getLongExtra("extra_duration", -1);
        currentItem = mediaPath;

        File file = new File(mediaPath);
        // In document mode, existence is checked through MediaStoreHelper instead of File.exists.
        // If the file is not found, the playlist stays empty and prev/next return the current
        // path.
        if ((!Utils.isDocumentMode() && file.exists()) || (Utils.isDocumentMode() && MediaStoreHelper.exists(mediaPath))) {
            if (!Utils.isDocumentMode()) {
                setTitle(new File(mediaPath).getName());
            } else {
                setTitle(MediaStoreHelper.getDisplayName(KKApplication.getInstance(), new File(mediaPath)));
            }
            // This list is what getNextPath and getPrevPath step through.
            playlist = VideoViewLocal.listVideosInSameFolder(mediaPath);
        }

        transport = new PlaybackCommand(handler);
        titleView = findViewById(R.id.track_info_title);
        currentTimeView = findViewById(R.id.audio_player_current_time);
        totalTimeView = findViewById(R.id.audio_player_total_time);
        playButton = findViewById(R.id.audio_player_play);
        prevButton = findViewById(R.id.audio_player_prev);
        prevButton.setVisibility(View.GONE);
        nextButton = findViewById(R.id.audio_player_next);
        nextButton.setVisibility(View.GONE);

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Log.d("KxPlaybackCommand", "will paly");
                TransportState state = transport.getTransportState();
                Log.d("KxPlaybackCommand", "will paly2 state:" + state.toString());
                if (state == TransportState.PLAYING) {
                    PlaybackQuery.pause();
                } else if (state == TransportState.PAUSED_PLAYBACK || state == TransportState.STOPPED) {
                    PlaybackQuery.play();
                    PlaybackQuery.queryPositionInfo(handler);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartWithPath(getPrevPath());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartWithPath(getNextPath());
            }
        });

        seekBar = findViewById(R.id.audio_player_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar bar) {
                int total = DlanActivity.this.totalSeconds;
                // The seek target is scaled by the bar's own max. For example, progress 50 of max
                // 200 on a 300 s track gives 150 s. If max is still 0, 0/0 is NaN, and the int
                // cast turns NaN into 0.
                float fraction = (float) bar.getProgress() / (float) bar.getMax();
                int seconds = (int) (total * fraction);
                Log.i("KxPlaybackCommand", "Seek to second:" + ModelUtil.toTimeString(seconds));
                PlaybackQuery.seek(ModelUtil.toTimeString(seconds), handler);
            }

            public void onStartTrackingTouch(SeekBar arg0) {
                Log.i("KxPlaybackCommand", "Start Seek");
                transport.resume();
            }

            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

            }
        });

        // Registered on each onCreate and unregistered in onDestroy, so recreate pairs them up.
        receiver = new PlaybackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.beyondupup.action.playing");
        filter.addAction("com.example.beyondupup.action.paused_playback");
        filter.addAction("com.example.beyondupup.action.stopped");
        filter.addAction("com.example.beyondupup.action.change_device");
        filter.addAction("com.example.beyondupup.action.set_volume");
        filter.addAction("com.example.beyondupup.action.update_last_change");

        registerReceiver(receiver, filter);
        DeviceRegistry.getInstance().setDevice(DlanActivity.device);
        // Runs after DeviceRegistry has the device, because playItem then plays through
        // PlaybackQuery.
        browseAndPlay(mediaPath, duration);

        // Acquired on every onCreate, so each exit path (restartWithPath, onBackPressed) releases
        // it first, and onDestroy releases it however the screen goes.
        Utils.acquireWakeLock();

        Intent intent = new Intent(this, DlanServices.class);
        DlanServices.showNotification(this);
        startService(intent);
    }

    /**
     * recreate destroys the screen and runs onCreate again, and that onCreate reads the extras set
     * here. The duration is fixed at 4 * 60 * 60 * 1000 = 14,400,000 ms rather than the real
     * length of the new file.
     */
    private void restartWithPath(String path) {
        Utils.releaseWakeLock();
        
        DlanServices.stopNotification(this);
        getIntent().putExtra("extra_path", path);
        getIntent().putExtra("extra_duration", (long) (4 * 60 * 60 * 1000));
        recreate();        
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        switch (keyCode) {
            default:
                break;
            // The volume moves in steps of 5 within 0..100; for example, 98 becomes 103 and is
            // capped at 100. The change goes out as a set_volume broadcast, which PlaybackReceiver
            // turns into message 168. Returning true keeps the system volume unchanged.
            case KeyEvent.KEYCODE_VOLUME_UP:
                int currentVolume = registry.getVolume();
                currentVolume += 5;
                if (currentVolume > 100) {
                    currentVolume = 100;
                }
                sendBroadcast(new Intent("com.example.beyondupup.action.set_volume").putExtra("currentVolume", currentVolume));
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                currentVolume = registry.getVolume();
                currentVolume -= 5;
                if (currentVolume < 0) {
                    currentVolume = 0;
                }
                sendBroadcast(new Intent("com.example.beyondupup.action.set_volume").putExtra("currentVolume", currentVolume));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starting at -1 makes the first check exceed 2000 for any current clock, so the first press
     * only shows the toast.
     */
    private long lastBackPressTime = -1;
    @Override
    public void onBackPressed() {
        // A second press must come within 2000 ms of the first to leave. For example, presses at t
        // and t + 1500 exit, while t and t + 2500 show the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(DlanActivity.this, getString(R.string.confirm_back), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
            return;
        }
        Utils.releaseWakeLock();
        
        MainActivity.unbindUpnpServices(KKApplication.getInstance());
        DlanServices.stopNotification(this);
        super.onBackPressed();
        
    }

    public void onDestroy() {
        Utils.releaseWakeLock();
        transport.stop();
        transport = null;
        unregisterReceiver(receiver);
        // Drops any queued messages, so none is handled after transport has been set to null.
        handler.removeCallbacksAndMessages(null);
        PlaybackQuery.release();
        super.onDestroy();
    }

    private void browseAndPlay(String mediaPath, long duration) {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        // Browses the media server registered by KxBeyondUpnpService, not the target device. When
        // that server is null, nothing is played.
        Device device = KxBeyondUpnpService.localDevice;
        if (device != null) {
            Service service = device.findService(DeviceRegistry.contentDirectoryType);

            // Lists direct children of browseContainerId, passing the path and duration, sorted
            // ascending by dc:title.
            registry.getControlPoint().execute(new Browse(service, browseContainerId, BrowseFlag.DIRECT_CHILDREN, mediaPath, duration,
                    null, new SortCriterion(true, "dc:title")) {

                @Override
                public void received(ActionInvocation actionInvocation, DIDLContent content) {
                    // Only the first returned item is played.
                    Item item = content.getItems().get(0);
                    playItem(item);
                }

                @Override
                public void updateStatus(Status status) {
                    Log.d("", "update");
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse response, String defaultMsg) {
                    Log.d("", "failture");
                }
            });
        }
    }

    /**
     * The URL comes from the item's first resource. The DIDL metadata is generated from a one-item
     * content. If generation throws, didl stays null and playUri receives null metadata.
     */
    private void playItem(Item item) {
        if (item == null) {
            return;
        }
        String url = item.getFirstResource().getValue();
        DIDLContent content = new DIDLContent();
        content.addItem(item);
        DIDLParser parser = new DIDLParser();
        String didl = null;
        try {
            didl = parser.generate(content);
        } catch (Exception e) {
        }
        PlaybackQuery.playUri(url, didl);
    }

    private class PlaybackReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.i("KxPlaybackCommand", "Receive playback intent:" + intent.getAction());

            if ("com.example.beyondupup.action.playing".equals(intent.getAction())) {
                handler.sendEmptyMessage(161);
            } else if ("com.example.beyondupup.action.paused_playback".equals(intent.getAction())) {
                handler.sendEmptyMessage(162);
            } else if ("com.example.beyondupup.action.stopped".equals(intent.getAction())) {
                handler.sendEmptyMessage(163);
            } else if ("com.example.beyondupup.action.change_device".equals(intent.getAction())) {
                // After a device change, both the volume and the transport info are queried again
                // with the handler.
                PlaybackQuery.queryVolume(handler);
                PlaybackQuery.queryTransportInfo(handler);
            } else if ("com.example.beyondupup.action.set_volume".equals(intent.getAction())) {
                // Defaults to 0 when the broadcast has no currentVolume extra.
                int volume = intent.getIntExtra("currentVolume", 0);
                Message.obtain(handler, 168, volume, 0).sendToTarget();
            } else if ("com.example.beyondupup.action.update_last_change".equals(intent.getAction())) {
                // registered, but no action is taken
            }
        }
    }

    // for next item

    private String getNextPath() {
        // Moves currentItem forward only when a next entry exists. For example, with [a, b, c] and
        // current c, or a current path not in the list, c is returned and nothing changes.
        String nextItem = null;
        if (this.currentItem != null) {
            int currentIndex = playlist.indexOf(this.currentItem);
            if (currentIndex != -1 && currentIndex + 1 < playlist.size()) {
                nextItem = playlist.get(currentIndex + 1);
            }
        }
        if (nextItem == null) {
            nextItem = this.currentItem;
        } else {
            this.currentItem = nextItem;
        }
        return nextItem;
    }

    /**
     * Mirror of getNextPath. For example, with [a, b, c] and current a, a is returned unchanged;
     * with current b, a becomes current.
     */
    private String getPrevPath() {
        String prevItem = null;
        if (this.currentItem != null) {
            int currentIndex = playlist.indexOf(this.currentItem);
            if (currentIndex != -1 && currentIndex - 1 >= 0) {
                prevItem = playlist.get(currentIndex - 1);
            }
        }
        if (prevItem == null) {
            prevItem = this.currentItem;
        } else {
            this.currentItem = prevItem;
        }
        return prevItem;
    }
}
