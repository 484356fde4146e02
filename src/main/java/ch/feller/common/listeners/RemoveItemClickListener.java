/*
 * Deletes or unlinks the object behind a menu item when a dialog button is pressed. The pressed
 * button is not examined, so every button this listener is attached to triggers removal. The
 * item's entity string picks one remove method: sites, rooms, gateways, scenes and actions are
 * deleted through ApplicationDataService, while a switch only loses its favorite flag. For a
 * scheduler, its events' commands are set to 0 and the scheduler is sent to the synchronization
 * manager while a non-cancelable progress dialog is shown. Successful deletes call the optional
 * ItemSavedCallback; empty scenes of the active site are then deleted whatever the entity was.
 */
package ch.feller.common.listeners;

import android.content.DialogInterface;

import java.util.List;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;

public class RemoveItemClickListener implements DialogInterface.OnClickListener {

    MainActivity activity;
    CommonFragment fragment;
    CommonMenuItem item;
    /**
     * May be null; each remove method checks it before calling onDataSaved.
     */
    ItemSavedCallback callback;

    public RemoveItemClickListener(CommonFragment fragment, CommonMenuItem item, ItemSavedCallback callback){
        this.activity = fragment.getMainActivity();
        this.fragment = fragment;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ApplicationDataService.getInstance().getObjectWithEntityById(item.getEntity(), item.getItemId());

        // With a null entity only the empty-scene cleanup below runs.
        if (item.getEntity() != null) {
            if (item.getEntity().equals(Entity.SITE.getValue())) {
                removeSite();
            }

            if (item.getEntity().equals(Entity.ROOM.getValue())) {
                removeRoom();
            }

            if (item.getEntity().equals(Entity.SCENE.getValue())) {
                removeScene();
            }

            if (item.getEntity().equals(Entity.ACTION_OBJECT.getValue())) {
                removeActionObject();
            }

            if (item.getEntity().equals(Entity.SWITCH.getValue())) {
                removeFavorite(item.getItemId());
            }

            if (item.getEntity().equals(Entity.GATEWAY.getValue())) {
                removeGateway();
            }

            if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
                removeScheduler();
            }
        }
        // Runs after every click, also when no entity matched or the removal was refused.
        ApplicationDataService.getInstance().deleteEmptyScenes(ApplicationDataService.getInstance().getActiveSite());
    }

    private void removeSite(){
        Site site = ApplicationDataService.getInstance().getSiteById(item.getItemId());

        if (site != null) {
            // The active site is cleared first, so it does not stay pointing at the site being
            // deleted.
            if (site.getId() == ApplicationDataService.getInstance().getActiveSiteId()) {
                ApplicationDataService.getInstance().setActiveSite(null);
            }

            if (ApplicationDataService.getInstance().deleteSite(site) > 0) {
                if(callback != null)
                    callback.onDataSaved();
            }

            // Sent even when the delete reported no rows, so the view pager reloads either way.
            ContextUtils.sendLocalBroadcast("ch.feller.common.onViewPagerDataChanged", activity);
        }
    }

    private void removeRoom(){
        Room room = ApplicationDataService.getInstance().getRoomById(item.getItemId());

        if (room != null) {
            // Rooms that still hold switches are kept. The dialog title passes the room title
            // through StringUtils.getStringResourceByName before showing it.
            if(ApplicationDataService.getInstance().getSwitchCountPerRoom(item.getItemId()) == 0) {
                if (ApplicationDataService.getInstance().deleteRoom(room) > 0) {
                    if(callback != null)
                        callback.onDataSaved();
                }
            }else{
                SimpleDialogFragment.newInstance(StringUtils.getStringResourceByName(room.getTitle(), fragment.getContext()), fragment.getString(R.string.str_msg_room_not_empty), fragment.getString(R.string.str_ok)).show(fragment.getFragmentManager(), "SimpleDialogFragment");
            }
        }
    }

    private void removeGateway(){
        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(item.getItemId());

        if (gateway != null) {
            if (ApplicationDataService.getInstance().deleteGateway(gateway) > 0) {
                if(callback != null)
                    callback.onDataSaved();
            }

            // Empty rooms of the gateway's site are removed after the delete, even when it
            // reported no rows.
            ApplicationDataService.getInstance().deleteEmptyRooms(gateway.getSite());
        }
    }

    private void removeScene(){
        Scene scene = ApplicationDataService.getInstance().getSceneById(item.getItemId());

        if (scene != null) {
            if (ApplicationDataService.getInstance().deleteScene(scene) > 0) {
                if(callback != null)
                    callback.onDataSaved();

                // Sent only when the delete removed at least one row, together with the callback.
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCENE.getValue(), item.getItemId(), activity);
            }
        }
    }

    private void removeActionObject(){
        Action object = null;

        List<Action> actions = ApplicationDataService.getInstance().getAvailableActions();

        // Linear scan over all available actions; if several share the id, the last one wins, and
        // with no match nothing is deleted.
        for (Action action : actions) {
            if (action.getId() == item.getItemId()) {
                object = action;
            }
        }

        if (object != null) {
            if (ApplicationDataService.getInstance().deleteAction(object) > 0) {
                if(callback != null)
                    callback.onDataSaved();
            }
        }
    }

    private void removeFavorite(long switchId) {
        Switch favoriteSwitch = ApplicationDataService.getInstance().getSwitchById(switchId);

        if (favoriteSwitch != null) {
            // The switch row stays; only its favorite flag is cleared. The broadcast carries id 0
            // rather than the switch id.
            favoriteSwitch.setFavorite(false);
            ApplicationDataService.getInstance().updateSwitch(favoriteSwitch);
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", 0, activity);
        }
    }

    private void removeScheduler(){
        Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(item.getItemId());

        if(scheduler != null) {
            // Every event's command is set to 0 and saved before the update request, so the
            // scheduler sent to the device carries the cleared events. The scheduler row itself is
            // not deleted here.
            for(SchedulerEvent event : scheduler.getEvents()) {
                event.setCommand(0);

                ApplicationDataService.getInstance().updateSchedulerEvent(event);
            }

            CommonApplication.getInstance().getSynchronizationManager().requestUpdateScheduler(scheduler);

            ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(scheduler.getTitle(), fragment.getString(R.string.str_msg_transmit_scheduler), null);
            // Not cancelable, so the user cannot dismiss it with back or by tapping outside while
            // the scheduler is transmitted.
            dialogFragment.setCancelable(false);
            dialogFragment.show(fragment.getFragmentManager(), "ProgressDialogFragment");
        }
    }
}
