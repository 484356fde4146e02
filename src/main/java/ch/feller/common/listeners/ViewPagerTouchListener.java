/*
 * Turns touches on a pager item into device commands and tells short presses from long ones with a
 * 500 ms timer. ACTION_DOWN arms a Handler runnable that calls onTouch again with a null event,
 * and that call marks the press as long if the finger is still down. ACTION_UP and ACTION_CANCEL
 * remove the runnable. A short press goes to the pager's target fragment when it implements
 * OnPagerItemClickedListener. Otherwise a sceneId item pushes the scene's actions, and any other
 * item pushes its command to each matching switch in the pager settings. Long presses send LED
 * codes, and releasing one sends command 0 for commands 1 and 2.
 */
package ch.feller.common.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.ViewPagerFragment;
import ch.feller.common.fragments.dialog.OnPagerItemClickedListener;
import ch.feller.common.utils.data.ContextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class ViewPagerTouchListener implements View.OnTouchListener {

    /**
     * Created anew on each ACTION_DOWN on the current thread's looper; its only posted task is
     * longPressRunnable.
     */
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    /**
     * Set by the timer callback while the view is held; ACTION_UP reads and clears it to report a
     * long-press release instead of a short press.
     */
    private boolean isLongPressed;
    private boolean isPressed;
    private ViewPagerFragment pagerFragment;
    private MainActivity activity;

    /**
     * The pager entry this listener acts for, which may hold sceneId, group, command, targetValue
     * and targetValue2.
     */
    private JsonObject item;
    /**
     * Pager-wide settings whose "switches" array lists the switch ids that the item's command
     * targets.
     */
    private JsonObject pagerSettings;

    public ViewPagerTouchListener(MainActivity activity, ViewPagerFragment pagerFragment, JsonObject item, JsonObject pagerSettings) {

        this.activity = activity;
        this.pagerFragment = pagerFragment;

        this.item = item;
        this.pagerSettings = pagerSettings;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {

        boolean shortPress = false;
        boolean longPressReleased = false;

        // Timer path: isLongPressed becomes true only if no UP or CANCEL came within 500 ms.
        // shortPress and longPressReleased stay false, so only the long-press branches below run.
        if( motionEvent == null) { //event called from handler

            shortPress = false;
            isLongPressed = isPressed;

        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            longPressHandler = new android.os.Handler();
            longPressRunnable = new Runnable() {
                public void run() {
                    onTouch(view, null);
                }
            };
            // For example, a 600 ms hold fires the timer at 500 ms (long-press LED code), and the
            // UP at 600 ms sets longPressReleased. A 300 ms tap removes the runnable and counts as
            // a short press.
            longPressHandler.postDelayed(longPressRunnable, 500);

            isPressed = true;
            view.setPressed(true);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            if (longPressHandler != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
            }

            if (isLongPressed) {
                isLongPressed = false;
                longPressReleased = true;
            } else {
                shortPress = true;
            }

            isPressed = false;
            view.setPressed(false);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

            if (longPressHandler != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
            }

            isLongPressed = false;
            isPressed = false;
            view.setPressed(false);

        } else {

            // Moves and other actions are not consumed.
            return false;
        }

        /* A short press is forwarded to the target fragment if it listens for pager item clicks. */
        if (shortPress && pagerFragment.getTargetFragment() != null && (pagerFragment.getTargetFragment() instanceof OnPagerItemClickedListener)) {
            ((OnPagerItemClickedListener) pagerFragment.getTargetFragment()).onPagerItemClicked(0, item);
        } else if (item.has("sceneId")) {

            // Scene items react only to short presses; a long press on one does nothing here.
            if (shortPress) {

                int sceneId = item.getAsJsonPrimitive("sceneId").getAsInt();

                List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(sceneId);

                for (Action action : actions) {

                    // Actions without an action object are skipped, because room and gateway stay
                    // null.
                    Room room = (action.getActionObject() == null ? null : action.getActionObject().getRoom());
                    Gateway gateway = (action.getActionObject() == null ? null : action.getActionObject().getGateway());

                    /* Only execute action for accessible rooms and active gateways. */
                    if (room != null && room.getAccessible() > 0 && gateway != null && gateway.getActive() == 1) {

                        CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                    }
                }
            }

        } else {

            JsonArray switchObjectList = pagerSettings.getAsJsonArray("switches");

            // Without a "switches" array, no switch commands are sent.
            if (switchObjectList != null) {

                for (JsonElement element : switchObjectList) {

                    if (!element.getAsJsonObject().has("switchId")) {
                        continue;
                    }
                    int switchId = element.getAsJsonObject().get("switchId").getAsInt();

                    Switch switchItem = ApplicationDataService.getInstance().getSwitchById(switchId);

                    if (switchItem == null) {
                        continue;
                    }

                    // When the item has no "group" key, every listed switch matches; with one,
                    // only switches whose group equals it match.
                    boolean isGroup = true;

                    if (item.has("group")) {
                        String groupName = item.get("group").getAsString();
                        isGroup = switchItem.getGroup() != null && switchItem.getGroup().equals(groupName);
                    }

                    // Items without a "command" key skip every switch, so nothing is sent for
                    // them.
                    if (!isGroup || !item.has("command")) {
                        continue;
                    }

                    Room room = switchItem.getRoom();
                    Gateway gateway = switchItem.getGateway();

                    /* Only execute action for accessible rooms and active gateways. */
                    if (room != null && room.getAccessible() > 0 && gateway != null && gateway.getActive() == 1) {

                        // Read again for each switch, so the type-4 remap below changes the
                        // command only for that switch.
                        int command = item.getAsJsonPrimitive("command").getAsInt();

                        if (shortPress) {

                            // Switches of type 4 get command 3000 instead of 1000
                            if (switchItem.getType() == 4 && command == 1000)
                                command = 3000;

                            Action action = new Action(switchItem, command);

                            if (item.has("targetValue")) {
                                action.setTargetValue(item.getAsJsonPrimitive("targetValue").getAsFloat());
                            }
                            if (item.has("targetValue2")) {
                                action.setTargetValue2(item.getAsJsonPrimitive("targetValue2").getAsFloat());
                            }

                            CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                        }

                        // True only on the timer path; on ACTION_UP the flag was cleared before
                        // this point.
                        if (isLongPressed) {

                            int ledCode = -1;

                            if (command >= 16 && command <= 31) {
                                // Commands 16 to 31 map to LED codes 32 to 47, so command 20 gives
                                // 36. They also make the view blink after 10 ms, once for each
                                // matching switch.
                                ledCode = (command - 16) + 32;

                                final int delay = 10;
                                view.postDelayed(new Runnable() {
                                      public void run() {
                                            blink(view, 6, 100);
                                      }
                                }, delay);

                            } else if (command == 1) {
                                ledCode = 5;
                            } else if (command == 2) {
                                ledCode = 6;
                            }

                            if (ledCode >= 0) {

                                Action action = new Action(switchItem, ledCode);
                                CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                            }
                        }

                        // Reached on the UP that ends a long press; commands 1 and 2 are followed
                        // by command 0.
                        if (longPressReleased) {

                            if (command == 1 || command == 2) {

                                Action action = new Action(switchItem, 0);
                                CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                            }
                        }
                    }
                }
            }
        }

        // Sent on any short press with a command, including one forwarded to the target fragment
        // and one on a scene item.
        if (shortPress && item.has("command")) {
            int commandType = item.getAsJsonPrimitive("command").getAsInt();
            ContextUtils.sendLocalBroadcastForPager(commandType, activity);
        }

        return true;
    }

    /* Vibrates and toggles the pressed state of the view nbrOfBlinks times, delay ms apart. */
    public void blink(View btn, int nbrOfBlinks, int delay) {

        vibrate(500);

        final View button = btn;

        Runnable pressRunnable = new Runnable() {
            public void run() {
                button.setPressed(true);
            }
        };

        Runnable releaseRunnable = new Runnable() {
            public void run() {
                button.setPressed(false);
            }
        };

        for (int i = 1; i <= nbrOfBlinks; i++) {
            if (i % 2 > 0) {
                btn.postDelayed(pressRunnable, i * delay);
            } else {
                btn.postDelayed(releaseRunnable, i * delay);
            }
        }
    }

    private void vibrate(int milliSeconds) {

        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliSeconds);
    }
}
