/*
 * Builds and sends broadcast Intents, and reports memory figures. Most helpers set an action, add
 * a few extras (entity name, item id, sync info id, gateway lists, messages) and deliver the
 * Intent either through the in-process LocalBroadcastManager or as a system-wide broadcast via
 * Context.sendBroadcast. Every synchronization message shares the action
 * "ch.feller.common.onSynchronizationInfo", and receivers tell messages apart by the "infoId"
 * extra. The last two methods give memory in megabytes: one reads /proc/meminfo and the other asks
 * ActivityManager.
 */
package ch.feller.common.utils.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.utils.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ContextUtils {

    /**
     * Sets only the action; the callers below add their extras and choose local or global
     * delivery.
     */
    public static Intent createBroadcastIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        return intent;
    }

    /**
     * Global delivery through the Context, so receivers registered outside this process can get
     * it, unlike the LocalBroadcastManager methods below.
     */
    public static void sendBroadcast(String action, Context context) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * The "entity" and "itemId" extras tell receivers which object the action concerns.
     */
    public static void sendBroadcastForObject(String action, String entity, long itemId, Context context) {
        Intent intent = createBroadcastIntent(action);
        intent.putExtra("entity", entity);
        intent.putExtra("itemId", itemId);
        context.sendBroadcast(intent);
    }

    public static void sendLocalBroadcast(String action, Context context) {
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Local receivers get the intent first; only the onDataChanged action on a panel is repeated
     * globally, and every other action stays local.
     */
    public static void sendLocalBroadcastForObject(String action, String entity, long itemId, Context context) {
        Intent intent = createBroadcastIntent(action);
        intent.putExtra("entity", entity);
        intent.putExtra("itemId", itemId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (NetworkUtils.isPanel() && action.equals("ch.feller.common.onDataChanged")) {
            // On a panel, data changes are also sent as a global broadcast
            ContextUtils.sendBroadcastForObject(action, entity, itemId, context);
        }
    }

    /**
     * Carries one String extra under a key the caller chooses.
     */
    public static void sendLocalBroadcastWithString(String action, String key, String value, Context context) {
        Intent intent = createBroadcastIntent(action);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The pager command travels as the int extra "command".
     */
    public static void sendLocalBroadcastForPager(int command, Context context) {
        Intent intent = createBroadcastIntent("ch.feller.common.onPagerClicked");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The four sync-info overloads share this action and the "infoId" extra; receivers distinguish
     * them by which other extra keys are present.
     */
    public static void sendLocalBroadcastForSyncInfo(int infoId, Context context) {
        Intent intent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        intent.putExtra("infoId", infoId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocalBroadcastForSyncInfo(int infoId, String bundleInfoTitle, Context context) {
        Intent intent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        intent.putExtra("infoId", infoId);
        intent.putExtra("bundleInfoTitle", bundleInfoTitle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocalBroadcastForSyncInfo(int infoId, String entity, long itemId, Context context) {
        Intent intent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        intent.putExtra("infoId", infoId);
        intent.putExtra("entity", entity);
        intent.putExtra("itemId", itemId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null gateway list is left out entirely, so receivers see that extra as absent rather than
     * null.
     */
    public static void sendLocalBroadcastForSyncInfo(int infoId, ArrayList<Integer> infoGatewaysSuccess, ArrayList<Integer> infoGatewaysFail, Context context) {
        Intent intent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        intent.putExtra("infoId", infoId);
        if (infoGatewaysSuccess != null) {
            intent.putExtra("infoSuccessGateways", infoGatewaysSuccess);
        }
        if (infoGatewaysFail != null) {
            intent.putExtra("infoFailGateways", infoGatewaysFail);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Delivered through LocalBroadcastManager like the sync-info overloads, reusing their action
     * with infoId set to BUNDLE_ERROR_COMMUNICATION plus a title and a message.
     */
    public static void sendBroadcastForError(String bundleInfoTitle, String infoMessage, Context context) {
        Intent intent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        intent.putExtra("infoId", CommonApplication.BUNDLE_ERROR_COMMUNICATION);
        intent.putExtra("bundleInfoTitle", bundleInfoTitle);
        intent.putExtra("infoMessage", infoMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads only the first line of /proc/meminfo, e.g. "MemTotal:  2048000 kB". Splitting on
     * whitespace gives ["MemTotal:", "2048000", "kB"], and 2048000 kB / 1024 gives 2000 MB.
     */
    public static long getTotalMemory() {
        String str1 = "/proc/meminfo";
        String str2 = "";
        String[] arrayOfString;
        long initial_memory = -1;
        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            str2 = localBufferedReader.readLine();

            arrayOfString = str2.split("\\s+");
            for (String num : arrayOfString) {
                // Logs each token, using the whole line as the tag.
                Log.i(str2, num + "\t");
            }

            initial_memory = Integer.valueOf(arrayOfString[1]).intValue();
            localBufferedReader.close();
            return initial_memory / 1024;
        } catch (IOException e) {
            // Any I/O failure, including an unreadable /proc/meminfo, yields -1.
            return -1;
        }
    }

    public static long getAvailableMemmory(Context activity) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes; dividing by 1048576 (1024 * 1024) truncates to whole megabytes,
        // e.g. 1610612736 bytes gives 1536.
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }
}
