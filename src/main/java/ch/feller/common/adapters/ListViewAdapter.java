/*
 * Binds rows of a settings-style list whose content depends on each item's layout id, entity and
 * key, and writes user edits back through the ApplicationDataService singleton. getView first lets
 * PropertyListAdapter build the row, then, outside edit mode, hands it to one binder per layout
 * (scheduler, scheduler event, day selection, function, gateway, color box). After that, on every
 * row, it updates the checkmark or checkbox for the list's choice mode, the inline text field and
 * the settings switch. Text edits are saved when the field loses focus, with one branch per
 * entity. Gateway username and password edits also raise the usernameOrPasswordChanged flag, which
 * callers read and reset through its accessors.
 */
package ch.feller.common.adapters;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.helpers.IdentifierTagHelper;
import ch.feller.common.components.TouchDelegateComposite;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.components.fields.SettingsTextField;
import ch.feller.common.components.fields.SettingsTextFieldCallback;
import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.MoveGatewayListViewFragment;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;
import ch.feller.common.fragments.dialog.RadioButtonsDialogFragment;
import ch.feller.common.listeners.ItemSavedCallback;
import ch.feller.common.listeners.RemoveItemClickListener;
import ch.feller.common.listeners.scene.SceneClickListener;
import ch.feller.common.listeners.switchRelated.FavoritesClickListener;
import ch.feller.common.model.SmartFrontLedColor;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for CommonFragment lists; items are CommonMenuItem instances held in the inherited items
 * list, and activity and fragment are inherited fields that the constructor and the binders share.
 */
public class ListViewAdapter extends PropertyListAdapter {

    /**
     * Builds the identifier tag stored on the child view of each function row; it is created from
     * the activity in the constructor.
     */
    private IdentifierTagHelper identifierTagHelper;

    /**
     * Remember if we did change the username or password.
     */
    private boolean usernameOrPasswordChanged = false;
    private boolean selectMode;

    /**
     * activity must be assigned from the fragment before the helper is built, because the helper
     * is constructed with it.
     */
    public ListViewAdapter(CommonFragment fragment) {
        super(fragment);
        this.activity = fragment.getMainActivity();
        this.identifierTagHelper = new IdentifierTagHelper(activity);
    }

    @Override
    public void onMoveStop() {
        // Move end is forwarded only when the hosting fragment is a MoveGatewayListViewFragment;
        // for any other fragment this does nothing.
        if (this.fragment instanceof MoveGatewayListViewFragment) {
            ((MoveGatewayListViewFragment)this.fragment).onMoveStop();
        }
    }

    @Override
    public void swapElements(int indexOne, int indexTwo) {
        // After the parent reorders the list, every item with a non-empty entity gets its current
        // index stored under "order", so the whole list is persisted, not just the two swapped
        // rows. Example: A,B,C with 0 and 2 swapped becomes C,B,A, and C, B, A are stored as 0, 1,
        // 2. Items with an empty entity are skipped but still take up an index.
        super.swapElements(indexOne, indexTwo);
        for (int i = 0; i < this.items.size(); i++) {
            CommonMenuItem item = this.items.get(i);
            item.getEntity();
            if (item.getEntity().length() > 0) {
                ApplicationDataService.getInstance().setIntegerForEntityWithIdAndKey(item.getEntity(), item.getItemId(), i, "order");
            }
        }
    }

    @Override
    public boolean canElementsSwap(int indexOne, int indexTwo) {
        // Only the target item decides: a swap is refused when the item at indexTwo has swapping
        // disabled; the item at indexOne is not checked.
        CommonMenuItem toItem = getItem(indexTwo);
        return !toItem.isSwapDisabled();
    }

    @Override
    public boolean canElementMove(int indexOne) {
        // An item can be dragged unless its own move flag is disabled.
        CommonMenuItem item = getItem(indexOne);
        return !item.isMoveDisabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent builds or recycles the row first; the layout-specific binders below only fill
        // in views that the layout already contains.
        View result = super.getView(position, convertView, parent);
        final CommonMenuItem item = items.get(position);

        // In edit mode the layout-specific binding is skipped, so those rows show only what the
        // parent produced.
        if (!fragment.isEditMode()) {
            if (item.getLayoutId() == R.layout.list_item_scheduler) {
                result = getSchedulerMenuItem(item, result);
            } else if (item.getLayoutId() == R.layout.list_item_scheduler_event) {
                result = getSchedulerEventMenuItem(item, result);
            } else if (item.getLayoutId() == R.layout.list_item_day_selection) {
                result = getDaySelectionMenuItem(item, result);
            } else if (item.getLayoutId() == R.layout.function_item_common) {
                result = getFunctionLikeMenuItem(item, result);
            } else if (item.getLayoutId() == R.layout.list_item_gateway ||
                    item.getLayoutId() == R.layout.list_item_gateway_otau) {
                result = getGatewayMenuItem(item, result);
            } else if (item.getLayoutId() == R.layout.list_item_symbol_title_image && item.getKey().equals("color")) {
                result = getBoxMenuItem(item, result);
            }
        }

        View checkmarkView = result.findViewById(R.id.checkmark);
        if (checkmarkView != null) {
            // In multiple-choice mode the checkbox takes over, so the checkmark only marks
            // selected items in the other choice modes.
            boolean shouldShowCheckmark = getFragment().getPullToRefresh().getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE && item.isSelected();
            checkmarkView.setVisibility(shouldShowCheckmark ? View.VISIBLE : View.GONE);
        }

        CheckBox multiSelectCheckbox = (CheckBox) result.findViewById(R.id.checkbox);
        if (multiSelectCheckbox != null) {
            // The checkbox state comes from the list view's checked positions, not from
            // item.isSelected, so it follows the list's multi-selection.
            multiSelectCheckbox.setVisibility(getFragment().getPullToRefresh().getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
            multiSelectCheckbox.setChecked(getFragment().getPullToRefresh().isItemChecked(position));
        }

        final SettingsTextField itemTitle = (SettingsTextField)result.findViewById(R.id.edit_text);
        // The text field is configured only when the layout left it visible; hidden fields keep no
        // callbacks or filters.
        if (itemTitle != null && itemTitle.getVisibility() == View.VISIBLE) {
            setupEditText(item, itemTitle);
        }

        final Switch settingsSwitch = (Switch)result.findViewById(R.id.settingsSwitch);
        // Any row that has a settings switch is bound to the stored integer for the item's key.
        if (settingsSwitch != null) {
            setupSwitchItem(item, settingsSwitch);
        }

        return result;
    }

    /**
     * Binds a function row: a favorite column shown only for scenes, a toggle button with the
     * item's symbol, a title resolved from a string resource name, and touch delegates that widen
     * each button's hit area to its whole column.
     */
    private View getFunctionLikeMenuItem(CommonMenuItem item, View convertView) {

        String symbol = item.getSymbol();
        String title = item.getTitle();

        int layoutId = R.layout.function_item_common;
        // The current_layout tag records which layout a row was inflated from; a recycled view
        // from another layout is discarded and a fresh one inflated and tagged.
        if ((convertView == null) || (((Integer) convertView.getTag(R.id.current_layout)).intValue() != layoutId)) {
            convertView = View.inflate(activity, layoutId, null);
            convertView.setTag(R.id.current_layout, Integer.valueOf(layoutId));
        }

        // Column 1 holds the favorite button, which only scenes use.
        if (item.getEntity().equals(Entity.SCENE.getValue())) {
            convertView.findViewById(R.id.toggle_column_1).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.toggle_column_1).setVisibility(View.GONE);
        }

        setToggleButton(item, convertView, symbol);

        RelativeLayout childFunction = (RelativeLayout) convertView.findViewById(R.id.sidebar_group_child);

        TextView itemTitle = (TextView) convertView.findViewById(R.id.child_title);
        itemTitle.setTypeface(GraphicsUtils.getLightFont(activity));
        // On first use the field's original text colors are kept in a tag so a recycled row can
        // get them back after showing the grey placeholder.
        if (itemTitle.getTag(R.id.current_layout) == null) {
            itemTitle.setTag(R.id.current_layout, itemTitle.getTextColors());
        }
        String label = StringUtils.getStringResourceByName(title, activity);
        // An empty resolved title shows the "new scene" placeholder in the light font color;
        // otherwise the saved colors are restored, which is needed because a recycled view may
        // still carry the grey.
        if (label.equals("")) {
            label = activity.getString(R.string.str_new_scene);
            itemTitle.setTextColor(activity.getResources().getColor(R.color.LIGHT_FONT_COLOR));
        } else {
            itemTitle.setTextColor((ColorStateList) itemTitle.getTag(R.id.current_layout));
        }
        itemTitle.setText(label);

        childFunction.setTag(identifierTagHelper.getIdentifierTag(item));

        final View finalConvertView = convertView;
        // Posting defers the rectangle work until the row has been laid out; before layout the
        // drawing rects would be empty and the delegates would catch no touches.
        convertView.post(new Runnable() {

            public void run() {

                final View buttonColumn1 = finalConvertView.findViewById(R.id.toggle_column_1);
                final View buttonColumn2 = finalConvertView.findViewById(R.id.toggle_column_2);

                final View button1 = finalConvertView.findViewById(R.id.toggle_button_1);
                final View button2 = finalConvertView.findViewById(R.id.toggle_button_2);

                final Rect rect1 = new Rect();
                buttonColumn1.getDrawingRect(rect1);
                // Each column's rect is converted into the row's coordinates, because a
                // TouchDelegate set on the row compares touches in the row's own coordinate space.
                Rect convertedRect = ViewUtils.convertRect(rect1, buttonColumn1, finalConvertView);

                Rect rect2 = new Rect();
                buttonColumn2.getDrawingRect(rect2);
                Rect convertedRect2 = ViewUtils.convertRect(rect2, buttonColumn2, finalConvertView);

                // A view holds only one TouchDelegate, so the composite combines both delegates
                // and lets touches anywhere in a column reach that column's button.
                TouchDelegateComposite currentTouchDelegate = new TouchDelegateComposite(finalConvertView);
                currentTouchDelegate.addDelegate(new TouchDelegate(convertedRect, button1));
                currentTouchDelegate.addDelegate(new TouchDelegate(convertedRect2, button2));
                finalConvertView.setTouchDelegate(currentTouchDelegate);
            }
        });

        return convertView;
    }

    /**
     * For scenes, button 2 runs the scene and button 1 becomes a favorite toggle whose icon state
     * is 1 when the scene is a favorite and 0 otherwise. If the scene cannot be found, no
     * listeners are set.
     */
    private void setToggleButton(final CommonMenuItem item, View convertView, String symbol) {
        ToggleFunctionButton toggleBtn = getToggleButtonView(item, convertView);

        if (item.getEntity().equals(Entity.SCENE.getValue())) {
            final Scene scene = ApplicationDataService.getInstance().getSceneById(item.getItemId());

            if (scene != null) {
                toggleBtn.setOnClickListener(getSceneToggleButtonClickListener(scene, toggleBtn));

                ToggleFunctionButton favoriteBtn = (ToggleFunctionButton)convertView.findViewById(R.id.toggle_button_1);
                // Keeping the button unfocusable lets the ListView row still receive item clicks.
                favoriteBtn.setFocusable(false);
                favoriteBtn.setOnTouchListener(new FavoritesClickListener(scene));

                if (scene.isFavorite()) {
                    favoriteBtn.setIcon("1656_Favoriten", 1);
                }
                else {
                    favoriteBtn.setIcon("1656_Favoriten", 0);
                }
            }
        }

        // Runs for every entity, and also for scenes that were not found, so button 2 always shows
        // the item's symbol in state 0.
        toggleBtn.setIcon(symbol, 0);
    }

    /**
     * Wraps the scene in a SceneClickListener bound to the activity.
     */
    private View.OnClickListener getSceneToggleButtonClickListener(Scene scene, final ToggleFunctionButton btn) {
        return new SceneClickListener(activity, scene);
    }

    /**
     * Both branches return toggle_button_2; scene rows additionally make it unfocusable.
     */
    private ToggleFunctionButton getToggleButtonView(CommonMenuItem item, View convertView) {
        if (item.getEntity().equals(Entity.SCENE.getValue())) {
            ToggleFunctionButton btn = (ToggleFunctionButton)convertView.findViewById(R.id.toggle_button_2);
            btn.setFocusable(false);
            return btn;
        }

        return (ToggleFunctionButton)convertView.findViewById(R.id.toggle_button_2);
    }

    /**
     * Only the OTAU gateway layout backed by a Gateway gets firmware views; the plain gateway
     * layout is returned as it came.
     */
    private View getGatewayMenuItem(CommonMenuItem item, View convertView) {
        DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(item.getEntity(), item.getItemId());
        if (item.getLayoutId() == R.layout.list_item_gateway_otau && dataObject instanceof Gateway) {
            Gateway g = (Gateway)dataObject;

            boolean isUpgrading = g.firmwareIsUpgrading();

            ProgressBar upgradeProgressBar = (ProgressBar)convertView.findViewById(R.id.progress);
            if (upgradeProgressBar != null) {
                // With firmware status 3, a non-negative progress shows the progress bar, while a
                // negative one (for example -1) shows the indeterminate indicator instead; any
                // other status hides both.
                upgradeProgressBar.setVisibility(g.getFirmwareStatus() == 3 && g.getProgress() >= 0 ? View.VISIBLE : View.GONE);
            }

            ProgressBar activityIndicator = (ProgressBar)convertView.findViewById(R.id.activityIndicator);
            if (activityIndicator != null) {
                activityIndicator.setVisibility(g.getFirmwareStatus() == 3 && g.getProgress() < 0 ? View.VISIBLE : View.GONE);
            }

            TextView versionLabel = (TextView)convertView.findViewById(R.id.version_label);
            if (versionLabel != null) {
                // Status 4 replaces the firmware text with the "upgrade failed" string; the label
                // is hidden while firmwareIsUpgrading is true.
                String version = g.getFirmwareStatus() == 4 ? getFragment().getString(R.string.str_upgrade_failed) : g.getFirmware();

                versionLabel.setText(version);
                versionLabel.setVisibility(isUpgrading ? View.GONE : View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Binds the "color" row of a gateway: the stored color index is zero-based, so index 0 is
     * labeled "1", and the icon is an oval filled with the display color at that index, with a 1
     * dp black outline.
     */
    private View getBoxMenuItem(CommonMenuItem item, View convertView) {
        DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(item.getEntity(), item.getItemId());
        if (dataObject instanceof Gateway) {
            Gateway g = (Gateway)dataObject;
            int colorIndex = g.getColor();

            TextView colorLabel = (TextView)convertView.findViewById(R.id.value);
            ImageView colorIcon = (ImageView)convertView.findViewById(R.id.image);

            if (colorLabel != null) {
                colorLabel.setText("" + (colorIndex+1));
            }
            if (colorIcon != null) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.mutate();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(SmartFrontLedColor.getDisplayColors()[colorIndex]);
                drawable.setStroke(GraphicsUtils.getPixelsFromDp(getActivity(), 1), Color.BLACK);
                colorIcon.setImageDrawable(drawable);
            }
        }
        return convertView;
    }

    /**
     * Runs after a removal has been saved. For sites it makes sure an active site exists again and
     * refreshes the sidebar; for scenes it also tells the view pager its data changed; for other
     * entities it only refreshes the fragment's data.
     */
    private class RemovedItemCallback implements ItemSavedCallback {
        private CommonMenuItem item;

        private RemovedItemCallback(CommonMenuItem item) {
            super();
            this.item = item;
        }

        public void onDataSaved() {
            if (item.getEntity().equals(Entity.SITE.getValue())) {
                List<Site> availableSites;

                // The site list to choose from follows the demo-site setting: all available sites
                // when the demo is shown, only real sites otherwise.
                if (SettingsManager.getInstance().isDemoSiteShown()) {
                    availableSites = ApplicationDataService.getInstance().getAvailableSites();
                }
                else {
                    availableSites = ApplicationDataService.getInstance().getRealSites();
                }

                if (ApplicationDataService.getInstance().getActiveSite() == null && availableSites.size() > 0) {
                    // This case can occour when the current active site does not exist anymore but there are others available
                    // So we set the first one from the available sites as new active site.
                    ApplicationDataService.getInstance().setActiveSite(availableSites.get(0));

                    // The active site is read again after being set, and discovery starts only
                    // when it is not the demo site.
                    if (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                        // Discover gateway on the new site
                        CommonApplication.getInstance().discover(true);
                    }
                }

                fragment.refreshData();
                activity.populateSidebarMenu();
            }
            else if (item.getEntity().equals(Entity.SCENE.getValue())) {
                fragment.refreshData();
                ContextUtils.sendLocalBroadcast("ch.feller.common.onViewPagerDataChanged", fragment.getMainActivity());
            }
            else {
                fragment.refreshData();
            }
        }
    }

    /**
     * Builds a RemoveItemClickListener with a RemovedItemCallback and calls its onClick with null
     * and 0 right away, instead of attaching it to a view.
     */
    @Override
    public void onItemRemoveClicked(PropertyListAdapterItem item) {
        CommonMenuItem deleteItem = (CommonMenuItem)item;

        RemoveItemClickListener deleteButtonClickListener = new RemoveItemClickListener(fragment, deleteItem, new RemovedItemCallback(deleteItem));
        deleteButtonClickListener.onClick(null, 0);
    }

    /**
     * Only items whose entity is a site are looked up; every other item, including one with a null
     * entity, counts as not a demo site.
     */
    public boolean isDemoSite(CommonMenuItem item) {
        if (item.getEntity() != null && item.getEntity().equals(Entity.SITE.getValue())) {
            Site site = ApplicationDataService.getInstance().getSiteById(item.getItemId());
            return site.isDemoSite();
        }

        return false;
    }

    /**
     * Configures an inline text field: input type and length limits from the key and entity, a
     * callback that enables the apply button and saves on focus loss, and the initial text read
     * from stored data or from the item.
     */
    private void setupEditText(final CommonMenuItem item, final SettingsTextField itemTitle) {
        if (item.getKey() != null && item.getKey().toLowerCase().contains("password")) {
            // The password variation bit is ORed into the current type, and password fields allow
            // up to 55 characters.
            itemTitle.setInputType(itemTitle.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            itemTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(55)});
            itemTitle.setHint(R.string.str_enter_password);
        }
        else if (!CommonApplication.isZeptrion()) {
            // Non-password fields are capped at 32 characters unless the app is Zeptrion, where
            // this method adds no length filter.
            itemTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        }

        if (item.getEntity().equals("Network")) {
            Network network = ApplicationDataService.getInstance().getNetworkById(item.getItemId());

            if (network != null) {
                // The whole variation mask is cleared first because the two password variations
                // are different values within the same field; ORing one onto the other would yield
                // a different variation. Word capitalization is removed as well.
                int inputType = itemTitle.getInputType() & ~InputType.TYPE_MASK_VARIATION & ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;

                if (network.getShowPasswords() > 0) {
                    // Example: getShowPasswords of 1 gives visible password text, and 0 masks it.
                    inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
                else {
                    inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                itemTitle.setInputType(inputType);
            }
        }

        itemTitle.setTypeface(GraphicsUtils.getLightFont(activity));
        itemTitle.setCallback(new SettingsTextFieldCallback() {

            public void onTextChanged() {

                // Whitespace-only text counts as empty, so "  " disables the apply button.
                if (itemTitle.getText().toString().trim().length() > 0) {
                    fragment.setApplyButtonEnabled(true);
                }
                else {
                    fragment.setApplyButtonEnabled(false);
                }
            }

            // The branches below are separate ifs keyed on the item's entity, so at most one
            // entity branch matches. Each one looks up its object by item id and skips silently
            // when it is missing.
            public void onFocusLost() {

                // Save the new title to the database
                String newTitle = itemTitle.getText().toString();
                item.setValue(newTitle);
                boolean labelChanged = false;

                // Set entity name by item's value
                if (item.getEntity().equals(Entity.SWITCH.getValue())) {
                    long switchId = item.getItemId();
                    ch.feller.common.data.Switch currentSwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
                    // Nothing happens when the title is unchanged. In Zeptrion mode the new title
                    // goes out as an Action through the synchronization manager and labelChanged
                    // stays false; otherwise the switch is updated locally and a data-changed
                    // broadcast is sent.
                    if (currentSwitch != null && !newTitle.equals(currentSwitch.getTitle())) {
                        if (CommonApplication.isZeptrion()) {
                            // Rename command sent to the device
                            Action cmd = new Action(currentSwitch, 10000);
                            cmd.setParameter(itemTitle.getText().toString());
                            CommonApplication.getInstance().getSynchronizationManager().pushCommand(cmd);
                        }
                        else {
                            currentSwitch.setTitle(newTitle);
                            ApplicationDataService.getInstance().updateSwitch(currentSwitch);

                            ContextUtils.sendLocalBroadcast("ch.feller.common.onDataChanged", fragment.getMainActivity());
                            labelChanged = true;
                        }
                    }
                }

                if (item.getEntity().equals(Entity.SCENE.getValue())) {
                    long sceneId = item.getItemId();
                    Scene currentScene = ApplicationDataService.getInstance().getSceneById(sceneId);
                    // An unchanged title is ignored; a change saves the scene and sends both an
                    // object-specific data-changed broadcast and a view-pager broadcast.
                    if (currentScene != null && !newTitle.equals(currentScene.getTitle())) {
                        currentScene.setTitle(newTitle);
                        ApplicationDataService.getInstance().updateScene(currentScene);

                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCENE.getValue(), sceneId, fragment.getMainActivity());
                        ContextUtils.sendLocalBroadcast("ch.feller.common.onViewPagerDataChanged", fragment.getMainActivity());
                        labelChanged = true;
                    }
                }

                if (item.getEntity().equals(Entity.ROOM.getValue())) {
                    long roomId = item.getItemId();
                    Room currentRoom = ApplicationDataService.getInstance().getRoomById(roomId);
                    if (currentRoom != null && !newTitle.equals(currentRoom.getTitle())) {
                        currentRoom.setTitle(newTitle);
                        ApplicationDataService.getInstance().updateRoom(currentRoom);

                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.ROOM.getValue(), roomId, fragment.getMainActivity());
                        labelChanged = true;
                    }
                }

                // Network rows are saved even when nothing differs. Only the "password" and
                // "title" keys change a field; any other key still calls updateNetwork with the
                // network unchanged.
                if (item.getEntity().equals(Entity.NETWORK.getValue())) {
                    long networkId = item.getItemId();
                    Network currentNetwork = ApplicationDataService.getInstance().getNetworkById(networkId);
                    if (currentNetwork != null) {
                        if (item.getKey().equals("password")) {
                            currentNetwork.setPassword(newTitle);
                        } else if (item.getKey().equals("title")) {
                            currentNetwork.setTitle(newTitle);
                        }

                        ApplicationDataService.getInstance().updateNetwork(currentNetwork);
                    }
                }

                if (item.getEntity().equals(Entity.GATEWAY.getValue())) {
                    long gatewayId = item.getItemId();
                    Gateway currentGateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                    if (currentGateway != null) {
                        if (item.getKey().equals("username")) {
                            // The flag is set when the stored value is null or different from the
                            // new text, and it is never cleared here, so one changed field keeps
                            // it true until setUsernameOrPasswordChanged resets it.
                            if (currentGateway.getUsername() == null || !(currentGateway.getUsername().equals(newTitle))) {
                                ListViewAdapter.this.usernameOrPasswordChanged = true;
                            }

                            currentGateway.setUsername(newTitle);
                        }
                        else if (item.getKey().equals("password")) {
                            if (currentGateway.getPassword() == null || !(currentGateway.getPassword().equals(newTitle))) {
                                ListViewAdapter.this.usernameOrPasswordChanged = true;
                            }

                            currentGateway.setPassword(newTitle);
                        }
                        else if (item.getKey().equals("address")) {
                            currentGateway.setAddress(newTitle);
                            currentGateway.setUrl("http://" + newTitle + "/");
                        }
                        else if (item.getKey().equals("url")) {
                            currentGateway.setUrl(newTitle);
                        }
                        else if (item.getKey().equals("title")) {
                            currentGateway.setTitle(newTitle);
                        }

                        ApplicationDataService.getInstance().updateGateway(currentGateway);
                    }
                }

                if (item.getEntity().equals(Entity.SITE.getValue())) {
                    long siteId = item.getItemId();
                    Site currentSite = ApplicationDataService.getInstance().getSiteById(siteId);
                    // The site title is always set on the object, but the item title, the sidebar
                    // and the current-site setting are updated only when updateSite reports at
                    // least one changed row.
                    if (currentSite != null) {
                        currentSite.setTitle(newTitle);
                        int changedRows = ApplicationDataService.getInstance().updateSite(currentSite);

                        if (changedRows > 0) {
                            item.setTitle(newTitle);
                            activity.populateSidebarMenu();
                            SettingsManager.getInstance().setCurrentSite(currentSite, getActivity());
                        }
                    }
                }

                if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
                    long schedulerId = item.getItemId();
                    Scheduler currentScheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerId);
                    // Scheduler renames broadcast a data change but do not set labelChanged, so
                    // the fragment's main label is left alone.
                    if (currentScheduler != null && !newTitle.equals(currentScheduler.getTitle())) {
                        currentScheduler.setTitle(newTitle);
                        ApplicationDataService.getInstance().updateScheduler(currentScheduler);

                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), schedulerId, fragment.getMainActivity());
                    }
                }

                // Items with no entity but a key are local settings stored in default shared
                // preferences under "<group identifier>_<key>"; for example, identifier "abc" and
                // key "x" give "abc_x".
                if (item.getEntity().length() == 0 && item.getKey() != null && item.getKey().length() > 0) {
                    // local settings
                    String groupId = fragment.getClickableItemTag().getIdentifier();
                    String key = groupId + "_" + item.getKey();

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.getMainActivity().getApplicationContext());
                    sharedPref.edit().putString(key, newTitle).apply();
                }

                // labelChanged is only set by the switch (outside Zeptrion), scene and room
                // branches, and then the fragment's main label and clickable tag take the new
                // title.
                if (labelChanged && fragment != null) {
                    fragment.setMainLabel(newTitle);
                    fragment.getClickableItemTag().setTitle(newTitle);
                }
            }
        });

        // The initial text is the item title, or its value for the dual-text-field layout; when
        // both key and entity are non-empty, the stored string for that entity, id and key is used
        // instead.
        String typedValue = item.getTitle();

        if (item.getLayoutId() == R.layout.settings_dual_text_field) {
            typedValue = item.getValue();
        }

        String textToSet = "";
        if (item.getKey().length() > 0 && item.getEntity().length() > 0) {
            textToSet = ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(item.getEntity(), item.getItemId(), item.getKey());
        } else {
            textToSet = typedValue;
        }

        // The chosen text is resolved as a string resource name, and the field is written only
        // when the result differs from what it already shows, so rebinding does not replace
        // identical text.
        String stringResourceByName = StringUtils.getStringResourceByName(textToSet, activity);
        if ((stringResourceByName == null) || (!stringResourceByName.equals(itemTitle.getText().toString()))) {
            itemTitle.setText(stringResourceByName);
        }
    }

    private void setupSwitchItem(final CommonMenuItem item, final Switch settingsSwitch) {
        // The old listener is removed first because setChecked on a recycled switch would
        // otherwise fire it and write this row's value through another item's listener.
        settingsSwitch.setOnCheckedChangeListener(null);
        if (item.getKey() != null) {
            int value = ApplicationDataService.getInstance().getIntegerForEntityWithIdAndKey(item.getEntity(), item.getItemId(), item.getKey());
            // Any stored value above zero shows as on.
            settingsSwitch.setChecked(value > 0);
        }

        settingsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (item.getKey() != null) {
                    // Save new value to database
                    ApplicationDataService.getInstance().setIntegerForEntityWithIdAndKey(item.getEntity(), item.getItemId(), isChecked ? 1 : 0, item.getKey());
                    ApplicationDataService.getInstance().updateEntityWithId(item.getEntity(), item.getItemId(), false);
                }

                if (item.getValueChangedSelector() != null) {
                    // Call selector
                    try {
                        if (item.getEntity() != null) {
                            // The selector name has its colons removed, so "changed:" becomes
                            // "changed". getMethod then needs a public method on the fragment's
                            // class whose single parameter type is exactly the object's runtime
                            // class.
                            String selectorName = item.getValueChangedSelector().replace(":", "");

                            ApplicationDataService context = ApplicationDataService.getInstance(activity);
                            DataObject object = context.getObjectWithEntityById(item.getEntity(), item.getItemId());

                            if (object != null) {
                                Method selectorMethod = fragment.getClass().getMethod(selectorName, object.getClass());
                                selectorMethod.invoke(fragment, object);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any lookup or invocation failure is only logged; the switch keeps its
                        // new state and the stored value stays saved.
                        Log.e(CommonApplication.LOG_TAG, "Exception handling valueChangedSelector: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Binds a scheduler row: enable toggle, icon and text for the action objects, selected
     * weekdays, and a sorted list of events.
     */
    private View getSchedulerMenuItem(CommonMenuItem item, View convertView) {
        if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
            final Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(item.getItemId());
            if (scheduler != null) {
                // currentState is captured at bind time; a click saves its inverse and then shows
                // a non-cancelable progress dialog while the synchronization manager sends the
                // scheduler.
                final boolean currentState = scheduler.isEnabled();

                ToggleFunctionButton toggleFunctionButton = (ToggleFunctionButton)convertView.findViewById(R.id.toggle_button_scheduler);
                if (toggleFunctionButton != null) {
                    toggleFunctionButton.setIcon(item.getSymbol(), currentState ? 1 : 0);
                    toggleFunctionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set "enabled" locally and show a modal progress dialog while the scheduler is transmitted
                            scheduler.setEnabled(!currentState);
                            ApplicationDataService.getInstance().updateScheduler(scheduler);

                            ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(scheduler.getTitle(), fragment.getString(R.string.str_msg_transmit_scheduler), null);
                            pdf.setCancelable(false);
                            pdf.show(fragment.getFragmentManager(), "ProgressDialogFragment");

                            ApplicationDataService.getInstance().getSiteById(scheduler.getSiteId());
                            CommonApplication.getInstance().getSynchronizationManager().requestUpdateScheduler(scheduler, true);
                        }
                    });
                }

                ImageView actionObjectIcon = (ImageView)convertView.findViewById(R.id.action_objects_icon);
                if (actionObjectIcon != null) {
                    // The action-object icon is the default symbol for the scheduler's function
                    // group.
                    String symbolName = ApplicationDataService.getInstance().getFunctionsMenuKnxService().defaultSymbolForFunction(scheduler.getGroup());
                    Bitmap actionObjectIconBitmap = GraphicsUtils.getIconBitmapFromAsset("icons", symbolName, activity);
                    actionObjectIcon.setImageBitmap(actionObjectIconBitmap);
                }

                TextView actionObjectLabel = (TextView)convertView.findViewById(R.id.action_objects_label);
                if (actionObjectLabel != null) {
                    actionObjectLabel.setText(ApplicationDataService.getInstance().stringWithActionObjectsForScheduler(scheduler));
                }

                ImageView daysIcon = (ImageView)convertView.findViewById(R.id.days_icon);
                if (daysIcon != null) {
                    Bitmap daysIconBitmap = GraphicsUtils.getIconBitmapFromAsset("icons", "1458_Tag", activity);
                    daysIcon.setImageBitmap(daysIconBitmap);
                }

                TextView daysLabel = (TextView)convertView.findViewById(R.id.days_label);
                if (daysLabel != null) {

                    // Example: days 0x41 sets the Monday bit 0x01 and the Sunday bit 0x40, so the
                    // label reads the localized Monday and Sunday names joined by ", ".
                    int days = scheduler.getDays();

                    List<String> selectedDays = new ArrayList<String>();

                    // One bit per weekday, Monday being the lowest bit
                    if ((days & 0x01) != 0) {
                        selectedDays.add(activity.getString(R.string.str_mon));
                    }
                    if ((days & 0x02) != 0) {
                        selectedDays.add(activity.getString(R.string.str_tue));
                    }
                    if ((days & 0x04) != 0) {
                        selectedDays.add(activity.getString(R.string.str_wed));
                    }
                    if ((days & 0x08) != 0) {
                        selectedDays.add(activity.getString(R.string.str_thu));
                    }
                    if ((days & 0x10) != 0) {
                        selectedDays.add(activity.getString(R.string.str_fri));
                    }
                    if ((days & 0x20) != 0) {
                        selectedDays.add(activity.getString(R.string.str_sat));
                    }
                    if ((days & 0x40) != 0) {
                        selectedDays.add(activity.getString(R.string.str_sun));
                    }

                    daysLabel.setText(TextUtils.join(", ", selectedDays));
                }

                // Command names for the group; an event's command is turned into an index into
                // this array.
                String[] schedulerCommands = ApplicationDataService.getInstance().schedulerCommandsForGroup(scheduler.getGroup());

                ImageView eventsIcon = (ImageView)convertView.findViewById(R.id.events_icon);
                if (eventsIcon != null) {
                    Bitmap eventsIconBitmap = GraphicsUtils.getIconBitmapFromAsset("icons", "1651_Zeitschaltuhr", activity);
                    eventsIcon.setImageBitmap(eventsIconBitmap);
                }

                TextView eventsLabel = (TextView)convertView.findViewById(R.id.events_label);
                if (eventsLabel != null) {
                    String eventString, separator = "";

                    StringBuilder builder = new StringBuilder();

                    List<SchedulerEvent> events = ApplicationDataService.getInstance().getSchedulerEvents(scheduler);
                    // Events are sorted by SchedulerEvent's natural ordering before they are
                    // listed.
                    Collections.sort(events);

                    for (SchedulerEvent event : events) {
                        int commandIndex = ApplicationDataService.getInstance().schedulerIndexForCommandInGroup(scheduler.getGroup(), event.getCommand());

                        // Events whose command index falls outside the array are left out. The
                        // separator is empty for the first entry, so lines are joined by newlines
                        // with none leading. For example, 7 hours and 5 minutes gives "07:05 "
                        // followed by the command name.
                        if (commandIndex >= 0 && commandIndex < schedulerCommands.length) {
                            String command = schedulerCommands[commandIndex];
                            String time = String.format("%02d:%02d", event.getSwitchTimeHours(), event.getSwitchTimeMinutes());
                            eventString = time + " " + command;
                            builder.append(separator);
                            builder.append(eventString);
                            separator = "\n";
                        }
                    }

                    eventsLabel.setText(builder.toString());
                }
            }
        }

        return convertView;
    }

    /**
     * Binds seven weekday checkboxes to the scheduler's day bitmask, with checkbox i using mask 1
     * << i in Monday-to-Sunday order, the same bits the scheduler row label reads.
     */
    private View getDaySelectionMenuItem(CommonMenuItem item, View convertView) {
        if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
            final Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(item.getItemId());

            if (scheduler != null) {
                int days = scheduler.getDays();

                CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The mask is read again from the scheduler at change time rather than
                        // from the bound value, so successive toggles build on each other.
                        // Example: days 0x01 with Wednesday (0x04) checked becomes 0x05, and
                        // unchecking Monday then gives 0x04.
                        int days = scheduler.getDays();

                        if (isChecked) {
                            days |= ((Integer) buttonView.getTag(R.id.check_box_mask)).intValue();
                        } else {
                            days &= ~((Integer) buttonView.getTag(R.id.check_box_mask)).intValue();
                        }

                        scheduler.setDays(days);
                        ApplicationDataService.getInstance().updateScheduler(scheduler);
                    }
                };

                int checkboxIds[] = {
                        R.id.mon_checkbox, R.id.tue_checkbox, R.id.wed_checkbox,
                        R.id.thu_checkbox, R.id.fri_checkbox, R.id.sat_checkbox,
                        R.id.sun_checkbox
                };

                for (int i = 0; i < checkboxIds.length; i++) {
                    CheckBox checkBox = (CheckBox) convertView.findViewById(checkboxIds[i]);

                    int checkBoxMask = 1 << i;
                    boolean isChecked = (days & checkBoxMask) != 0;

                    checkBox.setChecked(isChecked);
                    // Each box carries its own mask in a tag, which lets one shared listener serve
                    // all seven boxes.
                    checkBox.setTag(R.id.check_box_mask, Integer.valueOf(checkBoxMask));

                    checkBox.setOnCheckedChangeListener(checkedChangeListener);
                }
            }
        }

        return convertView;
    }

    /**
     * Binds a scheduler event row: tapping the value opens a radio-button dialog listing the
     * group's commands with the event's current command preselected.
     */
    private View getSchedulerEventMenuItem(CommonMenuItem item, View convertView) {
        if (item.getEntity().equals(Entity.SCHEDULER_EVENT.getValue())) {
            SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(item.getItemId());

            if (schedulerEvent != null) {
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerEvent.getSchedulerId());

                final String[] commands = ApplicationDataService.getInstance().schedulerCommandsForGroup(scheduler.getGroup());
                final int position = ApplicationDataService.getInstance().schedulerIndexForCommandInGroup(scheduler.getGroup(), schedulerEvent.getCommand());

                View valueContainer = convertView.findViewById(R.id.value_container);
                if (valueContainer != null) {
                    valueContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The dialog gets the list's identifier, the item's entity and id, and
                            // delete and cancel button titles, and it targets the list's fragment
                            // with request code 0.
                            RadioButtonsDialogFragment dialog = RadioButtonsDialogFragment.newInstance(null, position, commands);
                            dialog.getArguments().putString("identifier", getFragment().getClickableItemTag().getIdentifier());
                            dialog.getArguments().putString("entity", item.getEntity());
                            dialog.getArguments().putLong("itemId", item.getItemId());
                            dialog.getArguments().putString("neutralButtonTitle", getFragment().getString(R.string.str_delete));
                            dialog.getArguments().putString("negativeButtonTitle", getFragment().getString(R.string.str_cancel));
                            dialog.setTargetFragment(getFragment(), 0);
                            dialog.show(getFragment().getFragmentManager(), "RadioButtonsDialogFragment");
                        }
                    });
                }
            }
        }
        return convertView;
    }

    /**
     * Returns the adapter's own list, so changes made by callers reach the rows directly.
     */
    public ArrayList<CommonMenuItem> getItems() {
        return items;
    }

    /**
     * Replaces the backing list without notifying the list view.
     */
    public void setItems(ArrayList<CommonMenuItem> items) {
        this.items = items;
    }

    public MainActivity getActivity() {
        return activity;
    }

    @Override
    public CommonFragment getFragment() {
        return fragment;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Becomes true once a gateway username or password edit differs from the stored value; only
     * the setter below clears it.
     */
    public boolean isUsernameOrPasswordChanged() {
        return usernameOrPasswordChanged;
    }

    public void setUsernameOrPasswordChanged(boolean usernameOrPasswordChanged) {
        this.usernameOrPasswordChanged = usernameOrPasswordChanged;
    }
}
