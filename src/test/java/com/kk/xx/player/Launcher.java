package com.kk.xx.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does the host's part of a start, as Android and a user would: puts videos on the device's
 * storage, launches the manifest's launcher activity, agrees to dialogs, grants requested
 * permissions and follows each activity that is started.
 */
public class Launcher {

    /** The device's storage volume, mounted as on a phone. */
    public static File storage() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        return Environment.getExternalStorageDirectory();
    }

    /** Writes a file of the given size, as a video of that size would be, and returns it. */
    public static File file(File folder, String name, int bytes) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        OutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /** Copies the files of a folder into a folder of the device's external storage. */
    public static File copyVideos(File from, String folderName) throws IOException {
        File to = new File(storage(), folderName);
        to.mkdirs();
        File[] files = from.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    InputStream in = new FileInputStream(f);
                    OutputStream out = new FileOutputStream(new File(to, f.getName()));
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    out.close();
                }
            }
        }
        return to;
    }

    /** Starts the launcher activity and returns the activity left on screen. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = start(intent);
        // Goes on until nothing has happened for ten rounds in a row.
        for (int round = 0, quiet = 0; round < 60 && quiet < 10; round++, quiet++) {
            settle();
            if (answerDialog() | answerPermissions(top, true)) {
                quiet = 0;
            }
            Activity started = follow(top);
            if (started != null) {
                quiet = 0;
                if (top.isFinishing() || !started.isFinishing()) {
                    top = started;
                }
            }
        }
        return top;
    }

    /** Starts the app's activity that the given one asked Android for last, or returns null. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(from.getPackageName())) {
            return start(next);
        }
        return null;
    }

    /**
     * Does Android's part when the app binds one of its own services, which Robolectric leaves
     * undone: the service is created and its binder handed to the app's connection.
     */
    public static <T extends Service> T bindable(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        T created = Robolectric.buildService(service, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service), created.onBind(intent));
        bound.add(service.getName());
        return created;
    }

    private static final Set<String> bound = new HashSet<String>();

    private static final Map<Activity, ActivityController<? extends Activity>> controllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    /** Does Android's part when the app starts one of its own services: the service is created and given the start. */
    public static Service startService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric also lists the services that were bound, which bindable has created already.
        while (bound.contains(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        settle();
        return service;
    }

    /** Does Android's part when an activity started for a result finishes: its result goes back to the caller. */
    public static void returnResult(Activity from, Activity to) throws Exception {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        finish(from);
    }

    /** A step of a test that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a step in which the app may end its own process, which a test's process must outlive,
     * and tells whether the app asked to exit. Android would end the process at that point.
     */
    public static boolean endsTheApp(Step step) throws Exception {
        final boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("the app's process ends here");
            }
        });
        try {
            step.run();
        } catch (Exception e) {
            if (!exited[0]) {
                throw e;
            }
        } finally {
            System.setSecurityManager(null);
        }
        return exited[0];
    }

    /** Starts an activity from an intent, as Android does when another screen or app sends it. */
    public static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user presses Home, or another screen covers the activity: Android pauses and stops it. */
    public static void background(Activity activity) throws InterruptedException {
        controller(activity).pause().stop();
        settle();
    }

    /**
     * Does Android's part when the user taps a notification that opens an activity of the app
     * while top is the top of its task: the manifest's launch mode decides. With any mode but
     * standard, top gets the intent when it is of that class and comes back; else a new one starts.
     */
    public static Activity open(PendingIntent pending, Activity top) throws Exception {
        Intent intent = shadowOf(pending).getSavedIntent();
        int mode = top.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        if (mode == ActivityInfo.LAUNCH_MULTIPLE || !intent.getComponent().equals(top.getComponentName())) {
            return start(intent);
        }
        controller(top).newIntent(intent).restart().resume();
        settle();
        return top;
    }

    /** The controller of an activity the launcher started, which still holds it after Android recreates it. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        for (Map.Entry<Activity, ActivityController<? extends Activity>> entry : controllers.entrySet()) {
            if (entry.getKey() == activity || entry.getValue().get() == activity) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Finishes an activity the launcher started and takes it through pause, stop and destroy, as Android does. */
    public static void finish(Activity activity) throws InterruptedException {
        activity.finish();
        controller(activity).pause().stop().destroy();
        settle();
    }

    /** Lets the app's queued work run, as time passes on the device. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone is on a Wi-Fi network. */
    public static void wifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What a client on this machine gets from the URL. */
    public static byte[] fetch(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** Lets the app, its threads and the network work until the condition holds, for up to 30 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int round = 0; round < 100 && !condition.call(); round++) {
            settle();
            Thread.sleep(200);
        }
    }

    /** Taps the positive button of a dialog on screen, as a user agreeing would. */
    private static boolean answerDialog() {
        Dialog dialog = dialog();
        Button positive = dialog == null ? null : button(dialog, DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.performClick();
        }
        return positive != null;
    }

    /** The options menu as the activity builds and prepares it when the user opens it. */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps an item of the activity's options menu and lets the app answer. */
    public static void menu(Activity activity, int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** The list of the activity's screen. */
    public static ListView list(Activity activity) {
        return first(activity.getWindow().getDecorView(), ListView.class);
    }

    /** The first text of each row of the list on screen. */
    public static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<String>();
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(texts(list.getChildAt(i)).get(0));
        }
        return names;
    }

    /** Taps a row of the list on screen and lets the app answer. */
    public static void tap(Activity activity, int position) throws InterruptedException {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        settle();
    }

    /** Long-presses a row of the list on screen and lets the app answer. */
    public static void longPress(Activity activity, int position) throws InterruptedException {
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()),
                position, position);
        settle();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A button (DialogInterface.BUTTON_...) of an alert dialog, or null. */
    public static Button button(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) {
            return ((android.app.AlertDialog) dialog).getButton(which);
        } else if (dialog instanceof android.support.v7.app.AlertDialog) {
            return ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog on screen and lets the app answer. */
    public static void press(int which) throws InterruptedException {
        button(dialog(), which).performClick();
        settle();
    }

    /** Taps the row at index of the list in an alert dialog and lets the app answer. */
    public static void choose(Dialog dialog, int index) throws InterruptedException {
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        settle();
    }

    private static final List<Object> answered = new ArrayList<Object>();

    /** Grants, or denies, what the activity asked for in the system's permission dialog. */
    public static boolean answerPermissions(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || answered.contains(request)) {
            return false;
        }
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The texts of the dialog on screen; empty when none shows. */
    public static List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

    /** The visible text view with the given text in the activity's window, or null. */
    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of a type under a view, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every view of a type under a view, in layout order. */
    public static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The root views of every window on screen: activities, dialogs and popups, oldest first. A
     * popup goes with the window it is attached to, as the system removes it with that window.
     */
    public static List<View> windows() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> all = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
        List<View> shown = new ArrayList<View>();
        for (View root : all) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            boolean attached = params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
            boolean parentShown = false;
            for (View parent : all) {
                parentShown |= parent.getWindowToken() == params.token;
            }
            if (!attached || parentShown) {
                shown.add(root);
            }
        }
        return shown;
    }

    /** The view with an id in the newest window that shows one, or null. */
    public static View find(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
