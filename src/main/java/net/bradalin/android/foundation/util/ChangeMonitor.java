/*
 * Sends and receives in-process broadcasts through LocalBroadcastManager that announce a change
 * under a mount and path, a removed mount, or a cancel. The broadcast methods pack the mount id,
 * path and optional extra into intent extras. The subscribe methods register a receiver that
 * unpacks them and calls the given callback, then return that receiver. The caller must later pass
 * it to unsubscribe to stop delivery. Receivers drop intents that lack a mount id or, for changes,
 * a path.
 */
package net.bradalin.android.foundation.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ChangeMonitor {
    static private final String TAG = ChangeMonitor.class.getName();

    /**
     * Action and argument keys are prefixed with the class name so they do not collide with other
     * actions or extras sent through the same LocalBroadcastManager.
     */
    static public final String ACTION_CHANGE_BROADCAST = ChangeMonitor.class.getName() + ".ACTION_CHANGE_BROADCAST";
    static public final String ACTION_CANCEL_BROADCAST = ChangeMonitor.class.getName() + ".ACTION_CANCEL_BROADCAST";
    static public final String ACTION_MOUNT_REMOVED_BROADCAST = ChangeMonitor.class.getName() + ".ACTION_MOUNT_REMOVED_BROADCAST";
    static public final String ARG_MOUNT = ChangeMonitor.class.getName() + ".ARG_MOUNT";
    static public final String ARG_PATH = ChangeMonitor.class.getName() + ".ARG_PATH";
    static public final String ARG_EXTRA = ChangeMonitor.class.getName() + ".ARG_EXTRA";

    public static void broadcastChange(Context context, String mountId, String path, String extra) {
        Intent i = new Intent(ACTION_CHANGE_BROADCAST);

        i.putExtra(ARG_MOUNT, mountId);
        i.putExtra(ARG_PATH, path);

        // The extra is added only when one is given; none of the receivers in this class read it.
        if (extra != null) {
            i.putExtra(ARG_EXTRA, extra);
        }

        // LocalBroadcastManager delivers asynchronously, and only to receivers registered with it
        // inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static void broadcastChange(Context context, String mountId, String path) {
        broadcastChange(context, mountId, path, null);
    }

    public static void broadcastMountRemoved(Context context, String mountId) {
        Intent i = new Intent(ACTION_MOUNT_REMOVED_BROADCAST);

        i.putExtra(ARG_MOUNT, mountId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static void broadcastCancel(Context context, String mountId, String path, String extra) {
        Intent i = new Intent(ACTION_CANCEL_BROADCAST);

        i.putExtra(ARG_MOUNT, mountId);
        i.putExtra(ARG_PATH, path);

        if (extra != null) {
            i.putExtra(ARG_EXTRA, extra);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public interface ChangeCallback {
        void onChange(String mountId, String path);
    }

    public interface MountRemovedCallback {
        void onMountRemoved(String mountId);
    }

    private ChangeMonitor() {
    }

    /**
     * Receives every change broadcast, whatever the mount or path. LocalBroadcastManager
     * dispatches on the main thread, so the callback runs there.
     */
    public static BroadcastReceiver subscribeChanges(Context context, ChangeCallback cb) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String mountId = intent.getStringExtra(ARG_MOUNT);
                String path = intent.getStringExtra(ARG_PATH);

                // The action is checked again on top of the filter, and broadcasts missing a mount
                // or path are ignored, so onChange always gets non-null arguments.
                if (action != null && action.equals(ACTION_CHANGE_BROADCAST) && mountId != null && path != null) {
                    cb.onChange(mountId, path);
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_CHANGE_BROADCAST));

        return receiver;
    }

    public static BroadcastReceiver subscribeMountRemoved(Context context, MountRemovedCallback cb) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String mountId = intent.getStringExtra(ARG_MOUNT);

                if (action != null && action.equals(ACTION_MOUNT_REMOVED_BROADCAST) && mountId != null) {
                    cb.onMountRemoved(mountId);
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_MOUNT_REMOVED_BROADCAST));

        return receiver;
    }

    /**
     * Delivers only changes on the given mount at or below path. mountId and path must be
     * non-null, or onReceive throws when a change arrives.
     */
    public static BroadcastReceiver subscribeChanges(Context context, final String mountId, final String path, final ChangeCallback cb) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String broadMountId = intent.getStringExtra(ARG_MOUNT);
                String broadPath = intent.getStringExtra(ARG_PATH);

                if (action != null && action.equals(ACTION_CHANGE_BROADCAST) && broadMountId != null && broadPath != null) {
                    // Plain string prefix match: with path "/photos", a change at
                    // "/photos/trip/a.jpg" is delivered and one at "/docs/a.txt" is not.
                    if (mountId.equals(broadMountId) && broadPath.startsWith(path)) {
                        cb.onChange(broadMountId, broadPath);
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_CHANGE_BROADCAST));

        return receiver;
    }

    /**
     * Needs the very receiver object a subscribe method returned. Until it is unregistered,
     * callbacks keep arriving and the callback stays reachable from the manager.
     */
    public static void unsubscribe(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
