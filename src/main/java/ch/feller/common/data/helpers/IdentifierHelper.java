/*
 * Builds the rows of a list screen, as CommonMenuItem objects, from the screen description carried
 * by a ClickableItemTag. loadListItems starts a new list each call and takes one of three paths:
 * plist sections (addItemsForPlist) followed by filters that depend on the screen, the tag row's
 * choice array (addChoiceItems), or app data chosen by the tag's identifier. Only the identifier
 * path then applies the view-level properties to every row and may add footer and info rows. The
 * add methods append to the shared listItems field, so loadListItems must run first, and
 * getListItems then hands out that list.
 */
package ch.feller.common.data.helpers;

import android.content.Context;
import android.preference.PreferenceManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IdentifierHelper {

    /**
     * Used for string resources and for the default shared preferences that decide row visibility
     * and preference-backed values.
     */
    private Context context;
    /**
     * Rows of the most recent load. loadListItems replaces it with a new list, and the add methods
     * append to it, so it is null until the first load.
     */
    private ArrayList<CommonMenuItem> listItems;

    public IdentifierHelper(Context context) {
        this.context = context;
    }

    public void loadListItems(ClickableItemTag tag) {

        /**
         * Load the listObjects from the methods for adding the list.
         */

        System.nanoTime();

        // Singleton data source for sites, gateways, switches, scenes and schedulers. It is read
        // many times below, and several branches call getInstance() again instead of using this
        // local.
        ApplicationDataService applicationData = ApplicationDataService.getInstance();
        // A new list on every call keeps rows from an earlier screen out of this one. A caller
        // still holding the old list from getListItems keeps the old rows.
        listItems = new ArrayList<>();

        /**
         * Load list from json property list.
         * Update if needed depending on input or state of application.
         */
        if (JsonUtils.hasProperty(tag.getViewIdentifier(), "plist")) {
            // Fills listItems from the plist first, so the identifier checks below can edit or
            // remove rows that already exist.
            addItemsForPlist(tag);

            /**
             * Update the list depending on the state of the application.
             */
            if (tag.getIdentifier().equals("showConfiguration")) {
                /**
                 * Items that need a real active site are bound to it. Once the actual site group
                 * shows no real site (none or demo site), the following items are disabled.
                 */
                boolean enableMenuItem = true;
                // An explicit iterator is needed because rows are removed during the walk, and
                // iter.remove() is the way to do that without a ConcurrentModificationException.
                Iterator<CommonMenuItem> iter = listItems.iterator();

                // enableMenuItem can only go from true to false, and that happens after the
                // STR_ACTUAL_SITE header row has been handled, so the result depends on row order.
                // With [A, header, B], both site-bound, and a demo site: A is enabled, the header
                // gets the value from before its own check, and B is disabled. The flag is never
                // reset for later groups.
                while (iter.hasNext()) {
                    CommonMenuItem menuItem = iter.next();
                    // Site-bound rows get the SITE entity and the active site id, so whatever
                    // opens from them acts on the current site.
                    if (ConditionsHelper.hideMenuWithoutRealActiveSiteForIdentifer(menuItem.getPushIdentifier())) {
                        menuItem.setEnabled(enableMenuItem);
                        menuItem.setEntity(Entity.SITE.getValue());
                        menuItem.setItemId(ApplicationDataService.getInstance().getActiveSiteId());
                    } else {
                        /**
                         * there are also menu items, that are always enabled.
                         */
                        menuItem.setEnabled(true);
                    }

                    // Only rows whose group title is exactly STR_ACTUAL_SITE are rewritten. Other
                    // titles, including null, pass through unchanged.
                    String groupTitle = menuItem.getGroupTitle();
                    if (groupTitle != null && groupTitle.equals("STR_ACTUAL_SITE")) {
                        if (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                            // The localized format string receives the active site's title. With
                            // no real site it receives "-" instead, as the else branch shows.
                            groupTitle = String.format(context.getString(R.string.str_actual_site), ApplicationDataService.getInstance().getActiveSite().getTitle());
                        } else {
                            groupTitle = String.format(context.getString(R.string.str_actual_site), "-");
                            enableMenuItem = false;
                        }
                    }
                    // Writes the title back on every row, so unchanged and null titles are written
                    // back as they were.
                    menuItem.setGroupTitle(groupTitle);

                    /**
                     * The new gateway entry is only kept while discovery is disabled.
                     */
                    if (menuItem.getTitle().equals("STR_NEW_GATEWAY"))
                        if (!SettingsManager.getInstance().isDiscoveryDisabled())
                            iter.remove();
                }
            } else if (tag.getIdentifier().equals("showConfigurationGateway")) {
                // Only Zeptrion builds filter this screen, and only when the tag points at a
                // gateway, whose id is the tag's item id.
                if (CommonApplication.isZeptrion() && tag.getEntity().equals(Entity.GATEWAY.getValue())) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(tag.getItemId());

                    // hideScan is true when the front set is null or has length zero, for example
                    // an empty string.
                    boolean hideScan = false;
                    /**
                     * Front set entries are hidden if the gateway has no front set.
                     */
                    if (gateway.getFrontSet() == null || gateway.getFrontSet().length() == 0)
                        hideScan = true;

                    // Read once outside the loop because the same answer applies to every row.
                    boolean isPanel = NetworkUtils.isPanel();

                    // The branches are checked in order and a row is removed by at most one of
                    // them. Panel plus no front set drops whole STR_CONFIGURATION rows first.
                    // Then, without a front set, the frontSet row or the showSmartFront row goes.
                    // Then, on a panel, the network and reset rows go even when a front set
                    // exists.
                    Iterator<CommonMenuItem> iter = listItems.iterator();
                    while (iter.hasNext()) {
                        CommonMenuItem menuItem = iter.next();
                        /**
                         * On a panel the configuration group is removed if there is no front set.
                         */
                        if (hideScan && isPanel && menuItem.getGroupTitle() != null && menuItem.getGroupTitle().equals("STR_CONFIGURATION")) {
                            iter.remove();
                        } else if (hideScan && (menuItem.getKey().equals("frontSet") || menuItem.getPushIdentifier().equals("showSmartFront"))) {
                            iter.remove();
                        } else if (isPanel && (menuItem.getPushIdentifier().equals("showNetworksPerGateway") || menuItem.getPushIdentifier().equals("showZeptrionResetGateway"))) {
                            /**
                             * We hide the networks and the reset option on a panel.
                             */
                            iter.remove();
                        }
                    }
                }
            } else if (tag.getIdentifier().equals("showSettings")) {
                if (NetworkUtils.isPanel()) {
                    // deleteMode is recomputed at every row that has a group title and carried
                    // over by rows without one. For [General, a, STR_GESTURE_CONTROL, b, c, Other,
                    // d], the gesture header, b and c are removed, and deletion stops at "Other".
                    boolean deleteMode = false;
                    /**
                     * We remove these settings on a panel.
                     */
                    Iterator<CommonMenuItem> iter = listItems.iterator();
                    while (iter.hasNext()) {
                        CommonMenuItem menuItem = iter.next();
                        if (menuItem.getGroupTitle() != null) {
                            /**
                             * Detect the gesture control group and delete until the next group.
                             */
                            deleteMode = menuItem.getGroupTitle().equals("STR_GESTURE_CONTROL");
                        }
                        /**
                         * remove lines during delete mode
                         */
                        if (deleteMode)
                            iter.remove();
                    }

                }
            }
            // Plist screens end here. They skip the shared decoration loop and the footer and info
            // rows below, because addItemsForPlist already set identifiers and layouts for each
            // row.
            return;
        } else if (JsonUtils.hasProperty(tag.getViewIdentifier(), "choice") && !tag.getIdentifier().equals("showSettings")) {
            /**
             * We will show the choices when they exist.
             */
            addChoiceItems(tag);
            // Choice screens also return early. showSettings is excluded, so a showSettings view
            // with a choice property but no plist falls through to the identifier branches.
            return;
        }
        /**
         * Load radio group items depending on the identifier.
         */
        /**
         * Sites for configuration menu.
         */
        if (tag.getIdentifier().equals("showSitesForConfiguration")) {
            // The identifier branches below all compare against different literals, so at most one
            // of them adds rows. An unknown identifier leaves the list empty, although footer and
            // info rows can still be added at the end.
            listItems.addAll(applicationData.getSitesForSiteConfigurationMenu());
        }
        /**
         * Sites for add gateway menu.
         */
        if (tag.getIdentifier().equals("showSitesForGateway")) {
            // The tag's item id is passed on as the gateway context for the site list.
            listItems.addAll(applicationData.getSitesForGatewayMenu(tag.getItemId()));
        }
        /**
         * Rooms group for function settings.
         */
        if (tag.getIdentifier().equals("showRooms")) {
            listItems.addAll(applicationData.getRoomsForMenu());
        }
        /**
         * Rooms group for room settings.
         */
        if (tag.getIdentifier().equals("showRoomsForConfiguration")) {
            // The tag's item id is passed to the room configuration menu, unlike showRooms, which
            // needs no id.
            listItems.addAll(applicationData.getRoomsForConfigurationForMenu(tag.getItemId()));
        }
        /**
         * Switches per room.
         */
        if (tag.getIdentifier().equals("showSwitchesPerRoom")) {
            listItems.addAll(applicationData.getSwitchesForRoomMenu(tag.getItemId()));
        }
        /**
         * All switches of the active site.
         */
        if (tag.getIdentifier().equals("showAllSwitches")) {
            // Without an active site this screen stays empty and the data service is not called.
            if (ApplicationDataService.getInstance().getActiveSite() != null)
                listItems.addAll(applicationData.getAllSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), false));
        }
        /**
         * Gateways group for removing gateways.
         */
        if (tag.getIdentifier().equals("showGateways") || tag.getIdentifier().equals("showConfigurationRemoveGateway")) {
            // Demo sites and a missing active site both give an empty gateway list for the removal
            // screens.
            Site site = ApplicationDataService.getInstance().getActiveSite();
            if (site != null && !site.isDemoSite())
                listItems.addAll(applicationData.getGatewaysForSiteConfigurationMenu(site));
        } else if (tag.getIdentifier().equals("showAddedGateways")) {
            Site site = ApplicationDataService.getInstance().getActiveSite();
            // Added gateways are listed only for a real active site, although the call itself
            // takes no site argument.
            if (site != null && !site.isDemoSite())
                listItems.addAll(applicationData.getGatewaysForAddedGatewaysMenu());
        }
        /**
         * Gateways group for firmware update.
         */
        if (tag.getIdentifier().equals("showGatewaysForFirmwareUpdate")) {
            // The site comes from the tag's item id, not from the active site. An unknown id
            // leaves the list empty.
            Site site = applicationData.getSiteById(tag.getItemId());
            if (site != null) {
                listItems.addAll(applicationData.getGatewaysForFirmwareUpdateMenu(site));
            }
        }
        /**
         * Gateways with a front set.
         */
        if (tag.getIdentifier().equals("showGatewaysWithFrontSet")) {
            Site site = applicationData.getSiteById(tag.getItemId());
            // Like the firmware branch, the site is resolved from the tag's item id.
            listItems.addAll(applicationData.getGatewaysForFrontSetMenu(site));
        }
        if (tag.getIdentifier().equals("showNetworksPerGateway")) {
            // The gateway is looked up by the tag's item id, and its networks become the rows.
            Gateway gateway = applicationData.getGatewayById(tag.getItemId());
            listItems.addAll(applicationData.getNetworksForShowNetworksPerGatewayMenu(gateway));
        }

        if (tag.getIdentifier().equals("showFunctions") || tag.getIdentifier().equals("showFunctionsScheduler")) {
            // Both identifiers list the same functions of the active site. They differ only
            // through view-level properties applied later.
            listItems.addAll(applicationData.getFunctionsForSite(ApplicationDataService.getInstance().getActiveSite()));
        }
        /**
         * Lights group.
         */
        if (tag.getIdentifier().equals("showLights")) {
            // Each category screen calls the same method with a fixed category string, and the
            // active site is passed without a null check.
            listItems.addAll(applicationData.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Lights"));
        }
        /**
         * Blinds group.
         */
        if (tag.getIdentifier().equals("showBlinds")) {
            listItems.addAll(applicationData.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Blinds"));
        }
        /**
         * Shutters group.
         */
        if (tag.getIdentifier().equals("showShutters")) {
            listItems.addAll(applicationData.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Shutters"));
        }
        /**
         * Plugs group.
         */
        if (tag.getIdentifier().equals("showPlugs")) {
            listItems.addAll(applicationData.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Plugs"));
        }
        /**
         * Climate group.
         */
        if (tag.getIdentifier().equals("showClimate")) {
            listItems.addAll(applicationData.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Climate"));
        }
        /**
         * Security group.
         */
        if (tag.getIdentifier().equals("showSecurity")) {
            listItems.addAll(applicationData.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Security"));
        }
        /**
         * Others group.
         */
        if (tag.getIdentifier().equals("showOthers")) {
            listItems.addAll(applicationData.getSwitchesForMenu(ApplicationDataService.getInstance().getActiveSite(), "Others"));
        }
        /**
         * Scenes of the active site.
         */
        if (tag.getIdentifier().equals("showScenes") || tag.getIdentifier().equals("showScenesForSmartButton")) {
            if (ApplicationDataService.getInstance().getActiveSite() != null) {
                // Scenes are requested by active site id, and only when an active site exists.
                listItems.addAll(applicationData.getScenesForShowScenesScreen(ApplicationDataService.getInstance().getActiveSiteId()));
            }
        }
        /**
         * Switches group for editing scenes.
         */
        if (tag.getIdentifier().equals("showSceneSwitches")) {
            // The tag's item id is the scene whose switches are listed.
            listItems.addAll(applicationData.getSwitchMenuItemsForScene(tag.getItemId(), ApplicationDataService.getInstance().getActiveSite()));
        }
        /**
         * Switches group for adding switches to scenes.
         */
        if (tag.getIdentifier().equals("showNonSceneSwitches")) {
            // The scene is resolved from the tag's item id, and the data service is given the
            // active site together with that scene.
            listItems.addAll(applicationData.getSwitchesForAddFunctionToScene(ApplicationDataService.getInstance().getActiveSite(), ApplicationDataService.getInstance().getSceneById(tag.getItemId())));
        }
        /**
         * Functions group for removing favorites.
         */
        if (tag.getIdentifier().equals("showFavorites")) {
            listItems.addAll(applicationData.getFavoritesForMenu());
        }
        /**
         * Functions group for adding favorites.
         */
        if (tag.getIdentifier().equals("showNonFavorites")) {
            listItems.addAll(applicationData.getNonFavoritesForMenu());
        }
        if (tag.getIdentifier().equals("showSitesForExport")) {
            listItems.addAll(applicationData.getSitesForExport());
        }

        if (tag.getIdentifier().equals("showAllChannelsPerGateway")) {
            // When the item id does not resolve to a site, the active site is used instead, so
            // this screen also works without a site id.
            Site site = applicationData.getSiteById(tag.getItemId());
            if (site == null) {
                site = applicationData.getActiveSite();
            }
            listItems.addAll(applicationData.getAllSwitchesForMenu(site, true));
        }
        if (tag.getIdentifier().equals("showChannelsPerGateway")) {
            // Here the tag's item id is passed straight through as the gateway argument.
            listItems.addAll(applicationData.getAllSwitchesPerGatewayForMenu(tag.getItemId(), true));
        }
        /**
         * Choices of the tapped row.
         */
        if (tag.getIdentifier().equals("showChoice")) {
            // showChoice reaches this point only when the view has no choice property, because
            // otherwise the earlier branch would already have returned. The choices are read from
            // the tag's row object.
            addChoiceItems(tag);
        }

        if (tag.getIdentifier().equals("showSchedulers")) {
            if (ApplicationDataService.getInstance().getActiveSite() != null) {
                // As with scenes, schedulers are requested by active site id and only when an
                // active site exists.
                listItems.addAll(applicationData.getSchedulersForSiteId(ApplicationDataService.getInstance().getActiveSiteId()));
            }
        }

        if (tag.getIdentifier().equals("showSchedulerSwitches") || tag.getIdentifier().equals("showSchedulerSwitchesWizard")) {
            // Both the normal and the wizard variant list the switches of the scheduler given by
            // the item id.
            listItems.addAll(applicationData.getAllSwitchesForScheduler(tag.getItemId()));
        }

        // Builds a fixed sequence of rows: the consumers header, the functions row, the type
        // header, the type choice row, the weekday header, the day selector and, when events
        // exist, the timer events header with one row per event. An unknown scheduler id adds
        // nothing.
        if (tag.getIdentifier().equals("showSchedulerDetails")) {
            Scheduler scheduler = applicationData.getSchedulerById(tag.getItemId());
            if (scheduler != null) {
                CommonMenuItem groupMenuItem = new CommonMenuItem();
                groupMenuItem.setLayoutId(R.layout.function_group);
                groupMenuItem.setGroupTitle(context.getString(R.string.str_consumers));
                listItems.add(groupMenuItem);

                CommonMenuItem functionsMenuItem = new CommonMenuItem();
                functionsMenuItem.setLayoutId(R.layout.list_item_symbol_multi_line_text);
                // The default symbol for the scheduler's group gives the functions row an icon.
                // Its multi-line title lists the scheduler's action objects.
                String defaultSymbol = ApplicationDataService.getInstance().getFunctionsMenuKnxService().defaultSymbolForFunction(scheduler.getGroup());
                functionsMenuItem.setSymbol(defaultSymbol);
                functionsMenuItem.setTitle(ApplicationDataService.getInstance().stringWithActionObjectsForScheduler(scheduler));
                // In the wizard the functions row gets no push identifier here. Outside it, the
                // row opens the scheduler switch list.
                if (!tag.isWizard()) {
                    functionsMenuItem.setPushIdentifier("showSchedulerSwitches");
                }
                listItems.add(functionsMenuItem);

                CommonMenuItem groupTypeMenuItem = new CommonMenuItem();
                groupTypeMenuItem.setLayoutId(R.layout.function_group);
                groupTypeMenuItem.setGroupTitle(context.getString(R.string.str_type));
                listItems.add(groupTypeMenuItem);

                CommonMenuItem typeMenuItem = new CommonMenuItem();

                Choice choiceTypeAutomation = new Choice();
                choiceTypeAutomation.setTitle(context.getString(R.string.str_automation));
                choiceTypeAutomation.setValue("1");
                Choice choiceTypePresenceSimulation = new Choice();
                choiceTypePresenceSimulation.setTitle(context.getString(R.string.str_presence_simulation));
                choiceTypePresenceSimulation.setValue("2");
                Choice choiceTypeManual = new Choice();
                choiceTypeManual.setTitle(context.getString(R.string.str_manual));
                choiceTypeManual.setValue("3");
                // The choice values "1", "2" and "3" are strings so they can be compared with the
                // row value, which is String.valueOf(type) just below.
                List<Choice> choiceType = Arrays.asList(choiceTypeAutomation, choiceTypePresenceSimulation, choiceTypeManual);
                typeMenuItem.setChoice(choiceType);
                typeMenuItem.setKey("type");
                typeMenuItem.setValue(String.valueOf(scheduler.getType()));

                // Any type other than 1 or 2, for example 0 or 4, is titled manual, while the row
                // value still holds the raw number.
                if (scheduler.getType() == 1) {
                    typeMenuItem.setTitle(context.getString(R.string.str_automation));
                } else if (scheduler.getType() == 2) {
                    typeMenuItem.setTitle(context.getString(R.string.str_presence_simulation));
                } else {
                    typeMenuItem.setTitle(context.getString(R.string.str_manual));
                }
                typeMenuItem.setSymbol(scheduler.getSymbol());
                typeMenuItem.setLayoutId(R.layout.common_menu_item);
                listItems.add(typeMenuItem);

                CommonMenuItem groupTimerEventsMenuItem = new CommonMenuItem();
                groupTimerEventsMenuItem.setLayoutId(R.layout.function_group);
                groupTimerEventsMenuItem.setGroupTitle(context.getString(R.string.str_week_days));
                listItems.add(groupTimerEventsMenuItem);

                {
                    // The day selection row carries no title or value, and its layout supplies the
                    // content.
                    CommonMenuItem daysItem = new CommonMenuItem();
                    daysItem.setLayoutId(R.layout.list_item_day_selection);
                    listItems.add(daysItem);
                }


                List<SchedulerEvent> events = applicationData.getUsedSchedulerEvents(scheduler);

                // Sorts the returned list in place by SchedulerEvent's natural ordering, so the
                // event rows appear in that order.
                Collections.sort(events);
                // The header depends only on the list size, so it still appears when every event
                // is skipped by the command check below.
                if (events.size() > 0) {
                    CommonMenuItem groupTimerEventsMenuItemEvents = new CommonMenuItem();
                    groupTimerEventsMenuItemEvents.setLayoutId(R.layout.function_group);
                    groupTimerEventsMenuItemEvents.setGroupTitle(context.getString(R.string.str_timer_events));
                    listItems.add(groupTimerEventsMenuItemEvents);


                    for (SchedulerEvent event : events) {
                        // Events with a command of zero or less get no row.
                        if (event.getCommand() > 0) {
                            CommonMenuItem timeItem = new CommonMenuItem();
                            timeItem.setLayoutId(R.layout.list_item_scheduler_event);
                            // Hours and minutes are zero-padded to two digits, so 7 and 5 become
                            // "07:05".
                            timeItem.setTitle(String.format("%02d:%02d", event.getSwitchTimeHours(), event.getSwitchTimeMinutes()));
                            timeItem.setSymbol("1651_Zeitschaltuhr");
                            timeItem.setEntity(Entity.SCHEDULER_EVENT.getValue());
                            timeItem.setItemId(event.getId());
                            // The command's position within the group's command list picks the
                            // display value. An index of -1 or one past the end leaves the row
                            // without a value.
                            int index = applicationData.schedulerIndexForCommandInGroup(scheduler.getGroup(), event.getCommand());
                            String[] commands = applicationData.schedulerCommandsForGroup(scheduler.getGroup());
                            if (index >= 0 && index < commands.length) {
                                timeItem.setValue(commands[index]);
                            }
                            listItems.add(timeItem);
                        }
                    }

                }
            }
        }

        /**
         * iterate through the result, to set the correct cell reuse identifier and
         * accessoryClass
         */

        String cellReuseIdentifier = JsonUtils.getStringProperty(tag.getViewIdentifier(), "cellReuseIdentifier");
        // View-level settings are read once before the loop. The row dictionary values inside the
        // loop are looked up again for each item.
        String accessoryClass = JsonUtils.getStringProperty(tag.getViewIdentifier(), "accessoryClass");

        for (CommonMenuItem menuItem : listItems) {
            // Rows built without an entity inherit the tag's entity, id and ids. Rows that already
            // name an entity, such as scheduler event rows, keep their own.
            if (menuItem.getEntity().equals("")) {
                menuItem.setEntity(tag.getEntity());
                menuItem.setItemId(tag.getItemId());
                menuItem.setItemIds(tag.getItemIds());
            }

            // A push identifier in the view's row dictionary overrides whatever the row already
            // had, including the push set on the scheduler functions row.
            String pushIdentifier = JsonUtils.getStringPropertyFromRowDictionary(tag.getViewIdentifier(), "pushIdentifier");
            if (pushIdentifier != null)
                menuItem.setPushIdentifier(pushIdentifier);

            String editPushIdentifier = JsonUtils.getStringPropertyFromRowDictionary(tag.getViewIdentifier(), "editPushIdentifier");
            if (editPushIdentifier != null)
                menuItem.setEditPushIdentifier(editPushIdentifier);

            String selector = JsonUtils.getStringPropertyFromRowDictionary(tag.getViewIdentifier(), "selector");
            if (selector != null) {
                menuItem.setSelector(selector);
            }

            // Applied without a null check, so these two flags always take the view's value and
            // overwrite anything set earlier.
            menuItem.setHasSimpleSelection(JsonUtils.getBooleanProperty(tag.getViewIdentifier(), "hasSimpleSelection"));
            menuItem.setDisableLargeCells(JsonUtils.getBooleanProperty(tag.getViewIdentifier(), "disableLargeCells"));

            if (cellReuseIdentifier != null) {
                menuItem.setCellReuseIdentifier(cellReuseIdentifier);
            }
            if (accessoryClass != null) {
                menuItem.setAccessoryClass(accessoryClass);
            }

            // Rows that already chose a layout, such as the scheduler rows, keep it. Only rows
            // still at 0 are routed through layoutIdForItem.
            if (menuItem.getLayoutId() == 0) {
                menuItem.setLayoutId(layoutIdForItem(menuItem));
            }
        }

        // Added after the decoration loop so the footer keeps its own layout and is not given the
        // view's push or entity. Move and swap are disabled on it.
        String footerTitle = JsonUtils.getStringProperty(tag.getViewIdentifier(), "footer");
        if (footerTitle != null) {
            CommonMenuItem menuItem = new CommonMenuItem();
            menuItem.setTitle(footerTitle);
            menuItem.setLayoutId(R.layout.list_item_footer_centered);
            menuItem.setEditLayoutId(R.layout.list_item_footer_centered);
            menuItem.setMoveDisabled(true);
            menuItem.setSwapDisabled(true);
            listItems.add(menuItem);
        }
        // The info row uses the identifier as a present identifier in both normal and edit mode,
        // and it too is excluded from move and swap.
        String infoPushIdentifier = JsonUtils.getStringProperty(tag.getViewIdentifier(), "infoPushIdentifier");
        if (infoPushIdentifier != null) {
            CommonMenuItem menuItem = new CommonMenuItem();
            menuItem.setPresentIdentifier(infoPushIdentifier);
            menuItem.setEditPresentIdentifier(infoPushIdentifier);
            menuItem.setLayoutId(R.layout.list_item_info);
            menuItem.setEditLayoutId(R.layout.list_item_info);
            menuItem.setMoveDisabled(true);
            menuItem.setSwapDisabled(true);
            listItems.add(menuItem);
        }
    }

    /**
     * Creates a section header row that uses the group layout in both normal and edit mode, with
     * no entity or push.
     */
    public CommonMenuItem getGroupTitle(String title) {
        CommonMenuItem groupItem = new CommonMenuItem();
        groupItem.setGroupTitle(title);
        groupItem.setLayoutId(R.layout.function_group);
        groupItem.setEditLayoutId(R.layout.function_group);
        return groupItem;
    }


    /**
     * The view's plist property names a file that is loaded as an array of sections. Each object
     * section may add a header row, then one row per entry in its "items" array. Sections that are
     * not JSON objects are skipped.
     */
    public void addItemsForPlist(ClickableItemTag tag) {
        JsonArray sections = JsonUtils.loadFromPlist(JsonUtils.getStringProperty(tag.getViewIdentifier(), "plist"));
        for (JsonElement section : sections) {
            if (section instanceof JsonObject) {
                JsonObject sectionObject = (JsonObject) section;
                if (sectionObject.has("title")) {
                    String groupTitle = sectionObject.getAsJsonPrimitive("title").getAsString();
                    CommonMenuItem item = getGroupTitle(groupTitle);
                    listItems.add(item);
                }

                // Every row is cast to JsonObject, so each entry in "items" must be an object.
                JsonArray rows = sectionObject.getAsJsonArray("items");
                for (JsonElement row : rows) {
                    JsonObject rowObject = (JsonObject) row;
                    // The view-level defaults are read again for every row, so a row's own
                    // accessoryClass, cellReuseIdentifier or pushIdentifier does not carry over to
                    // the next row.
                    String cellReuseIdentifier = JsonUtils.getStringProperty(tag.getViewIdentifier(), "cellReuseIdentifier");
                    String accessoryClass = JsonUtils.getStringProperty(tag.getViewIdentifier(), "accessoryClass");
                    String pushIdentifier = JsonUtils.getStringProperty(tag.getViewIdentifier(), "pushIdentifier");

                    /**
                     * Add item if no showKey is given or key is set to YES .
                     */
                    if (rowObject.has("showKey")) {
                        String key = rowObject.getAsJsonPrimitive("showKey").getAsString();
                        boolean showRow = true;
                        try {
                            // A missing key reads as false and hides the row. If the stored value
                            // is an int, the fallback below applies: 0 hides the row and 2 shows
                            // it.
                            showRow = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, false);
                        } catch (ClassCastException cce) {
                            /**
                             * catch int type preferences; other types show the row.
                             */
                            try {
                                // When getBoolean throws, showRow keeps its initial true. If
                                // getInt also throws, the row stays visible.
                                showRow = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(key, 0) != 0;
                            } catch (ClassCastException cce2) {
                            }
                        }
                        if (!showRow)
                            continue;
                    }
                    /**
                     * Add item to for the key.
                     */
                    CommonMenuItem menuItem = new CommonMenuItem();
                    // The plain symbol may later be replaced by symbolKey or by a matching choice.
                    if (rowObject.has("symbol")) {
                        menuItem.setSymbol(rowObject.getAsJsonPrimitive("symbol").getAsString());
                    }

                    if (rowObject.has("titleKey")) {
                        String titleKey = rowObject.getAsJsonPrimitive("titleKey").getAsString();
                        // titleKey is resolved against the tag's entity and id, and the resulting
                        // string is then mapped through titleForSymbol.
                        String title = ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(tag.getEntity(), tag.getItemId(), titleKey);
                        menuItem.setTitle(SettingsManager.getInstance().titleForSymbol(title));
                    }

                    if (rowObject.has("symbolKey")) {
                        String symbolKey = rowObject.getAsJsonPrimitive("symbolKey").getAsString();
                        String symbol = ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(tag.getEntity(), tag.getItemId(), symbolKey);
                        menuItem.setSymbol(symbol);
                    }

                    if (rowObject.has("accessoryClass")) {
                        // Row overrides replace the per-row copies of the view defaults and are
                        // written to the item near the end.
                        accessoryClass = rowObject.getAsJsonPrimitive("accessoryClass").getAsString();
                    }
                    if (rowObject.has("cellReuseIdentifier")) {
                        cellReuseIdentifier = rowObject.getAsJsonPrimitive("cellReuseIdentifier").getAsString();
                    }
                    if (rowObject.has("pushIdentifier")) {
                        pushIdentifier = rowObject.getAsJsonPrimitive("pushIdentifier").getAsString();
                    }
                    if (rowObject.has("presentIdentifier")) {
                        menuItem.setPresentIdentifier(rowObject.getAsJsonPrimitive("presentIdentifier").getAsString());
                    }
                    if (rowObject.has("selector")) {
                        menuItem.setSelector(rowObject.getAsJsonPrimitive("selector").getAsString());
                    }
                    if (rowObject.has("valueChangedSelector")) {
                        menuItem.setValueChangedSelector(rowObject.getAsJsonPrimitive("valueChangedSelector").getAsString());
                    }
                    if (rowObject.has("entity")) {
                        // The row's own entity wins, otherwise the tag's is used. For preference
                        // rows the entity names a value type such as boolean, int or string.
                        menuItem.setEntity(rowObject.getAsJsonPrimitive("entity").getAsString());
                    } else menuItem.setEntity(tag.getEntity());
                    if (rowObject.has("unit")) {
                        menuItem.setUnit(rowObject.getAsJsonPrimitive("unit").getAsString());
                    }
                    if (rowObject.has("groupTitle")) {
                        menuItem.setGroupTitle(rowObject.getAsJsonPrimitive("groupTitle").getAsString());
                    }
                    if (rowObject.has("key")) {
                        // The value is resolved one of three ways: the special room.title key; a
                        // shared preference when the tag has no entity; or the data service when
                        // it has one.
                        String key = rowObject.getAsJsonPrimitive("key").getAsString();
                        String value = null;

                        /**
                         * special functionality for room title.
                         */
                        if (key.equals("room.title")) {
                            String roomTitle = null;
                            // When no switch has the tag's item id, the value stays null.
                            Switch loadedSwitch = ApplicationDataService.getInstance().getSwitchById(tag.getItemId());
                            if (loadedSwitch != null) {
                                Room room = loadedSwitch.getRoom();
                                if (room != null) {
                                    roomTitle = room.getTitle();
                                }
                                if (roomTitle == null || roomTitle.length() == 0) {
                                    // A missing room and a room with an empty title both show the
                                    // localized STR_NO_ROOM text.
                                    roomTitle = StringUtils.getStringResourceByName("STR_NO_ROOM", context);
                                }
                                value = roomTitle;
                            }
                        } else if (tag.getEntity().equals("")) {
                            if (rowObject.has("entity")) {
                                String entity = rowObject.getAsJsonPrimitive("entity").getAsString();
                                if (entity.equals("boolean")) {
                                    boolean defaultValue = false;
                                    if (rowObject.has("defaultValue"))
                                        defaultValue = rowObject.getAsJsonPrimitive("defaultValue").getAsBoolean();
                                    // A missing preference falls back to the row's defaultValue,
                                    // or to false when none is given. The result is stored as the
                                    // string "true" or "false".
                                    value = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, defaultValue));
                                } else if (entity.equals("int")) {
                                    int defaultValue = 0;
                                    if (rowObject.has("defaultValue"))
                                        defaultValue = rowObject.getAsJsonPrimitive("defaultValue").getAsInt();
                                    // The int is stored as its decimal string, so 5 becomes "5"
                                    // and can be compared with choice values.
                                    value = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(key, defaultValue));
                                } else if (entity.equals("string")) {
                                    String defaultValue = null;
                                    if (rowObject.has("defaultValue"))
                                        defaultValue = rowObject.getAsJsonPrimitive("defaultValue").getAsString();
                                    // Other entity names leave value null, and so does a string
                                    // preference with no defaultValue.
                                    value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, defaultValue);
                                }
                            } else {
                                String identifier = tag.getIdentifier();
                                // Rows without a type read a string preference namespaced by
                                // screen. A tag identifier "showSettings" with key "language"
                                // reads "showSettings_language".
                                value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(identifier + "_" + key, null);
                            }
                        } else if (tag.getEntity().length() > 0) {
                            // The entity, id and key go to the data service, which returns the
                            // current value as a string.
                            value = ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(tag.getEntity(), tag.getItemId(), key);
                        }

                        /**
                         * If it's a list of choices we want to find the right title.
                         */
                        if (rowObject.has("choice")) {
                            /**
                             * We look for the title of the current value.
                             * If we find it we take the symbol as well.
                             */
                            String symbol = null;
                            // error stays true unless some choice's value equals the resolved
                            // value. A null value never matches, so it always ends in the unknown
                            // state.
                            JsonArray choices = rowObject.getAsJsonArray("choice");
                            boolean error = true;
                            String title = null;
                            for (JsonElement choice : choices) {
                                String val = choice.getAsJsonObject().getAsJsonPrimitive("value").getAsString();
                                // The loop does not stop at a match. If two choices share a value,
                                // the title and symbol come from the last one.
                                if (value != null && value.equals(val)) {
                                    if (choice.getAsJsonObject().has("title")) {
                                        title = choice.getAsJsonObject().getAsJsonPrimitive("title").getAsString();
                                    }
                                    if (choice.getAsJsonObject().has("symbol")) {
                                        symbol = choice.getAsJsonObject().getAsJsonPrimitive("symbol").getAsString();
                                    }
                                    error = false;
                                }
                            }
                            /**
                             * If we get nil we still have to show the user the title and symbol of
                             * the select choice. So let's show a warning.
                             */
                            if (error) {
                                // Missing or unmatched values show the localized unknown text with
                                // a help symbol instead of a blank row.
                                title = StringUtils.getStringResourceByName("STR_UNKNOWN", context);
                                symbol = "1667_Hilfe";
                            }
                            /**
                             * Cells that show the value separately keep the row's own title and
                             * symbol and get the choice title as value.
                             */
                            if ((cellReuseIdentifier != null && cellReuseIdentifier.equals("SymbolTitleValueCell")) || (accessoryClass != null && accessoryClass.equals("SettingsDualLabel"))) {
                                if (rowObject.has("title")) {
                                    menuItem.setTitle(rowObject.getAsJsonPrimitive("title").getAsString());
                                }
                                if (rowObject.has("symbol")) {
                                    menuItem.setSymbol(rowObject.getAsJsonPrimitive("symbol").getAsString());
                                }
                                // Here value becomes the display title of the choice, not the raw
                                // value. A raw "2" that matches a choice titled "Medium" is stored
                                // as "Medium".
                                value = title;
                            } else {
                                // The row takes the choice's title and symbol. A matched choice
                                // without them sets null.
                                menuItem.setTitle(title);
                                menuItem.setSymbol(symbol);
                            }
                        } else if (rowObject.has("title")) {
                            menuItem.setTitle(rowObject.getAsJsonPrimitive("title").getAsString());
                        }

                        menuItem.setKey(key);
                        // value is null when nothing resolved, and then the row keeps the title it
                        // already had.
                        menuItem.setValue(value);

                        if (value != null)
                            if (menuItem.getTitle().equals("")) {
                                // When no title was set, the resolved value becomes the title, so
                                // a plain key row shows its value.
                                menuItem.setTitle(value);
                            }
                    } else if (rowObject.has("title")) {
                        menuItem.setTitle(rowObject.getAsJsonPrimitive("title").getAsString());
                    }

                    // Every plist row gets the tag's id and ids, even when its own entity differs
                    // from the tag's.
                    menuItem.setItemId(tag.getItemId());
                    menuItem.setItemIds(tag.getItemIds());

                    // These fields are set on every row, so null here clears anything set earlier.
                    menuItem.setAccessoryClass(accessoryClass);
                    menuItem.setCellReuseIdentifier(cellReuseIdentifier);
                    menuItem.setPushIdentifier(pushIdentifier);

                    // Keeps the raw row JSON on the item. addChoiceItems reads its choice array
                    // from a tag's row object.
                    menuItem.setRowObject(rowObject);

                    if (pushIdentifier != null && pushIdentifier.equals("showSymbols")) {
                        // Rows that open the symbol picker check that their symbol is known. An
                        // empty symbol title switches the row to the unknown text and help symbol.
                        String symbolTitle = ApplicationDataService.getInstance().getSymbolsService().getSymbolTitle(menuItem.getSymbol());
                        if (symbolTitle.equals("")) {
                            menuItem.setTitle(StringUtils.getStringResourceByName("STR_UNKNOWN", context));
                            menuItem.setSymbol("1667_Hilfe");
                        }
                    } else if (rowObject.has("choice")) {
                        // Choice rows are forced to push showChoice, replacing any pushIdentifier
                        // from the row or the view.
                        menuItem.setCommonMenuItemType(CommonMenuItem.CommonMenuItemtype.belonging.getType());
                        /**
                         * set push identifier
                         */
                        menuItem.setPushIdentifier("showChoice");
                        /**
                         * These screens get the list of choices attached to the item.
                         */
                        if (tag.getIdentifier().equals("showConfiguration") || tag.getIdentifier().equals("showSettings") || tag.getIdentifier().equals("showSmartFront")) {
                            // Only these three screens get the choices parsed into Choice objects.
                            // Elsewhere the item keeps only the raw JSON.
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<Choice>>() {
                            }.getType();
                            List<Choice> choices = gson.fromJson(rowObject.get("choice"), type);
                            menuItem.setChoice(choices);
                        }
                    }
                    if (menuItem.getLayoutId() == 0) {
                        int layoutId = R.layout.common_menu_item;
                        if (menuItem.getSymbol().equals("")) {
                            layoutId = R.layout.common_list_item;
                        }
                        menuItem.setLayoutId(layoutId);
                    }

                    // layoutIdForItem picks the layout from the accessory class or the cell reuse
                    // identifier, and falls back to common_menu_item.
                    menuItem.setLayoutId(layoutIdForItem(menuItem));

                    listItems.add(menuItem);
                }
            }
        }
    }

    /**
     * Builds one selectable row per entry of the tag row's choice array. Each row inherits the
     * tag's entity, ids and key, so choosing it knows which value to write.
     */
    public void addChoiceItems(ClickableItemTag tag) {
        JsonArray choices = tag.getRowObject().getAsJsonArray("choice");
        for (JsonElement choice : choices) {

            CommonMenuItem commonMenuItem = new CommonMenuItem();
            if (choice.getAsJsonObject().has("title")) {
                commonMenuItem.setTitle(choice.getAsJsonObject().getAsJsonPrimitive("title").getAsString());
            }
            if (choice.getAsJsonObject().has("symbol")) {
                commonMenuItem.setSymbol(choice.getAsJsonObject().getAsJsonPrimitive("symbol").getAsString());
            }
            if (choice.getAsJsonObject().has("value")) {
                commonMenuItem.setValue(choice.getAsJsonObject().getAsJsonPrimitive("value").getAsString());
            }

            commonMenuItem.setEntity(tag.getEntity());
            commonMenuItem.setItemId(tag.getItemId());
            commonMenuItem.setItemIds(tag.getItemIds());
            commonMenuItem.setKey(tag.getKey());
            commonMenuItem.setCommonMenuItemType(CommonMenuItem.CommonMenuItemtype.belonging_item.getType());
            // Selection compares titles, not values. With tag title "Auto" and choices "Auto" and
            // "Manual", only the "Auto" row is selected.
            if (commonMenuItem.getTitle().equals(tag.getTitle())) {
                commonMenuItem.setSelected(true);
            }

            // Rows with a symbol use the menu layout. Rows whose symbol is empty use the plain
            // list layout.
            int layoutId = R.layout.common_menu_item;
            if (commonMenuItem.getSymbol().equals("")) {
                layoutId = R.layout.common_list_item;
            }
            commonMenuItem.setLayoutId(layoutId);
            listItems.add(commonMenuItem);
        }

    }

    /**
     * An accessory class always decides when present, even when it is unrecognized. Accessory
     * "Other" with cell "GatewayCell" gives common_menu_item, because the cell identifier is never
     * checked. An unknown cell identifier also keeps the default.
     */
    public int layoutIdForItem(CommonMenuItem item) {
        int layoutId = R.layout.common_menu_item;

        /** Accessory class has priority. */
        if (item.getAccessoryClass() != null) {
            if (item.getAccessoryClass().equals("SettingsTextField")) {
                layoutId = R.layout.settings_text_field;
            } else if (item.getAccessoryClass().equals("SettingsLabel")) {
                layoutId = R.layout.settings_label;
            } else if (item.getAccessoryClass().equals("SettingsDualLabel")) {
                layoutId = R.layout.settings_dual_label;
            } else if (item.getAccessoryClass().equals("SettingsDualTextField")) {
                layoutId = R.layout.settings_dual_text_field;
            } else if (item.getAccessoryClass().equals("SettingsSwitch")) {
                layoutId = R.layout.settings_switch;
            }

        } else if (item.getCellReuseIdentifier() != null) {
            if (item.getCellReuseIdentifier().equals("MenuCell")) {
                layoutId = R.layout.common_menu_item;
            } else if (item.getCellReuseIdentifier().equals("SettingsCell")) {
                layoutId = R.layout.common_list_item;
            } else if (item.getCellReuseIdentifier().equals("ActionCell")) {
                // ActionCell, SceneCell and SwitchCell all share the function item layout.
                layoutId = R.layout.function_item_common;
            } else if (item.getCellReuseIdentifier().equals("SceneCell")) {
                layoutId = R.layout.function_item_common;
            } else if (item.getCellReuseIdentifier().equals("SwitchCell")) {
                layoutId = R.layout.function_item_common;
            } else if (item.getCellReuseIdentifier().equals("GatewayCell")) {
                layoutId = R.layout.list_item_gateway;
            } else if (item.getCellReuseIdentifier().equals("TftpProgressCell")) {
                layoutId = R.layout.list_item_gateway_otau;
            } else if (item.getCellReuseIdentifier().equals("AddCell")) {
                layoutId = R.layout.add_item_layout;
            } else if (item.getCellReuseIdentifier().equals("SymbolTitleImageCell")) {
                layoutId = R.layout.list_item_symbol_title_image;
            } else if (item.getCellReuseIdentifier().equals("SymbolTitleValueCell")) {
                layoutId = R.layout.list_item_symbol_title_value;
            } else if (item.getCellReuseIdentifier().equals("FooterCell")) {
                layoutId = R.layout.list_item_footer;
            } else if (item.getCellReuseIdentifier().equals("InfoCell")) {
                layoutId = R.layout.list_item_info;
            }
        }
        return layoutId;
    }

    public ArrayList<CommonMenuItem> getListItems() {
        // Returns the field itself, not a copy, so a later loadListItems gives a new list and
        // leaves this one as it was. It is null before the first load.
        return listItems;
    }
}
