/*
 * Applies a choice picked from a selection menu. On click it finds the object the choice belongs
 * to and writes the key/value pair into that object or into the default shared preferences. It
 * then sends the onDataChanged local broadcast and closes the menu by navigating back. The target
 * comes from the clicked view's BelongItemTag, or from the CommonMenuItem given at construction,
 * which wins when both are present. The entity string picks the branch: switch, scene, room,
 * network and scheduler rows are loaded and saved through ApplicationDataService. The "boolean",
 * "int" and "string" entities store value under key as a preference and rebuild the sidebar.
 */
package ch.feller.common.listeners;

import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.tags.BelongItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

public class BelongItemClickListener implements View.OnClickListener {

    /**
     * Taken from the fragment at construction; used to close the keyboard, reach the shared
     * preferences, rebuild the sidebar and navigate back.
     */
    private MainActivity   activity;
    private CommonFragment fragment;

    /**
     * Names what is being set: "type", "symbol" or "group" for switches, "storeCredentials" or
     * "encryption" for networks, or the preference key for the boolean, int and string entities.
     */
    private String key;
    /**
     * The chosen value as text, parsed per branch with Integer.valueOf or Boolean.valueOf, or
     * passed on unchanged.
     */
    private String value;

    /**
     * Optional; when set, its entity, id and symbol replace whatever the view's tag supplied.
     */
    private CommonMenuItem item;

    public BelongItemClickListener(CommonFragment fragment, String key, String value) {
        this.fragment = fragment;
        this.activity = fragment.getMainActivity();
        this.key = key;
        this.value = value;
    }

    /**
     * Variant for menus whose rows are CommonMenuItem objects; the item then decides the target
     * regardless of the clicked view's tag.
     */
    public BelongItemClickListener(CommonFragment fragment, CommonMenuItem item, String key, String value) {
        this.fragment = fragment;
        this.activity = fragment.getMainActivity();
        this.item = item;
        this.key = key;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        ViewUtils.closeKeyboard(activity);
        String entity = null;
        long itemId = 0;
        String symbolValue = null;

        // The view's tag must be a BelongItemTag or null; any other tag type makes this cast throw
        // ClassCastException.
        BelongItemTag tag = (BelongItemTag)view.getTag();

        if (tag != null) {
            entity = tag.getEntity();
            itemId = tag.getItemId();
            symbolValue = tag.getSymbolValue();
        }

        // Checked after the tag, so an item given at construction overrides the tag's entity, id
        // and symbol.
        if (item != null) {
            entity = item.getEntity();
            itemId = item.getItemId();
            symbolValue = item.getSymbol();
        }

        // With no entity from either source nothing is saved and the menu stays open. The branches
        // below use plain if statements, so only the one whose entity string matches runs.
        if (entity != null) {
            /** SWITCH MENU **/
            if(entity.equals(Entity.SWITCH.getValue())) {
                Switch mSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);

                if(mSwitch != null) {
                    // Changing the type is sent to the device as command code 10002 with value as
                    // its parameter, rather than edited on the local row.
                    if (key.equals("type")) {
                        Action action = new Action(mSwitch, 10002);
                        action.setParameter(this.value);
                        CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                    } else if (key.equals("symbol")) {
                        if(symbolValue != null){
                            // When CommonApplication.isZeptrion() is true the symbol is pushed as
                            // command code 10003; otherwise it is only set on the local switch. A
                            // null symbol changes nothing.
                            if(CommonApplication.isZeptrion()) {
                                Action action = new Action(mSwitch, 10003);
                                action.setParameter(symbolValue);
                                CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                            } else {
                                mSwitch.setSymbol(symbolValue);
                            }
                        }
                    } else if (key.equals("group")) {
                        if (value != null) {
                            mSwitch.setGroup(value);
                        }
                    }

                    // Runs for every key, so the switch is saved even when the key matched none of
                    // the three cases.
                    ApplicationDataService.getInstance().updateSwitch(mSwitch);

                    if(fragment != null)
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", entity, itemId, fragment.getMainActivity());

                    // Reached only when the switch was found; for a missing switch the menu stays
                    // open.
                    activity.onBackPressed();
                }
            }

            /** SCENE MENU **/
            if(entity.equals(Entity.SCENE.getValue())) {
                Scene mScene = ApplicationDataService.getInstance().getSceneById(itemId);

                if(mScene != null) {
                    // Unlike the room branch, the symbol is assigned even when it is null.
                    mScene.setSymbol(symbolValue);

                    ApplicationDataService.getInstance().updateScene(mScene);

                    if(fragment != null)
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", entity, itemId, fragment.getMainActivity());
                }

                // Navigates back even when the scene id was not found.
                activity.onBackPressed();
            }

            /** ROOM MENU **/
            if(entity.equals(Entity.ROOM.getValue())) {
                Room mRoom = ApplicationDataService.getInstance().getRoomById(itemId);

                if(mRoom != null) {
                    if(symbolValue != null)
                        mRoom.setSymbol(symbolValue);

                    // The broadcast is sent only when the update reports at least one changed row.
                    if (ApplicationDataService.getInstance().updateRoom(mRoom) > 0) {
                        if(fragment != null)
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", entity, itemId, fragment.getMainActivity());
                    }

                    // Posted to the current thread's looper to run 100 ms later, after this click
                    // handler has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.onBackPressed();
                        }
                    }, 100);
                }
            }

            /** NETWORK MENU **/
            if(entity.equals(Entity.NETWORK.getValue())) {

                Network network = ApplicationDataService.getInstance().getNetworkById(itemId);

                if(network != null) {

                    // Integer.valueOf on a null or non-numeric value throws NumberFormatException.
                    // That is caught and logged, the update is skipped, and the delayed back
                    // navigation below still runs.
                    try {
                        if(key.equals("storeCredentials")) {
                            network.setStoreCredentials(Integer.valueOf(value));
                            // Turning credential storage off (0) also clears the saved password
                            // stored for this network's title.
                            if(network.getStoreCredentials() == 0){
                                SettingsManager.setPassword(null, "SsidPassword", network.getTitle());
                            }
                        }

                        if(key.equals("encryption"))
                            network.setEncryption(Integer.valueOf(value));

                        // Keys other than the two above still save the network as loaded.
                        if (ApplicationDataService.getInstance().updateNetwork(network) > 0) {
                            if (fragment != null)
                                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", entity, itemId, fragment.getMainActivity());
                        }
                    } catch (Exception e) {
                        Log.e(CommonApplication.LOG_TAG, "Exception in setting " + key + " for " + network + ": " + e.toString());
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.onBackPressed();
                        }
                    }, 100);

                }
            }

            /** SCHEDULER MENU **/
            if (entity.equals(Entity.SCHEDULER.getValue())) {
                Scheduler mScheduler = ApplicationDataService.getInstance().getSchedulerById(itemId);
                if (mScheduler != null)
                    ApplicationDataService.getInstance().updateScheduler(mScheduler);

                // Navigates back whether or not the scheduler id was found.
                activity.onBackPressed();
            }

            /** BOOLEAN MENU **/
            if (entity.equals("boolean")) {
                // Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or
                // null all store false.
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean(key, Boolean.valueOf(value)).apply();
                // The sidebar is rebuilt so that entries depending on this preference reflect the
                // new value.
                activity.populateSidebarMenu();

                activity.onBackPressed();
            }

            /** INT MENU **/
            if (entity.equals("int")) {
                // Precondition: value must be a decimal integer string. Here Integer.valueOf is
                // not wrapped in a try, so "12" stores 12 while "abc" throws out of onClick.
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putInt(key, Integer.valueOf(value)).apply();
                activity.populateSidebarMenu();

                activity.onBackPressed();
            }

            /** STRING MENU **/
            if (entity.equals("string")) {
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString(key, value).apply();
                activity.populateSidebarMenu();

                activity.onBackPressed();
            }
        }
    }

    /**
     * Changing key or value after construction affects the next click, since onClick reads both
     * fields at click time.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
