/*
 * Builds a list-based settings screen whose rows come from `identifierHelper` for the screen's
 * `ClickableItemTag`. It reacts to row taps, dialog results and the Apply action. `initListItems`
 * and `refreshData` load the rows and bind them to a `ListViewAdapter`, with the choice mode taken
 * from flags on the view identifier. `onItemClick` either opens a radio or time dialog, delegates
 * to a click listener, or tracks checked rows. The dialogs report back through `onIndexClicked`,
 * `onTimePicked` and `onDialogDismissed`, which write to `ApplicationDataService`, shared
 * preferences or the synchronization manager and then send "onDataChanged" broadcasts. `onResume`
 * starts work tied to the screen identifier, such as gateway polling threads coordinated through
 * `refreshGeneration` and a TFTP progress receiver that `onPause` removes again.
 */
package ch.feller.common.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.ListViewAdapter;
import ch.feller.common.components.fields.SettingsTextField;
import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.ColorPickerDialogFragment;
import ch.feller.common.fragments.dialog.OnIndexClickedListener;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;
import ch.feller.common.fragments.dialog.RadioButtonsDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.fragments.dialog.TimePickerDialogFragment;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.listeners.BelongItemClickListener;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.ExportUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The four listener interfaces let dialogs shown with `setTargetFragment(this, code)` report back
 * here. The request code carries a row position for radio dialogs, an item id for time pickers and
 * a string resource id for simple confirmation dialogs.
 */
public class ListViewFragment extends CommonFragment implements TimePickerDialogFragment.OnTimePickedListener, SimpleDialogFragment.OnDialogDismissedListener, OnIndexClickedListener, AdapterView.OnItemClickListener {

    /**
     * Holds the most recent gateway reset confirmation built by the reset flows; each new
     * confirmation replaces the previous reference.
     */
    private AlertDialog alertDialog;

    /**
     * Created in `setAdapter` on the first `initListItems` or `refreshData` call that finds an
     * activity. `onStop` and `toggleShowPasswords` dereference it, so they expect rows to have
     * been loaded.
     */
    protected ListViewAdapter adapter;

    protected boolean isEditable = false;

    /**
     * Every `startRefreshGatewayThreads` call increments this counter, and each polling thread
     * keeps the value it started with. A thread stops once the two differ. The field is volatile
     * so that background threads see increments made on the UI thread.
     */
    private volatile int refreshGeneration = 0;

    /**
     * Registered from `onCreate` to `onDestroy`, so it fires even while the fragment is paused or
     * on the back stack. It clears the view pager and reloads scenes, but reloads only while the
     * fragment has an activity.
     */
    private BroadcastReceiver viewPagerDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (viewPagerHelper != null) {
                viewPagerHelper.clearViewPager();
            }

            if (getMainActivity() != null) {
                setScenes();
            }
        }
    };

    /**
     * Receives TFTP transfer progress, keyed by gateway host name. It stores the progress on the
     * matching gateway and, if that gateway's row is on screen, replaces the row's spinner with a
     * determinate bar. It is registered only for the firmware update screen, between `onResume`
     * and `onPause`.
     */
    private BroadcastReceiver tftpDidUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String hostname = extras.getString("hostname");
            int progress = extras.getInt("progress");

            // The "hostname" extra is resolved to a stored gateway by address. An unknown host
            // leaves both the model and the list untouched.
            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(hostname);

            if (gateway != null) {
                // Progress is written to the gateway object even when its row is scrolled off
                // screen.
                gateway.setProgress(progress);

                for (int i = 0; i < adapter.getCount(); i++) {
                    CommonMenuItem item = adapter.getItem(i);

                    // Rows are matched by the entity string "Gateway" and the item id. The loop
                    // breaks at the first match whether or not that row is visible, so at most one
                    // row is updated.
                    if (item.getEntity().equals("Gateway") && item.getItemId() == gateway.getId()) {
                        // Only rows between the first and last visible positions have child views,
                        // because the list recycles all the others.
                        if (i >= getPullToRefresh().getFirstVisiblePosition() && i <= getPullToRefresh().getLastVisiblePosition()) {
                            // VISIBLE
                            int pos = getPullToRefresh().getFirstVisiblePosition();
                            // Child views are indexed from the first visible row. For example,
                            // with the first visible position at 5, row 7 is child 2.
                            View v = getPullToRefresh().getChildAt(i - pos);

                            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);

                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress);
                            }

                            // Once real progress arrives, the indeterminate indicator is hidden so
                            // only the progress bar shows.
                            ProgressBar activityIndicator = (ProgressBar) v.findViewById(R.id.activityIndicator);

                            if (activityIndicator != null) {
                                activityIndicator.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This registration is paired with the unregistration in `onDestroy`. Both calls resolve
        // the broadcast manager through `getMainActivity()`.
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(viewPagerDataChangedReceiver, new IntentFilter("ch.feller.common.onViewPagerDataChanged"));
    }

    @Override
    public void onDestroy() {

        if (viewPagerDataChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(viewPagerDataChangedReceiver);
        }


        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the view identifier sets "activateFirstTextField", the first `edit_text` view in
        // the list gets focus and the keyboard after the next layout pass, once the rows exist.
        if (JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "activateFirstTextField")) {

            getPullToRefresh().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so focus and keyboard are requested once
                    // rather than on every later layout pass.
                    getPullToRefresh().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    SettingsTextField settingsTextField = (SettingsTextField) getPullToRefresh().findViewById(R.id.edit_text);

                    if (settingsTextField != null) {
                        // A field that already holds text enables Apply at once, so an unchanged
                        // prefilled value can be applied.
                        if (settingsTextField.getText().length() > 0) {
                            setApplyButtonEnabled(true);
                        }

                        settingsTextField.requestFocus();
                        ViewUtils.showKeyboard(getMainActivity());
                    }
                }
            });
        }

        // The export selection starts empty on every resume. A Site data-changed broadcast with id
        // 0 is then sent.
        if (clickableItemTag.getIdentifier().equals("showSitesForExport")) {
            getPullToRefresh().clearChoices();
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SITE.getValue(), 0, getMainActivity());
        }

        // On any screen in selection mode, Apply is enabled only when at least one row is checked.
        // This restores the button state after returning to the screen.
        if (getPullToRefresh().getChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
            setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);
        }

        // On the gateway list, Zeptrion builds poll each gateway in the background, while other
        // builds start with Apply disabled.
        if (clickableItemTag.getIdentifier().equals("showGateways")) {
            if (CommonApplication.isZeptrion()) {
                startRefreshGatewayThreads();
            } else {
                setApplyButtonEnabled(false);
            }

        } else if (clickableItemTag.getIdentifier().equals("showGatewaysForFirmwareUpdate")) {
            // The firmware update screen both polls gateways and listens for TFTP progress. The
            // receiver registered here is removed in `onPause` under the same identifier check.
            startRefreshGatewayThreads();

            LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(tftpDidUpdateReceiver, new IntentFilter("TftpStreamDidUpdateNotification"));

        } else if (clickableItemTag.getIdentifier().equals("showGatewaysWithFrontSet")) {
            // Asks every active gateway of the active site that has a URL for its front set.
            getFrontSetForGateways();

        } else if (clickableItemTag.getIdentifier().equals("showConfigurationGateway") && CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
            // Gateway details are requested only for a stored gateway that has a URL. Otherwise
            // nothing is sent.
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());

            if (gateway != null && gateway.getUrl() != null) {
                CommonApplication.getInstance().getSynchronizationManager().requestGatewayDetailsForGateway(gateway);
            }

        } else if (clickableItemTag.getIdentifier().equals("showSmartFront") && CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
            // Same lookup as the configuration branch, but this requests the smart front LED
            // state.
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());

            if (gateway != null && gateway.getUrl() != null) {
                CommonApplication.getInstance().getSynchronizationManager().requestSmartFrontLed(gateway);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistration mirrors the registration in `onResume`. The tag identifier therefore must
        // stay the same between the two calls for the receiver to be removed.
        if (clickableItemTag.getIdentifier().equals("showGatewaysForFirmwareUpdate")) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(tftpDidUpdateReceiver);
        }
    }

    @Override
    public void initListItems() {
        // Without an activity, both the rows and the adapter are left unchanged.
        if (getMainActivity() != null) {
            // `identifierHelper` builds the rows from the tag. `listItems` is the list that the
            // adapter shows and that position-based lookups in `onIndexClicked`, `checkedObjects`
            // and `handleSmartFrontSettings` index into.
            identifierHelper.loadListItems(clickableItemTag);

            listItems = identifierHelper.getListItems();

            setAdapter();
        }
    }

    /**
     * Builds a fresh adapter and decides the choice mode from three view-identifier flags. For
     * example, single selection without apply-on-selection gives `CHOICE_MODE_SINGLE`. Single
     * selection with apply-on-selection gives `CHOICE_MODE_NONE`, so taps take the action path in
     * `onItemClick`.
     */
    private void setAdapter() {
        adapter = new ListViewAdapter(this);

        boolean hasSimpleSelection = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasSimpleSelection");
        boolean hasSingleSelection = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasSingleSelection");
        boolean hasApplyOnSelection = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasApplyOnSelection");

        if ((hasSimpleSelection || hasSingleSelection) && !hasApplyOnSelection) {
            adapter.setSelectMode(true);
        }

        adapter.setItems(listItems);

        // Any exception thrown while binding the list view is caught and ignored, leaving the list
        // as far as binding got.
        try {
            getPullToRefresh().setAdapter(adapter);

            if (adapter.isSelectMode()) {
                if (hasSingleSelection) {
                    getPullToRefresh().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                } else {
                    getPullToRefresh().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                }

                // Check states are rebuilt from each item's selected flag, so a rebuilt adapter
                // shows the same selection the data holds.
                for (int i = 0; i < listItems.size(); i++) {
                    getPullToRefresh().setItemChecked(i, listItems.get(i).isSelected());
                }
            } else {
                getPullToRefresh().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }

            getPullToRefresh().setOnItemClickListener(this);

            // Lets child views such as text fields take focus ahead of the list itself.
            getPullToRefresh().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        } catch (Exception e) {
        }
    }

    /**
     * There are two paths. The action path runs when the row has a present identifier or the list
     * has no choice mode. Otherwise the selection path only updates check state. This means a row
     * with a present identifier acts as a link even in selection mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CommonMenuItem item = (CommonMenuItem) (getPullToRefresh().getAdapter().getItem(position));

        if (item != null && (item.getPresentIdentifier() != null || getPullToRefresh().getChoiceMode() == AbsListView.CHOICE_MODE_NONE)) {
            // Disabled rows are ignored entirely on the action path.
            if (!item.isEnabled()) {
                return;
            }

            // Rows with choices open a radio dialog. Choice titles are resolved as string resource
            // names, in the same order as `item.getChoice()`, so the index reported later maps
            // straight back to a `Choice`.
            if (item.getChoice() != null) {
                List<String> choiceItems = new ArrayList<>();

                for (Choice c : item.getChoice()) {
                    choiceItems.add(StringUtils.getStringResourceByName(c.getTitle(), getMainActivity()));
                }

                // A value of -1 leaves nothing preselected. This happens when the row has no value
                // or its value matches no choice.
                int selected = -1;

                if (item.getValue() != null) {
                    // For "SymbolTitleValueCell" rows or a "SettingsDualLabel" accessory, the
                    // row's value holds a choice title rather than a choice value. For example, a
                    // value of "On" then matches the choice whose title is "On".
                    boolean useTitle = ((item.getCellReuseIdentifier() != null && item.getCellReuseIdentifier().equals("SymbolTitleValueCell")) || (item.getAccessoryClass() != null && item.getAccessoryClass().equals("SettingsDualLabel"))) ? true : false;

                    for (int i = 0; i < item.getChoice().size(); i++) {
                        Choice c = item.getChoice().get(i);

                        // Because `&&` binds tighter than `||`, this reads as: the value matches
                        // the choice value when titles are not used, or the value matches the
                        // choice title when they are.
                        if (item.getValue().equals(c.getValue()) && !useTitle || item.getValue().equals(c.getTitle()) && useTitle) {
                            selected = i;
                            break;
                        }
                    }
                }

                // The arguments added below are read back in `onIndexClicked`, which has no other
                // way to know which object or preference the chosen index belongs to.
                RadioButtonsDialogFragment dialog = RadioButtonsDialogFragment.newInstance(StringUtils.getStringResourceByName(item.getGroupTitle(), getContext()), selected, choiceItems.toArray(new String[choiceItems.size()]));
                dialog.getArguments().putString("identifier", getClickableItemTag().getIdentifier());
                dialog.getArguments().putString("entity", item.getEntity());
                dialog.getArguments().putLong("itemId", item.getItemId());
                dialog.getArguments().putLongArray("itemIds", item.getItemIds());
                dialog.getArguments().putString("key", item.getKey());
                // The request code is the row position, which `onIndexClicked` uses to index
                // `listItems`. If the rows are reloaded while the dialog is open, that position
                // refers to the new list.
                dialog.setTargetFragment(ListViewFragment.this, position);
                dialog.show(getFragmentManager(), "RadioButtonsDialogFragment");

            } else if (item.getEntity().equals(Entity.SCHEDULER_EVENT.getValue())) {
                // Scheduler event rows open a time picker preset to the event's stored hours and
                // minutes.
                SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(item.getItemId());

                TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance("", schedulerEvent.getSwitchTimeHours(), schedulerEvent.getSwitchTimeMinutes());
                dialog.getArguments().putString("identifier", getClickableItemTag().getIdentifier());
                dialog.getArguments().putString("entity", item.getEntity());
                dialog.getArguments().putLong("itemId", item.getItemId());
                // The event id is passed as the request code, and the arguments also carry
                // "itemId" and "entity".
                dialog.setTargetFragment(ListViewFragment.this, (int) item.getItemId());
                dialog.show(getFragmentManager(), "TimePickerDialogFragment");

            } else if (item.getCommonMenuItemType().equals(CommonMenuItem.CommonMenuItemtype.belonging_item.getType())) {
                // Rows of the belonging-item type delegate the tap to `BelongItemClickListener`
                // with the row's key and value.
                BelongItemClickListener belongItemClickListener = new BelongItemClickListener(ListViewFragment.this, item, item.getKey(), item.getValue());
                belongItemClickListener.onClick(view);

            } else {
                // Choosing a function group sets the scheduler's group to the row's value, saves
                // it, and then deletes every action and event of that scheduler. The scheduler is
                // left with no actions or events under its new group.
                if (clickableItemTag.getIdentifier().equals("showFunctionsScheduler")) {
                    Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());

                    if (scheduler != null) {
                        scheduler.setGroup(item.getValue());
                        ApplicationDataService.getInstance().updateScheduler(scheduler);

                        for (SchedulerAction action : scheduler.getActions()) {
                            ApplicationDataService.getInstance().deleteSchedulerAction(action);
                        }

                        for (SchedulerEvent event : scheduler.getEvents()) {
                            ApplicationDataService.getInstance().deleteSchedulerEvent(event);
                        }
                    }

                } else if (clickableItemTag.getIdentifier().equals("showScenesForSmartButton") && item.getEntity().equals(Entity.SCENE.getValue())) {
                    // When a scene is picked for a smart button, a sync-info broadcast announcing
                    // the program request goes out before the usual navigation.
                    ContextUtils.sendLocalBroadcastForSyncInfo(CommonApplication.BUNDLE_INFO_SMART_BUTTON_PROGRAM_REQUESTED, item.getEntity(), item.getItemId(), getMainActivity());
                }

                // Edit mode selects the edit tag for the row; otherwise the normal tag is used. A
                // null tag means the row leads nowhere.
                ClickableItemTag clickableItemTag = isEditMode() ? identifierTagHelper.getEditIdentifierTag(item) : identifierTagHelper.getIdentifierTag(item);

                // Navigation happens only while the fragment is resumed, so taps that arrive
                // during a transition are dropped.
                if (clickableItemTag != null && isResumed()) {

                    // Some identifiers need a real active site. With no active site, or a demo
                    // site, an explanatory dialog replaces the navigation.
                    boolean hideMenuWithoutDemoSite = ConditionsHelper.hideMenuWithoutRealActiveSiteForIdentifer(clickableItemTag.getIdentifier());

                    boolean hasActiveRealSite = (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite());

                    if (hideMenuWithoutDemoSite && !hasActiveRealSite) {
                        SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(StringUtils.getStringResourceByName(clickableItemTag.getTitle(), getMainActivity()), getString(R.string.str_msg_not_available_for_demo_site), getString(R.string.str_ok));
                        dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");

                    } else {
                        ItemClickListener itemClickListener = new ItemClickListener(getMainActivity(), ListViewFragment.this, false);
                        itemClickListener.handleClickableItemTag(clickableItemTag);
                    }
                }
            }
        } else {
            // On the selection path, Apply follows the checked count and the options menu is
            // rebuilt to reflect the new selection.
            setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);
            getMainActivity().invalidateOptionsMenu();

            View v = view.findViewById(R.id.checkmark);

            if (v != null) {
                // The checkmark is shown only outside multiple-choice mode, and only on the
                // checked row. Multiple-choice rows show their state through the checkbox below
                // instead.
                v.setVisibility(getPullToRefresh().getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE && getPullToRefresh().isItemChecked(position) ? View.VISIBLE : View.GONE);
            }

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            if (checkBox != null) {
                checkBox.setChecked(getPullToRefresh().isItemChecked(position));
            }

            // In single-choice mode, every item's selected flag is copied from the list's check
            // state, so only the tapped row stays selected. `updateListItems` then redraws the
            // rows.
            if (getPullToRefresh().getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
                for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
                    ((CommonMenuItem) getPullToRefresh().getAdapter().getItem(i)).setSelected(getPullToRefresh().isItemChecked(i));
                }
                getPullToRefresh().updateListItems();
            }
        }
    }

    /**
     * Clears focus first so that no field keeps focus while its row is replaced. It then refreshes
     * the tag from the stored object and reloads the rows.
     */
    @Override
    public void refreshData() {
        View currentFocus = getMainActivity() != null ? getMainActivity().getCurrentFocus() : null;

        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        if (getMainActivity() != null) {
            String identifier = clickableItemTag.getTitle();

            // For switch, scene and room tags, the title and symbol (and, for a switch, the group)
            // are copied from the stored object so the screen reflects renames. A missing object
            // leaves the tag as it was.
            if (clickableItemTag.getEntity().equals(Entity.SWITCH.getValue())) {
                Switch s = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());

                if (s != null) {
                    clickableItemTag.setTitle(s.getTitle());
                    clickableItemTag.setGroup(s.getGroup());
                    clickableItemTag.setSymbol(s.getSymbol());

                    identifier = s.getTitle();
                }
            }

            if (clickableItemTag.getEntity().equals(Entity.SCENE.getValue())) {
                Scene s = ApplicationDataService.getInstance().getSceneById(clickableItemTag.getItemId());

                if (s != null) {
                    clickableItemTag.setTitle(s.getTitle());
                    clickableItemTag.setSymbol(s.getSymbol());

                    identifier = s.getTitle();
                }
            }

            if (clickableItemTag.getEntity().equals(Entity.ROOM.getValue())) {
                Room r = ApplicationDataService.getInstance().getRoomById(clickableItemTag.getItemId());

                if (r != null) {
                    clickableItemTag.setTitle(r.getTitle());
                    clickableItemTag.setSymbol(r.getSymbol());

                    identifier = r.getTitle();
                }
            }

            // load list items
            identifierHelper.loadListItems(clickableItemTag);

            listItems = identifierHelper.getListItems();

            // The first call builds the adapter. Later calls swap the items in place and notify
            // the adapter, which keeps the list view's scroll and choice setup.
            if (adapter == null) {
                setAdapter();
            } else {
                adapter.setItems(listItems);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * If the adapter recorded a username or password change, the flag is cleared first and
     * discovery is then run with `true`, once per stop.
     */
    @Override
    public void onStop() {
        if (adapter.isUsernameOrPasswordChanged()) {
            adapter.setUsernameOrPasswordChanged(false);

            CommonApplication.getInstance().discover(true);
        }

        super.onStop();
    }

    @Override
    public void onTimePicked(Fragment fragment, int which, int hour, int minute) {
        String identifier = fragment.getArguments().getString("identifier");

        if (identifier != null && identifier.equals("showSchedulerDetails")) {
            SchedulerEvent event = null;

            if (which == 0) {
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());

                if (scheduler != null) {
                    // The job id comes from the scheduler's site. Only values from 1 to 24 are
                    // accepted, so 0 or 25 shows the cannot-add dialog and creates no event.
                    int jobId = ApplicationDataService.getInstance().generateJobIdForSchedulerEventInSite(scheduler.getSiteId());

                    if (jobId > 0 && jobId <= 24) {
                        event = new SchedulerEvent();
                        event.setSchedulerId(clickableItemTag.getItemId());

                        // New events get command 3 when the scheduler's group is "Blinds" or
                        // "Shutters", and command 1 for any other group or for no group.
                        if (scheduler.getGroup() != null && (scheduler.getGroup().equals("Blinds") || scheduler.getGroup().equals("Shutters"))) {
                            event.setCommand(3);
                        } else {
                            event.setCommand(1);
                        }

                        event.setJob(jobId);
                        // The event is inserted without a time first. The time is added by the
                        // update below, so a new event is stored twice.
                        ApplicationDataService.getInstance().insertSchedulerEvent(event);

                    } else {
                        SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_new_timer_event), getString(R.string.str_msg_cannot_add_timer_event), getString(R.string.str_ok));
                        dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                    }
                }
            } else {
                event = ApplicationDataService.getInstance().getSchedulerEventById(which);
            }

            if (event != null)
            {
                event.setSwitchTimeHours(hour);
                event.setSwitchTimeMinutes(minute);
                ApplicationDataService.getInstance().updateSchedulerEvent(event);

                // Reloading here makes the new or changed event time appear in the list right
                // away.
                refreshData();
            }
        }
    }

    @Override
    public void onDialogDismissed(Fragment fragment, int requestCode, int which) {
        String identifier = fragment.getArguments().getString("identifier");

        if (identifier != null && identifier.equals("showSchedulerDetails")) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // The event id comes from the dialog's "itemId" argument, and its scheduler
                // supplies the id for the broadcast.
                SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(fragment.getArguments().getLong("itemId"));
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerEvent.getSchedulerId());

                // Sets the event's command to 0 and saves it. The broadcast names the owning
                // scheduler so that scheduler views reload.
                schedulerEvent.setCommand(0);
                ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), scheduler.getId(), getMainActivity());
            }

        } else {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // This request code is the string resource id that `handleApply` passes to
                // `setTargetFragment` when offering to transmit a scheduler that has no events.
                if (requestCode == R.string.str_msg_scheduler_choose_transmit_to_delete && clickableItemTag.getEntity().equals(Entity.SCHEDULER.getValue())) {
                    Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());
                    CommonApplication.getInstance().getSynchronizationManager().requestUpdateScheduler(scheduler);

                    ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_transmit_scheduler), null);
                    // The progress dialog cannot be dismissed by the user.
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "ProgressDialogFragment");
                }
            }
        }
    }

    @Override
    public void onIndexClicked(Fragment fragment, int requestCode, int index) {
        String identifier = fragment.getArguments().getString("identifier");
        long itemId = fragment.getArguments().getLong("itemId");
        long[] itemIds = fragment.getArguments().getLongArray("itemIds");
        String entity = fragment.getArguments().getString("entity");
        String key = fragment.getArguments().getString("key");

        if (identifier != null && identifier.equals("showSchedulerDetails")) {
            if (entity.equals(Entity.SCHEDULER_EVENT.getValue())) {
                SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(itemId);
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerEvent.getSchedulerId());

                // `ApplicationDataService` maps the tapped index to a command for the scheduler's
                // group. The same index can therefore mean different commands in different groups.
                int command = ApplicationDataService.getInstance().schedulerCommandForIndexInGroup(scheduler.getGroup(), index);

                schedulerEvent.setCommand(command);
                ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER_EVENT.getValue(), itemId, getMainActivity());

            } else if (key != null && key.equals("type")) {
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(itemId);
                // Scheduler types start at 1. Index 0 stores type 1, index 2 stores type 3.
                scheduler.setType(index + 1);
                ApplicationDataService.getInstance().updateScheduler(scheduler);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), itemId, getMainActivity());
            }

        } else {
            if (fragment instanceof ColorPickerDialogFragment) {
                // An "itemId" of 0 means no single gateway. `handleShowLedColor` stores "itemId"
                // only for a single gateway and "itemIds" only for a batch.
                if (itemId != 0) {
                    itemIds = new long[]{itemId};
                }

                if (itemIds != null) {
                    for (long id : itemIds) {
                        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(id);

                        if (gateway != null) {
                            // The color index is applied to each listed gateway and the intensity
                            // is reset to 4. Each gateway is then stored and its LED settings are
                            // pushed.
                            gateway.setColor(index);
                            gateway.setIntensity(4);
                            ApplicationDataService.getInstance().updateGateway(gateway);

                            CommonApplication.getInstance().getSynchronizationManager().requestSetSmartFrontLedForGateway(gateway);
                        }
                    }

                    // One broadcast with this screen's item id follows the whole batch, instead of
                    // one per gateway, so that the screen shows the stored values.
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());
                }

            } else if (fragment instanceof RadioButtonsDialogFragment) {
                // The request code is the row position that `onItemClick` set as the target
                // request code.
                CommonMenuItem item = listItems.get(requestCode);

                if (item.getChoice() != null) {
                    // The index is a position in the row's choices, in the same order as the
                    // dialog's labels.
                    Choice choice = item.getChoice().get(index);

                    // For preference rows, `entity` names the stored type and `key` the preference
                    // name. A choice value "true" stores `true` (`Boolean.valueOf` ignores case
                    // and gives `false` for anything else). With "int", a value "3" stores 3,
                    // while a non-numeric value throws `NumberFormatException`.
                    if (entity.equals("boolean")) {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(key, Boolean.valueOf(choice.getValue())).apply();

                    } else if (entity.equals("int")) {
                        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putInt(key, Integer.valueOf(choice.getValue())).apply();

                    } else if (entity.equals("string")) {
                        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString(key, choice.getValue()).apply();

                    } else if (entity.equals("Gateway") && key.equals("intensity")) {
                        // The id array, when given, holds every checked gateway; the item id is
                        // then only the one whose state the screen shows.
                        if (itemIds == null) {
                            itemIds = new long[]{itemId};
                        }

                        if (itemIds != null) {
                            for (long id : itemIds) {
                                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(id);

                                if (gateway != null) {
                                    // Intensity stores the chosen index itself, not the choice's
                                    // value.
                                    gateway.setIntensity(index);
                                    ApplicationDataService.getInstance().updateGateway(gateway);

                                    CommonApplication.getInstance().getSynchronizationManager().requestSetSmartFrontLedForGateway(gateway);
                                }
                            }

                            // As with colors, one broadcast for the screen's own entity and id
                            // follows the batch.
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());
                        }
                    }

                    // Changing "DiscoveryDisabled" reloads the rows, whatever the entity type was.
                    if (key != null && key.equals("DiscoveryDisabled")) {
                        refreshData();
                    }
                }
            }
        }
    }

    /**
     * Skipped entirely while a firmware upgrade is running. Otherwise one yes/no confirmation
     * leads to the "network-default" command.
     */
    public void handleGatewayNetworkReset(final Gateway gateway) {
        if (!gateway.firmwareIsUpgrading()) {
            alertDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
                    .setTitle(gateway.getTitle())
                    .setMessage(R.string.str_msg_network_reset_confirmation)
                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            handleGatewayNetworkResetFinal(gateway);
                        }
                    })
                    .show();
        }
    }

    /**
     * The command runs on a new thread, and its boolean result is handed to the UI thread for the
     * outcome dialog.
     */
    private void handleGatewayNetworkResetFinal(final Gateway gateway) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = CommonApplication.getInstance().getSynchronizationManager().requestSystemCommandForGateway("network-default", gateway);

                // If the fragment has lost its activity by the time the command returns, no dialog
                // is shown and no navigation happens.
                if (getMainActivity() != null) {
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(gateway.getTitle(), getMainActivity().getString(R.string.str_msg_reset_complete_gw), getMainActivity().getString(R.string.str_ok));
                                dialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");

                                ClickableItemTag item = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
                                // After a successful reset, the app moves to the
                                // "showConfiguration" screen.
                                getMainActivity().getFragmentHelper().showFragment(item, false);

                            } else {
                                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(gateway.getTitle(), getMainActivity().getString(R.string.str_msg_gateway_not_reachable), getMainActivity().getString(R.string.str_ok));
                                dialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The factory reset needs two yes answers in a row before "factory-default" is sent, and it is
     * skipped while a firmware upgrade is running.
     */
    public void handleGatewayReset(final Gateway gateway) {
        if (!gateway.firmwareIsUpgrading()) {
            alertDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
                    .setTitle(gateway.getTitle())
                    .setMessage(R.string.str_msg_reset_confirmation_gw_1)
                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            handleGatewayResetConfirm(gateway);
                        }
                    })
                    .show();
        }
    }

    /**
     * The second confirmation uses a different message. Answering no here ends the flow without
     * sending anything.
     */
    private void handleGatewayResetConfirm(final Gateway gateway) {
        alertDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
                .setTitle(gateway.getTitle())
                .setMessage(R.string.str_msg_reset_confirmation_gw_2)
                .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        handleGatewayResetFinal(gateway);
                    }
                })
                .show();
    }

    /**
     * Mirrors the network reset, with the same threading and the same success and failure dialogs,
     * but sends "factory-default".
     */
    private void handleGatewayResetFinal(final Gateway gateway) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = CommonApplication.getInstance().getSynchronizationManager().requestSystemCommandForGateway("factory-default", gateway);

                if (getMainActivity() != null) {
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(gateway.getTitle(), getMainActivity().getString(R.string.str_msg_reset_complete_gw), getMainActivity().getString(R.string.str_ok));
                                dialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");

                                ClickableItemTag item = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
                                getMainActivity().getFragmentHelper().showFragment(item, false);

                            } else {
                                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(gateway.getTitle(), getMainActivity().getString(R.string.str_msg_gateway_not_reachable), getMainActivity().getString(R.string.str_ok));
                                dialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Assigns the screen's switch to a room. On a demo site, the room is stored locally and a
     * Switch broadcast is sent. On a real site, an `Action` with code 10001 carrying the room
     * title is pushed instead. Either way the screen then goes back. Nothing happens if the
     * switch, the room or the active site is missing.
     */
    public void handleAddRoom(Room room) {
        Switch s = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());

        if (s != null && room != null && ApplicationDataService.getInstance().getActiveSite() != null) {
            if (ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                s.setRoomId(room.getId());
                ApplicationDataService.getInstance().updateSwitch(s);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", s.getId(), getMainActivity());

            } else {
                Action action = new Action(s, 10001);
                action.setParameter(room.getTitle());

                CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
            }

            getMainActivity().onBackPressed();
        }
    }

    public void handleSsidConnect(final Network network) {
        if (isResumed()) {
            // The password is kept in `SettingsManager` only when the network's `storeCredentials`
            // is 1; otherwise null is stored for that SSID.
            SettingsManager.setPassword(network.getStoreCredentials() == 1 ? network.getPassword() : null, "SsidPassword", network.getTitle());

            // ASYNC START
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sends the SSID, password and encryption to the network's gateway off the UI
                    // thread. The main-thread follow-up runs after this call returns.
                    CommonApplication.getInstance().getSynchronizationManager().requestUpdateWlanSettingsForGateway(network.getGateway(), network.getTitle(), network.getPassword(), network.getEncryption());

                    // MAIN THREAD START
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once sent, the password is removed from the network record, which is
                            // then saved before the device switches to the SSID.
                            network.setPassword(null);
                            ApplicationDataService.getInstance().updateNetwork(network);

                            NetworkUtils.switchToSsid(getMainActivity(), network.getTitle());
                        }
                    });
                    // MAIN THREAD END
                }
            });
            thread.start();
            // ASYNC END

            String title = network.getTitle();
            // The fallback info screen opens right after the thread starts, without waiting for
            // the WLAN update to finish.
            ClickableItemTag clickableItemTag = new ClickableItemTag(title, "showInfoFallbackZeptrionDevices", true);
            clickableItemTag.setEntity("Network");
            clickableItemTag.setItemId(network.getId());

            ItemClickListener itemClickListener = new ItemClickListener(getMainActivity(), ListViewFragment.this, true);
            itemClickListener.handleClickableItemTag(clickableItemTag);
        }
    }

    /**
     * Reads the "address" row before reloading, because `refreshData` replaces `listItems`. With
     * an address, either the terms of use dialog opens carrying that address, or, once the licence
     * is accepted, discovery starts for that IP.
     */
    public void handleGatewayDetailRefresh() {
        String address = null;

        for (CommonMenuItem item : listItems) {
            if (item.getKey().equals("address")) {
                address = item.getValue();
                break;
            }
        }

        refreshData();

        if (address != null) {
            if (!SettingsManager.getInstance().isLicenceAgreementAccepted()) {
                // SHOW TOU
                ClickableItemTag item = new ClickableItemTag(null, "showTermsOfUseWithAccept", false);
                // The address travels as the selector of the dialog tag.
                item.setShowAsDialog(true);
                item.setSelector(address);

                getMainActivity().getFragmentHelper().showFragment(null, item, true);

            } else {
                CommonApplication.getInstance().getCommonService().discoverIp(address);
            }
        }

    }

    /**
     * Starts one polling thread per gateway row whose gateway belongs to a non-demo site and is
     * not upgrading firmware. Each thread refreshes the RSSI every 8 s.
     */
    public void startRefreshGatewayThreads() {
        final int generation = ++refreshGeneration;

        for (CommonMenuItem item : listItems) {
            if (item.getEntity().equals("Gateway")) {
                final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(item.getItemId());

                if (gateway != null && gateway.getSite() != null && !gateway.getSite().isDemoSite() && !gateway.firmwareIsUpgrading()) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int wait = 0;

                            // Each gateway thread polls until the fragment is no longer resumed
                            // or a later call has started a newer set of threads. Pausing the
                            // screen ends all polling.
                            while (isResumed() && generation == refreshGeneration) {
                                // Reachability is read from the gateway object captured when the
                                // thread started, while firmware status comes from a fresh lookup
                                // on each pass. A deleted gateway ends the thread.
                                if (gateway.getReachable() == 1) {
                                    Gateway g = ApplicationDataService.getInstance().getGatewayById(gateway.getId());

                                    if (g == null) {
                                        break;
                                    }

                                    // Status 3 resets the countdown to 4 on each pass. RSSI
                                    // polling therefore resumes on the fourth pass after the last
                                    // pass that saw status 3, about 32 s later.
                                    if (g.getFirmwareStatus() == 3) {
                                        wait = 4;
                                    }

                                    if (wait == 0) {
                                        Gateway gw = ApplicationDataService.getInstance().getGatewayById(gateway.getId());

                                        int rssi = CommonApplication.getInstance().getSynchronizationManager().requestRssiForGateway(gw);

                                        // -1000 marks an unknown RSSI value
                                        if (gw != null && rssi != -1000 && gw.getFirmwareStatus() < 3) {
                                            // A new reading is averaged half and half with the
                                            // stored one, and the cast truncates toward zero. For
                                            // example, -60 and -71 give -65.5, stored as -65. When
                                            // the stored value is -1000, the raw reading is taken.
                                            if (gw.getRssi() != -1000) {
                                                rssi = (int) (0.5f * rssi + 0.5f * gw.getRssi());
                                            }

                                            gw.setRssi(rssi);
                                            // A successful reading also sets progress to -1 and
                                            // marks the gateway reachable, then broadcasts a
                                            // change for that gateway.
                                            gw.setProgress(-1);
                                            gw.setReachable(1);
                                            ApplicationDataService.getInstance().updateGateway(gw);

                                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gw.getId(), getMainActivity());
                                        }
                                    }
                                }

                                try {
                                    // An interrupt is caught and ignored, so the loop goes on
                                    // until its condition turns false. The wait countdown is skipped
                                    // for that pass.
                                    Thread.sleep(8000L);

                                    if (wait > 0) {
                                        wait--;
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    });
                    thread.start();
                }
            }
        }
    }

    /**
     * Maps each checked position to its stored object by the row's entity and item id, keeping
     * list order. Rows with no stored object are skipped, so the result can be shorter than the
     * checked count.
     */
    private List<DataObject> checkedObjects() {
        List<DataObject> checkedObjects = new ArrayList<>();

        getPullToRefresh().getCheckedItemPositions();

        if (getPullToRefresh() != null) {
            for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
                if (getPullToRefresh().isItemChecked(i)) {
                    // This relies on `listItems` having the same order and length as the list's
                    // adapter.
                    DataObject object = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());

                    if (object != null) {
                        checkedObjects.add(object);
                    }
                }
            }
        }

        return checkedObjects;
    }

    @Override
    public void handleApply() {
        if (clickableItemTag.getIdentifier().equals("showSitesForGateway")) {
            // ASSIGN SELECTED SITE TO GATEWAY
            List<DataObject> checkedObjects = checkedObjects();

            // Exactly one checked site is needed; any other count leaves the screen as it is.
            if (checkedObjects.size() == 1) {
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());

                Site site = ApplicationDataService.getInstance().getSiteById(gateway.getSiteId());
                Site selectedSite = (Site) checkedObjects.get(0);

                // After the move, the gateway's old site is deleted if it has no gateways left.
                ApplicationDataService.getInstance().moveGatewayToSite(gateway, selectedSite.getId());

                // DELETE SITE WITHOUT GATEWAYS
                if (ApplicationDataService.getInstance().getAllGateways(site).size() == 0) {
                    // If the emptied site is the active one, the chosen site becomes active before
                    // the deletion.
                    if (ApplicationDataService.getInstance().getActiveSite().getId() == site.getId()) {
                        ApplicationDataService.getInstance().setActiveSite(selectedSite);
                    }

                    ApplicationDataService.getInstance().deleteSite(site);
                }

                getFragmentManager().popBackStack();
            }

        } else if (clickableItemTag.getIdentifier().equals("showSitesForExport")) {
            // HANDLE EXPORT
            List<DataObject> checkedObjects = checkedObjects();

            // Exports only when at least one site is checked and an activity is present.
            if (checkedObjects.size() > 0 && getMainActivity() != null) {
                ExportUtils.exportSites(checkedObjects, getMainActivity());
            }

        } else if (clickableItemTag.getIdentifier().equals("showAddScene")) {
            // Opens the non-scene switch list for the same object, so the new functions can be
            // added to this scene.
            ClickableItemTag item = new ClickableItemTag(getMainActivity().getString(R.string.str_new_functions), "showNonSceneSwitches", false);
            item.setEntity(clickableItemTag.getEntity());
            item.setItemId(clickableItemTag.getItemId());

            getMainActivity().getFragmentHelper().showFragment(ListViewFragment.this, item, true);

        } else if (clickableItemTag.getIdentifier().equals("showSchedulerDetails")) {
            // A scheduler is transmitted only when it has used events and at least one action.
            // Otherwise a dialog explains what is missing.
            Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());

            List<SchedulerEvent> schedulerEvents = ApplicationDataService.getInstance().getUsedSchedulerEvents(scheduler);
            List<SchedulerAction> schedulerActions = scheduler.getActions();

            if (schedulerEvents.size() == 0) {
                // A hidden scheduler without events only gets a notice. A visible one is offered
                // transmission, which goes through `onDialogDismissed`.
                if (scheduler.isHidden()) {
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_scheduler_no_events), getString(R.string.str_ok));
                    dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");

                } else {
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_scheduler_no_events) + "\n" + getString(R.string.str_msg_scheduler_choose_transmit_to_delete), getString(R.string.str_cancel), null, getString(R.string.str_transmit));
                    // The string resource id doubles as the request code, which
                    // `onDialogDismissed` matches to send the scheduler.
                    dialogFragment.setTargetFragment(ListViewFragment.this, R.string.str_msg_scheduler_choose_transmit_to_delete);
                    dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                }

            } else if (schedulerActions.size() == 0) {
                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_scheduler_no_consumers), getString(R.string.str_ok));
                dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");

            } else {
                // Unhidden and saved before being sent, so the stored record matches what is
                // transmitted.
                scheduler.setHidden(false);
                ApplicationDataService.getInstance().updateScheduler(scheduler);

                CommonApplication.getInstance().getSynchronizationManager().requestUpdateScheduler(scheduler);

                ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_transmit_scheduler), null);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "ProgressDialogFragment");
            }

        } else if (CommonApplication.isZeptrion() && clickableItemTag.getIdentifier().equals("showScenes")) {
            // On Zeptrion, Apply on the scene list opens the smart button programming list.
            ClickableItemTag item = new ClickableItemTag(getMainActivity().getString(R.string.str_program), "showScenesForSmartButton", false);

            getMainActivity().getFragmentHelper().showFragment(ListViewFragment.this, item, true);

        } else if (CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.ROOM.getValue()) && clickableItemTag.getIdentifier().equals("showItemTitle")) {
            // The base apply runs first. Then the first "showRoomsForConfiguration" fragment in
            // the manager supplies the switch, the room is marked accessible and saved, and
            // command 10001 with the room title is pushed for that switch.
            super.handleApply();

            for (Fragment f : getFragmentManager().getFragments()) {
                if (f instanceof CommonFragment) {
                    CommonFragment commonFragment = (CommonFragment) f;

                    if (commonFragment.getClickableItemTag().getIdentifier().equals("showRoomsForConfiguration")) {
                        Switch s = ApplicationDataService.getInstance().getSwitchById(commonFragment.getClickableItemTag().getItemId());
                        long roomId = clickableItemTag.getItemId();
                        Room room = ApplicationDataService.getInstance().getRoomById(roomId);

                        if (s != null && room != null) {
                            room.setAccessible(1);

                            ApplicationDataService.getInstance().updateRoom(room);

                            Action action = new Action(s, 10001);
                            action.setParameter(room.getTitle());

                            CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
                        }

                        break;
                    }
                }
            }

        } else if (!CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.SITE.getValue()) && clickableItemTag.getIdentifier().equals("showItemTitle")) {
            // The base apply runs first. With item id 0, meaning a new site, a site is created
            // from the "title" row. An empty or null title creates nothing. Site and Gateway
            // broadcasts with id 0 follow.
            super.handleApply();

            if (clickableItemTag.getItemId() == 0) {
                for (CommonMenuItem item : listItems) {
                    if (item.getKey().equals("title")) {
                        String title = item.getValue();

                        if (title != null && title.length() > 0) {
                            Site site = new Site();
                            site.setTitle(title);

                            ApplicationDataService.getInstance().insertSite(site);

                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SITE.getValue(), 0, getMainActivity());
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0, getMainActivity());
                        }

                        break;
                    }
                }
            }

        } else if (clickableItemTag.getIdentifier().equals("showConfigurationAddGateway")) {
            // The tag and every row lose their entity and item id before the base apply runs.
            clickableItemTag.setEntity(null);
            clickableItemTag.setItemId(0);

            for (CommonMenuItem item : listItems) {
                item.setEntity(null);
                item.setItemId(0);
            }

            super.handleApply();

        } else if (clickableItemTag.getIdentifier().equals("showAddedGateways")) {
            // Each checked gateway is activated. A gateway belonging to another site is moved to
            // the active site, and its previous site is deleted once it has no gateways left.
            List<DataObject> selection = checkedObjects();

            for (DataObject o : selection) {
                Gateway g = (Gateway) o;
                g.setActive(1);

                Site activeSite = ApplicationDataService.getInstance().getActiveSite();

                if (g.getSiteId() != activeSite.getId()) {
                    Site site = g.getSite();
                    g.setSiteId(activeSite.getId());

                    // DELETE SITE WITHOUT GATEWAYS
                    if (ApplicationDataService.getInstance().getAllGateways(site).size() == 0) {
                        ApplicationDataService.getInstance().deleteSite(site);
                    }
                }
            }

            boolean discover = false;

            // Discovery runs once if any active, available gateway of the active site has no
            // username.
            for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                if (gateway.getActive() == 1 && (gateway.getUsername() == null || gateway.getUsername().length() == 0)) {
                    discover = true;
                    break;
                }
            }

            if (discover) {
                CommonApplication.getInstance().getSynchronizationManager().discover(true);
            }

            super.handleApply();

        } else if (clickableItemTag.getIdentifier().equals("showGateways") && !CommonApplication.isZeptrion()) {
            // Rows come as a site header followed by its gateways. The order restarts at 0 under
            // each header. A gateway whose stored site differs from its header counts as moved;
            // for example, a site-2 gateway listed under site 1's header. Moves need confirmation,
            // otherwise the screen closes.
            long siteId = 0;
            int order = 0;
            boolean changed = false;

            for (CommonMenuItem item : listItems) {
                if (item.getEntity().equals(Entity.SITE.getValue())) {
                    siteId = item.getItemId();
                    order = 0;

                } else if (item.getEntity().equals(Entity.GATEWAY.getValue())) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(item.getItemId());

                    // The new order is saved here, but the site id is left as stored.
                    gateway.setOrder(order++);

                    if (gateway.getSiteId() != siteId) {
                        changed = true;
                    }

                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
            }

            if (changed) {
                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_gateways_knx), getString(R.string.str_msg_move_gateways_confirmation), getString(R.string.str_cancel), null, getString(R.string.str_ok));
                // The string resource id is the request code of this confirmation dialog.
                dialogFragment.setTargetFragment(this, R.string.str_msg_move_gateways_confirmation);
                dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");

            } else {
                getFragmentManager().popBackStack();
            }

        } else {
            super.handleApply();
        }
    }

    /**
     * Clears and then requests focus again on the focused view. If the network uses a password
     * from storage, the password is cleared on the record and in every "password" row before the
     * list redraws.
     */
    public void toggleShowPasswords(Network network) {
        View currentFocus = getMainActivity().getCurrentFocus();

        if (currentFocus != null) {
            currentFocus.clearFocus();
            currentFocus.requestFocus();
        }

        if (network.isUsesPasswordFromStorage()) {
            network.setPassword(null);
            network.setUsesPasswordFromStorage(false);

            ApplicationDataService.getInstance().updateNetwork(network);

            for (CommonMenuItem item : listItems) {
                if (item.getKey() != null && item.getKey().equals("password")) {
                    item.setValue(null);
                    item.setTitle(null);
                }
            }
        }

        // Redraws the list in every case, whether or not a password was cleared.
        adapter.notifyDataSetChanged();
    }

    public void handleShowLedColor(ClickableItemTag clickableItemTag) {
        if (clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
            long[] itemIds = clickableItemTag.getItemIds();

            // A single gateway opens the picker with its current color. An id array opens it with
            // -1, so nothing is preselected, and passes the ids on; it then stands alone.
            if (clickableItemTag.getItemId() != 0 && itemIds == null) {
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());

                if (gateway != null) {
                    ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(StringUtils.getStringResourceByName(clickableItemTag.getTitle(), getContext()), gateway.getColor());
                    // Request code 0 is used; the result arrives in the
                    // `ColorPickerDialogFragment` branch of `onIndexClicked`, which reads "itemId"
                    // or "itemIds".
                    dialog.setTargetFragment(ListViewFragment.this, 0);
                    dialog.getArguments().putLong("itemId", gateway.getId());
                    dialog.show(getFragmentManager(), "ColorPickerDialogFragment");
                }
            }

            if (itemIds != null && itemIds.length > 0) {
                ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(StringUtils.getStringResourceByName(clickableItemTag.getTitle(), getContext()), -1);
                dialog.setTargetFragment(ListViewFragment.this, 0);
                dialog.getArguments().putLongArray("itemIds", itemIds);
                dialog.show(getFragmentManager(), "ColorPickerDialogFragment");
            }
        }
    }

    /**
     * Asks every active gateway of the active site that has a URL for its smart front id.
     */
    public void getFrontSetForGateways() {
        for (Gateway gateway : ApplicationDataService.getInstance().getActiveGateways(ApplicationDataService.getInstance().getActiveSite())) {
            if (gateway.getUrl() != null) {
                CommonApplication.getInstance().getSynchronizationManager().requestSmartFrontIdForGateway(gateway);
            }
        }
    }

    /**
     * Collects the checked gateways the same way as `checkedObjects`, turns them into an id array,
     * and opens the "showSmartFront" screen with all of those ids.
     */
    public void handleSmartFrontSettings() {
        List<DataObject> checkedObjects = new ArrayList<>();

        if (getPullToRefresh() != null) {
            for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
                if (getPullToRefresh().isItemChecked(i)) {
                    DataObject object = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());

                    if (object != null) {
                        checkedObjects.add(object);
                    }
                }
            }
        }

        long[] itemIds = ApplicationDataService.objectListToArray(checkedObjects);

        ClickableItemTag item = new ClickableItemTag("", "showSmartFront", true);
        item.setEntity(Entity.GATEWAY.getValue());
        item.setItemIds(itemIds);
        // The screen reads and requests its LED state from the first checked gateway.
        item.setItemId(itemIds[0]);

        getMainActivity().getFragmentHelper().showFragment(item, false);
    }
}
