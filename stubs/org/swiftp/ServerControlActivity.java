// Stand-in for SwiFTP's ServerControlActivity: a small screen that starts and stops an FTP server (Apache FtpServer) serving external storage.
package org.swiftp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerControlActivity extends Activity {
    private static final String TAG = "ServerControlActivity";
    public static final int PORT = 2121;

    /** One server for the process, so it keeps running when the screen is left. */
    private static FtpServer server;

    private TextView statusView;
    private Button toggleButton;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("FTP server");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        statusView = new TextView(this);
        statusView.setTextSize(18);
        toggleButton = new Button(this);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButton.setEnabled(false);
                if (isRunning()) {
                    stopServer();
                } else {
                    startServer();
                }
            }
        });
        layout.addView(statusView);
        layout.addView(toggleButton);
        setContentView(layout);
        updateUi(null);
    }

    public static synchronized boolean isRunning() {
        return server != null && !server.isStopped();
    }

    /**
     * SwiFTP runs its server in a background Service; here it lives only in this class's static
     * field, so it ends with the process.
     */
    private void startServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    startFtp(Environment.getExternalStorageDirectory().getAbsolutePath(), PORT);
                } catch (Exception e) {
                    Log.d(TAG, "start failed", e);
                    error = "Could not start: " + e.getMessage();
                }
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUi(message);
                    }
                });
            }
        }).start();
    }

    private void stopServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopFtp();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUi(null);
                    }
                });
            }
        }).start();
    }

    /** Serves root (read and write) to anonymous users on the given port. */
    static synchronized void startFtp(String root, int port) throws Exception {
        if (server != null && !server.isStopped()) {
            return;
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());
        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        // Any client logs in as anonymous with any password and gets write access; SwiFTP asks for
        // the user name and password set in its preferences.
        connectionConfig.setAnonymousLoginEnabled(true);
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(root);
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        FtpServer newServer = serverFactory.createServer();
        newServer.start();
        server = newServer;
        Log.d(TAG, "FTP server serving " + root + " on port " + port);
    }

    static synchronized void stopFtp() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void updateUi(String error) {
        boolean running = isRunning();
        String text;
        if (running) {
            String ip = getLocalIpAddress();
            text = "Running: ftp://" + (ip != null ? ip : "localhost") + ":" + PORT + "/\n"
                    + "User: anonymous\nFolder: " + Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            text = "Stopped";
        }
        if (error != null) {
            text = error + "\n" + text;
        }
        statusView.setText(text);
        toggleButton.setText(running ? "Stop" : "Start");
        toggleButton.setEnabled(true);
    }

    /**
     * Takes the first non-loopback IPv4 address of any interface, in the order the system lists
     * them; SwiFTP shows the Wi-Fi address instead.
     */
    private static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "no address", e);
        }
        return null;
    }
}
