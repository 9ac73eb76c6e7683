/*
 * Sends AVTransport and RenderingControl actions to whatever renderer DeviceRegistry holds at the
 * moment of each call, through the control point of the bound UPnP service. Each public method
 * looks up the service it needs, returns quietly when there is none, and hands a jUPnP callback to
 * execute. Results come back on the control point's threads, so they reach callers only as
 * Messages on the given Handler or as broadcasts. Some calls chain the next one: playUri calls
 * play on success, and seek calls queryPositionInfo.
 */
package com.kk.xx.upnp;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.kk.xx.player.KKApplication;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

/**
 * AVTransport and RenderingControl actions on DeviceRegistry's renderer. Answers go to the handler
 * (165 = PositionInfo in obj, 167 = volume in arg1) or, for the transport state, out as the
 * com.example.beyondupup.action.* broadcasts that DlanActivity listens for.
 */
public class PlaybackQuery {
    /**
     * Tag for every failure and execute error logged here.
     */
    private static final String TAG = "PlaybackQuery";
    /**
     * Service types looked up on the current renderer; a renderer without one makes the matching
     * methods do nothing.
     */
    private static final UDAServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");
    private static final UDAServiceType RENDERING_CONTROL = new UDAServiceType("RenderingControl");

    /**
     * Reads the renderer anew on every call, so a renderer changed through
     * DeviceRegistry.setDevice takes effect from the next action. Returns null when no renderer is
     * chosen or it lacks the service.
     */
    private static Service service(UDAServiceType type) {
        Device device = DeviceRegistry.getInstance().getDevice();
        return device == null ? null : device.findService(type);
    }

    /**
     * Runs the callback on the control point; does nothing without a renderer or a bound service.
     */
    private static void execute(Service service, ActionCallback callback) {
        // Also null until KxBeyondUpnpService is bound, so actions sent before binding are dropped
        // without a log entry.
        ControlPoint controlPoint = DeviceRegistry.getInstance().getControlPoint();
        if (service != null && controlPoint != null) {
            try {
                controlPoint.execute(callback);
            } catch (RuntimeException e) {
                // the UPnP service is already shut down
                Log.d(TAG, "execute failed", e);
            }
        }
    }

    /**
     * Only these three states produce a broadcast; any other state, such as TRANSITIONING or
     * NO_MEDIA_PRESENT, is dropped. The action name is the lower-cased enum name, so
     * PAUSED_PLAYBACK goes out as "com.example.beyondupup.action.paused_playback".
     */
    private static void broadcastState(TransportState state) {
        if (state == TransportState.PLAYING || state == TransportState.PAUSED_PLAYBACK
                || state == TransportState.STOPPED) {
            KKApplication.getInstance().sendBroadcast(
                    new Intent("com.example.beyondupup.action." + state.name().toLowerCase()));
        }
    }

    /**
     * Logs only, so a failed action leaves DlanActivity without a broadcast or a message and the
     * screen keeps its last state.
     */
    private static void logFailure(ActionInvocation invocation, String defaultMsg) {
        Log.d(TAG, invocation.getAction().getName() + " failed: " + defaultMsg);
    }

    /**
     * Hands the URI and its DIDL metadata to the renderer, then starts playback.
     */
    public static void playUri(String url, String didl) {
        Service service = service(AV_TRANSPORT);
        if (service == null) {
            return;
        }
        // Play runs only after the renderer accepts the URI; if SetAVTransportURI fails, playback
        // never starts.
        execute(service, new SetAVTransportURI(service, url, didl) {
            @Override
            public void success(ActionInvocation invocation) {
                // play() looks the service up again, so it goes to whatever renderer
                // DeviceRegistry holds when this answer arrives.
                play();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    public static void play() {
        Service service = service(AV_TRANSPORT);
        if (service == null) {
            return;
        }
        execute(service, new Play(service) {
            @Override
            public void success(ActionInvocation invocation) {
                // Announces PLAYING as soon as the Play action succeeds, without asking the
                // renderer for its state.
                broadcastState(TransportState.PLAYING);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    public static void pause() {
        Service service = service(AV_TRANSPORT);
        if (service == null) {
            return;
        }
        execute(service, new Pause(service) {
            @Override
            public void success(ActionInvocation invocation) {
                // Like play, the PAUSED_PLAYBACK broadcast follows the action's success alone.
                broadcastState(TransportState.PAUSED_PLAYBACK);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    /**
     * Seeks to "hh:mm:ss"; the new position then goes to the handler.
     */
    public static void seek(String time, final Handler handler) {
        Service service = service(AV_TRANSPORT);
        if (service == null) {
            return;
        }
        // Passes time on as the Seek target unchanged; a malformed value shows up only as a logged
        // failure.
        execute(service, new Seek(service, time) {
            @Override
            public void success(ActionInvocation invocation) {
                // Reads the position after the seek, so the handler gets message 165 with the
                // renderer's new position rather than the requested one.
                queryPositionInfo(handler);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    public static void setVolume(int volume) {
        Service service = service(RENDERING_CONTROL);
        if (service == null) {
            return;
        }
        // Has no success handler, so DeviceRegistry's stored volume is not updated here and
        // nothing is broadcast.
        execute(service, new SetVolume(service, volume) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    public static void queryVolume(final Handler handler) {
        Service service = service(RENDERING_CONTROL);
        if (service == null) {
            return;
        }
        execute(service, new GetVolume(service) {
            @Override
            public void received(ActionInvocation invocation, int volume) {
                // The volume travels in arg1 and arg2 is 0; sendToTarget posts to the handler's
                // own thread.
                Message.obtain(handler, 167, volume, 0).sendToTarget();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    public static void queryPositionInfo(final Handler handler) {
        Service service = service(AV_TRANSPORT);
        if (service == null) {
            return;
        }
        execute(service, new GetPositionInfo(service) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                // The whole PositionInfo goes in obj, so the receiver reads the track duration and
                // elapsed time from it.
                Message.obtain(handler, 165, positionInfo).sendToTarget();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    /**
     * The renderer's state goes out as a broadcast (playing, paused_playback, stopped).
     */
    public static void queryTransportInfo(Handler handler) {
        Service service = service(AV_TRANSPORT);
        if (service == null) {
            return;
        }
        execute(service, new GetTransportInfo(service) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                // The handler parameter is not used; the state reaches DlanActivity only through
                // broadcastState.
                broadcastState(transportInfo.getCurrentTransportState());
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }

    /**
     * Stops playback on the renderer when DlanActivity goes away.
     */
    public static void release() {
        Service service = service(AV_TRANSPORT);
        if (service == null) {
            return;
        }
        // A successful Stop sends no "stopped" broadcast from here, because this callback has no
        // success handler.
        execute(service, new Stop(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                logFailure(invocation, defaultMsg);
            }
        });
    }
}
