/*
 * Handles a click on a fragment's add control. When the view identifier names an
 * addPushIdentifier, it only navigates there with the current entity and item id. Otherwise it
 * creates a record of the entity type named in the view identifier through ApplicationDataService,
 * using fixed defaults, and adjusts the order values of related records. A scheduler event instead
 * opens a time picker whose result goes to the fragment. When an insert yields a positive id, it
 * opens the insertPushIdentifier screen for the new item or, if there is none, refreshes the
 * fragment.
 */
package ch.feller.common.listeners;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.TimePickerDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;

import java.util.Collections;
import java.util.List;

public class AddItemClickListener implements View.OnClickListener {
    private CommonFragment fragment;
    private ClickableItemTag clickableItemTag;

    public AddItemClickListener(CommonFragment fragment, ClickableItemTag clickableItemTag) {
        this.fragment = fragment;
        this.clickableItemTag = clickableItemTag;
    }

    @Override
    public void onClick(View crtView) {
        // Clicks while the fragment is not resumed are dropped, so nothing is inserted and no
        // navigation starts then.
        if(!fragment.isResumed()){
            return;
        }

        // addItemTitle holds a string resource name, which is resolved to localized text. When it
        // is absent, the title stays null and is passed on as null.
        String title = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "addItemTitle");
        if(title != null) {
            title = StringUtils.getStringResourceByName(title, fragment.getMainActivity());
        }

        String addPushIdentifier = JsonUtils.getStringPropertyFromRowDictionary(clickableItemTag.getViewIdentifier(), "addPushIdentifier");

        // A push identifier takes precedence: no record is created, and the tag's entity and item
        // id are handed to the next screen.
        if(addPushIdentifier != null) {
            ClickableItemTag newTag = new ClickableItemTag(
                    title,
                    addPushIdentifier,
                    false);
            newTag.setEntity(clickableItemTag.getEntity());
            newTag.setItemId(clickableItemTag.getItemId());
            new ItemClickListener(fragment.getMainActivity(), fragment, false).handleClickableItemTag(newTag);
            return;
        }

        // The view identifier must hold an "entity" string, because each comparison below calls
        // equals on it.
        String entity = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "entity");
        // Stays 0 unless an insert below yields a positive id. At 0 nothing is pushed or
        // refreshed, as in the scheduler event branch.
        long newItemId = 0;

        if(entity.equals(Entity.SCENE.getValue())) {
            ApplicationDataService dataService = ApplicationDataService.getInstance();
            Scene scene = new Scene();
            scene.setHidden(true);
            scene.setSymbol("1418_Szene_1");
            scene.setOrder(0);
            scene.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
            dataService.insertScene(scene);
            // The id is read back from the object after insertScene; only a positive id leads to
            // renumbering and navigation.
            newItemId = scene.getId();

            // The new scene was given order 0. Each available scene of the site is sorted and then
            // has its order raised by one.
            if(newItemId > 0) {
                List<Scene> scenes = dataService.getAvailableScenesForSite(ApplicationDataService.getInstance().getActiveSiteId());
                Collections.sort(scenes);
                for(Scene s : scenes) {
                    s.setOrder(s.getOrder()+1);
                    dataService.updateScene(s);
                }
            }
        }

        if(entity.equals(Entity.GATEWAY.getValue())) {
            ApplicationDataService dataService = ApplicationDataService.getInstance();
            Gateway gateway = new Gateway();
            gateway.setHidden(true);
            gateway.setOrder(0);

            // The site id is set only for an active non-demo site. Only in that case do existing
            // gateways also get their order raised by one.
            if(ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                gateway.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
            }

            dataService.insertGateway(gateway);
            newItemId = gateway.getId();

            if(newItemId > 0 && ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                List<Gateway> gateways = dataService.getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());
                for(Gateway g : gateways) {
                    g.setOrder(g.getOrder()+1);
                    dataService.updateGateway(g);
                }
            }
        }

        if(entity.equals(Entity.ROOM.getValue())) {
            ApplicationDataService dataService = ApplicationDataService.getInstance(crtView.getContext());
            Room room = new Room();
            room.setSymbol("1474_Tuer");
            room.setOrder(0);
            room.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
            dataService.insertRoom(room);
            newItemId = room.getId();

            if(newItemId > 0) {
                // The order is set to the new row's id (for example, id 42 gives order 42) instead
                // of shifting other rooms.
                room.setOrder((int)newItemId);
                dataService.updateRoom(room);
            }
        }

        // Applies only to a network added under a gateway. The tag's item id is taken as that
        // gateway's id and must resolve to an existing gateway.
        if(entity.equals(Entity.NETWORK.getValue()) && clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
            ApplicationDataService dataService = ApplicationDataService.getInstance(crtView.getContext());
            Network network = new Network();
            network.setTitle("");
            network.setPassword("");
            network.setSymbol(Network.symbolForRssi(-1000));
            network.setOrder(0);
            network.setGatewayId(ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId()).getId());
            dataService.insertNetwork(network);
            newItemId = network.getId();

            if(newItemId > 0) {
                // Same ordering rule as rooms: the order equals the new id.
                network.setOrder((int)newItemId);
                dataService.updateNetwork(network);
            }
        }


        if(entity.equals(Entity.SCHEDULER.getValue())) {
            ApplicationDataService dataService = ApplicationDataService.getInstance();
            Scheduler scheduler = new Scheduler();
            scheduler.setHidden(true);
            scheduler.setOrder(0);
            scheduler.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
            scheduler.setDays(127);
            scheduler.setType(1);

            // Pick a key that is not yet used by another scheduler of this site
            String key = StringUtils.randomString(2);
            while (ApplicationDataService.getInstance().getSchedulerBySiteAndKey(scheduler.getSiteId(), key) != null)
                key = StringUtils.randomString(2);


            scheduler.setKey(key);
            dataService.insertScheduler(scheduler);
            newItemId = scheduler.getId();

            // Title and renumbering run only after a successful insert. The title comes from a
            // string resource and is saved with a second update.
            if(newItemId > 0) {
                scheduler.setTitle(crtView.getContext().getString(R.string.str_scheduler));
                dataService.updateScheduler(scheduler);

                List<Scheduler> schedulers = dataService.getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId());
                Collections.sort(schedulers);
                for(Scheduler s : schedulers) {
                    s.setOrder(s.getOrder()+1);
                    dataService.updateScheduler(s);
                }
            }
        }

        if(entity.equals(Entity.SCHEDULER_EVENT.getValue())) {
            // No record is made here. The dialog carries the current screen's identifier and the
            // entity, and reports to this fragment as its target. newItemId stays 0, so the steps
            // below are skipped.
            TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance("",0,0);
            dialog.getArguments().putString("identifier", fragment.getClickableItemTag().getIdentifier());
            dialog.getArguments().putString("entity", entity);
            dialog.setTargetFragment(fragment, 0);
            dialog.show(fragment.getFragmentManager(), "TimePickerDialogFragment");
        }

        if(newItemId > 0) {
            String identifier = JsonUtils.getStringPropertyFromRowDictionary(clickableItemTag.getViewIdentifier(), "insertPushIdentifier");
            if(identifier != null) {
                ClickableItemTag itemTag = new ClickableItemTag(title, identifier, false);
                itemTag.setEntity(entity);
                itemTag.setItemId(newItemId);
                // These two screens open in wizard mode; FragmentHelper.showFragment copies that
                // flag onto tags shown with such a screen as parent.
                if(identifier.equals("showAddScene") || identifier.equals("showFunctionsScheduler")) {
                    itemTag.setWizard(true);
                }
                new ItemClickListener(fragment.getMainActivity(), fragment, false).handleClickableItemTag(itemTag);
            }
            else {
                // Without a follow-up screen, the current fragment's data is reloaded.
                fragment.refreshData();
            }
        }
    }
}
