package com.prinovan.manathiluruthivendum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services in a test as Android runs them: the intents the app starts reach a
 * service of their class (created on the first), AudioCacheService is what bindService gives, and
 * a service that stopped itself is destroyed once its queue is empty.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id handed to each service, compared with stopSelf's id as a device does.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;
    final AudioCacheService audioCache;

    // The local broadcasts that listen() asked for, in the order they came
    final List<Intent> broadcasts = new ArrayList<>();

    Host() {
        // A new process: none of the statics of an earlier test's app
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        AudioService.playlist = null;
        forgetPlaylists();
        // Created before the bind is set up, so bindService hands out this instance's binder.
        audioCache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                audioCache.onBind(null));
    }

    // The managers' playlists, as a new process has them: none
    static void forgetPlaylists() {
        Audioplayer_1618812375_207d6502c2_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1618813541_db1b9426af_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1618899527_9b8482e1a9_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1618899911_26cde9446a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1618927698_a413ddc5d8_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1618929418_9fc326acc7_PlaylistManager.setLoadedPlaylist(null);
    }

    private static void clearStatic(Class<?> type, String name) {
        setField(type, null, name, null);
    }

    // Sets a field that type declares, of owner (null for a static one)
    private static void setField(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // The last broadcast of this action, or null
    Intent last(String action) {
        Intent result = null;
        for (Intent intent : broadcasts) {
            // Keeps going to the end, so the latest match wins, not the first.
            if (intent.getAction().equals(action)) {
                result = intent;
            }
        }
        return result;
    }

    // The tracks a player screen lists, as "title: description and cache mark"
    static List<String> shownTracks(Activity player) {
        ListView list = player.findViewById(R.id.tracks);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no convert view. Rows must have text1 and text2.
            View view = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) view.findViewById(android.R.id.text1)).getText() + ": "
                    + ((TextView) view.findViewById(android.R.id.text2)).getText());
        }
        return shown;
    }

    // Picks an item of the track menu of a player screen
    static void trackMenu(Activity player, int itemId, int position) {
        player.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The view is null; the position serves as both position and id.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    // Picks Track info of a track and waits for its end: the text of the info dialog, or null after a toast
    String trackInfo(Activity player, int position) {
        trackMenu(player, R.string.track_info, position);
        until(() -> trackInfoDialog() != null || ShadowToast.getLatestToast() != null);
        // null when a toast came instead of the dialog.
        return trackInfoDialog() != null ? shadowOf(trackInfoDialog()).getMessage().toString() : null;
    }

    // The info dialog that is up, or null
    static AlertDialog trackInfoDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matched on the title text "Track info", so other alert dialogs are ignored.
        return dialog != null && dialog.isShowing() && "Track info".equals(shadowOf(dialog).getTitle().toString())
                ? dialog : null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class name, until destroy() removes it.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    // Destroys a service, as the system may at any time
    void destroy(Class<? extends Service> type) {
        // The service must have been created first, or remove returns null and this throws.
        services.remove(type.getName()).destroy();
    }

    // Hands each started intent to its service, and lets the main looper run
    void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // Robolectric lists bindService's intent too: a bind starts nothing
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                // One counter for all services, so each start gets a new, larger id.
                lastStartIds.put(service, ++startId);
                // The shadow keeps selfStopped from an earlier start. Reset it, so the check below
                // sees only this start.
                setField(ShadowService.class, shadowOf(service), "selfStopped", false);
                service.onStartCommand(intent, 0, startId);
                if (shadowOf(service).isStoppedBySelf()) {
                    // stopSelf() in onStartCommand: the service stops at once
                    destroy(type);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what the services posted to the main looper before the stop check.
        shadowOf(Looper.getMainLooper()).idle();
        // stopSelf(startId) of the last start stops a service, as on a device
        services.values().removeIf(controller -> {
            Service service = controller.get();
            // A stopSelf with an older start id leaves the service running.
            boolean stopped = shadowOf(service).isStoppedBySelf()
                    && lastStartIds.getOrDefault(service, -1) == shadowOf(service).getStopSelfId();
            if (stopped) {
                controller.destroy();
            }
            return stopped;
        });
    }

    // Runs the app until the condition holds, for 10 s at most
    void until(BooleanSupplier condition) {
        // Each pass runs the app before checking, so even a condition that already holds gets one
        // run first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The pause gives background work, such as the test server's transfers, time to
                // move on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
