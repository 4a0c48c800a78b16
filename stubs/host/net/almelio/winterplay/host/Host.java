// The host's part of a run here, standing in for the Android system around WinterPlay under
// Robolectric: it registers the MediaStore stand-in over a music folder and gives Robolectric's
// media player each track's duration, starts the services and activities that the app asks for
// (and records what it asks of other apps), lets the main looper and the app's threads run, taps
// views as a user would, and takes screenshots.
package net.almelio.winterplay.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import net.almelio.winterplay.MainActivity;
import net.almelio.winterplay.R;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, top last. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents that the app sent to other apps (browser, settings, email, store, Maps). */
    public final List<Intent> opened = new ArrayList<>();
    private int startId;
    private ShadowActivity.PermissionsRequest answered;

    /** A new process of the app: no broadcast manager or Picasso is left from an earlier one. */
    public Host() {
        for (Class<?> type : new Class<?>[] {LocalBroadcastManager.class, Picasso.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** A returning user, who has seen the first-run tour. */
    public void seenTour() {
        app.getSharedPreferences(MainActivity.class.getCanonicalName(), 0).edit()
                .putBoolean("viewed_tour", true).commit();
    }

    /** A regular user: twenty launches, the first one more than a week ago. */
    public void regularUser() {
        app.getSharedPreferences(MainActivity.class.getCanonicalName(), 0).edit()
                .putInt("launch_count", 20)
                .putLong("last_review_prompt_time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
                .commit();
    }

    /** Installs Maps on the phone, as an app with a launcher entry. */
    public void installMaps() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);
    }

    /** Registers the MediaStore stand-in over the folder and each WAV track's duration. */
    public MediaStoreStandIn installMusic(File folder) throws IOException {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        store.folder = folder;
        try (Cursor rows = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (rows.moveToNext()) {
                File file = new File(rows.getString(1));
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.getString(0));
                if (file.isFile() && file.getName().toLowerCase().endsWith(".wav")) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                            new ShadowMediaPlayer.MediaInfo(wavDurationMillis(file), 0));
                }
            }
        }
        return store;
    }

    /** The length of a WAV file's sound: its data chunk's size over its byte rate. */
    static int wavDurationMillis(File wav) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            byte[] head = new byte[8];
            long byteRate = 0;
            for (long at = 12; at + 8 <= in.length(); ) {
                in.seek(at);
                in.readFully(head);
                String id = new String(head, 0, 4, "US-ASCII");
                long size = le(head, 4);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[12];
                    in.readFully(fmt);
                    byteRate = le(fmt, 8);
                } else if (id.equals("data") && byteRate > 0) {
                    return (int) (size * 1000 / byteRate);
                }
                at += 8 + size + (size & 1);
            }
        }
        throw new IOException("not a WAV file with sound: " + wav);
    }

    private static long le(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    /** The user accepts the system's storage permission dialog. */
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity as the launcher does and lets the splash and the library load pass. */
    public MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        push(intent);
        settle(1500);
        // the library loads on a background thread: wait for the splash to go, as a user does
        for (int i = 0; i < 50 && splashShown(); i++) {
            settle(200);
        }
        return (MainActivity) activities.get(0).get();
    }

    private boolean splashShown() {
        Activity main = activities.get(0).get();
        View splash = main.findViewById(R.id.splashscreen);
        return splash != null && splash.getVisibility() == View.VISIBLE && !main.isFinishing()
                && ShadowDialog.getShownDialogs().isEmpty();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    private void push(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                boolean top = i == activities.size() - 1;
                int flags = intent.getFlags();
                if (controller.get().getClass() == type && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                        || top && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                    while (activities.size() > i + 1) {
                        close(activities.remove(activities.size() - 1));
                    }
                    if (!top) {
                        controller.restart().start();
                    }
                    controller.newIntent(intent).resume();
                    return;
                }
            }
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).pause().stop();
            }
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(ActivityController<? extends Activity> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    /** Hands the started services their intents and opens the started activities, in turn. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                push(intent);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("The system asks to allow storage access: tap Allow or Deny");
            } else {
                opened.add(intent);
                System.out.println("Opened in another app: " + intent);
            }
        }
        boolean closed = false;
        while (!activities.isEmpty() && top().isFinishing()) {
            close(activities.remove(activities.size() - 1));
            closed = true;
        }
        if (closed && !activities.isEmpty()) {
            activities.get(activities.size() - 1).restart().start().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets virtualMillis pass on the main looper's clock while the app's threads run. */
    public void settle(long virtualMillis) {
        for (int i = 0; i < 20; i++) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(virtualMillis / 20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        pump();
    }

    /** The dialog on top of the top activity, if one shows. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && owner == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Taps the view with this id name, or else the shown view with this text, in the showing
     * dialog if there is one, else in the top activity; then lets the app run. Says what it did.
     */
    public String tap(String what) {
        if (what.startsWith("notification")) {
            return tapNotification(what);
        }
        if (what.equals("Allow") || what.equals("Deny")) {
            return answerPermissions(what.equals("Allow"));
        }
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : top() != null ? top().getWindow().getDecorView() : null;
        if (root == null) {
            return what + ": the app is closed";
        }
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null) {
            view = findText(root, what);
        }
        String result;
        if (view == null || !view.isShown()) {
            result = what + ": not on the screen";
        } else {
            result = what + ": " + click(view);
        }
        settle(300);
        return result;
    }

    /** The system's permission dialog: answers the top activity's request that is not answered yet. */
    private String answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request =
                top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return (allow ? "Allow" : "Deny") + ": no permission is asked for";
        }
        answered = request;
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(1500);
        return (allow ? "Allow" : "Deny") + ": answered";
    }

    /** Taps the foreground notification ("notification") or a view in it ("notification:id"). */
    private String tapNotification(String what) {
        for (Service service : services.values()) {
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (notification != null && !shadowOf(service).isForegroundStopped()) {
                View view = notification.contentView.apply(app, new FrameLayout(app));
                String name = what.contains(":") ? what.substring(what.indexOf(':') + 1) : null;
                View target = name == null ? view
                        : view.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
                String result = what + ": " + (target == null ? "not in the notification" : click(target));
                settle(300);
                return result;
            }
        }
        return what + ": no notification is shown";
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                if (!v.isEnabled()) {
                    return "disabled, not tapped";
                }
                v.performClick();
                return "tapped";
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return "tapped";
            }
        }
        return "does nothing when tapped";
    }

    /** Draws the top activity, and its showing dialog over it, into a PNG file. */
    public File screenshot(File file) throws IOException {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // a first frame starts the views' animations; the screenshot shows them finished
        Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        screen.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        bitmap.eraseColor(0);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                    (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
