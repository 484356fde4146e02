/*
 * Builds a common configurable screen that can be embedded in the main activity or shown as a
 * dialog. The screen can show a pull-to-refresh list, an optional scene pager, an add-item row,
 * and either its own toolbar or the activity's options menu. Its behaviour is driven by JSON
 * properties read from the ClickableItemTag passed in the arguments. onCreate reads the tag and
 * its flags, and onCreateView inflates the layout and runs initFragment, which calls the
 * overridable hooks initListItems, initHeader, initAddButton and setScenes. Between onResume and
 * onPause two local broadcast receivers route data-change and synchronization messages into
 * refreshData and the handle* hooks. Configured selector strings are dispatched by reflection
 * through runSelector and refresh.
 */
package ch.feller.common.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.helpers.IdentifierTagHelper;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.PullRefreshContainerView;
import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.helpers.IdentifierHelper;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.helpers.ViewPagerHelper;
import ch.feller.common.listeners.AddItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses override the empty hooks (initListItems, refreshData, handleNamedAction,
 * shouldEnableNamedAction) and expose public methods whose names appear as selector strings in the
 * view identifier.
 */
public class CommonFragment extends DialogFragment {
    public static final int PERMISSIONS_REQUEST_CODE_SCAN_RESULTS = 1;
    /**
     * Copied from the tag in onCreate and stays null when no tag is supplied. Several methods read
     * clickableItemTag.getViewIdentifier() directly instead, so both must refer to the same
     * object.
     */
    protected JsonObject viewIdentifier;
    protected View rootView;
    protected PullRefreshContainerView pullToRefreshContainer;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected FrameLayout pagerContainer;
    protected View footerView;
    protected View fragmentToolbar;
    protected View addItem;
    protected View angleController;
    protected ClickableItemTag clickableItemTag;
    protected ArrayList<CommonMenuItem> listItems;
    protected IdentifierHelper identifierHelper;
    protected IdentifierTagHelper identifierTagHelper;
    protected JsonObject pagerSettings;
    protected ViewPager pager;
    protected LinearLayout circles;
    protected ViewPagerHelper viewPagerHelper;
    protected Bundle bundleData;
    protected boolean hasRefreshControl;
    /**
     * Kept separately so that the apply button built later in onResume, and the menu item built in
     * onPrepareOptionsMenu, pick up the latest state set through setApplyButtonEnabled.
     */
    private boolean applyButtonEnabled = true;
    /**
     * Starts from the "refreshOnLoad" property. It is cleared only after a refresh actually
     * starts, so a resume whose refresh returned false retries on the next resume.
     */
    private boolean shouldRefreshOnResume;
    /**
     * Remembers the last non-null host so getMainActivity still returns an activity while
     * getActivity() is null, for example around teardown in onPause and onDestroy.
     */
    private Activity lastActivity;

    /**
     * Returns the current host when attached, otherwise the cached one. It is null only if the
     * fragment was never attached. The cast throws ClassCastException if the host is not a
     * MainActivity.
     */
    public MainActivity getMainActivity() {
        if (getActivity() != null) {
            lastActivity = getActivity();
        }

        return (MainActivity) lastActivity;
    }

    /**
     * Strips every colon, so "apply:" becomes "apply". It then tries three public methods on this
     * class by reflection, and getMethod needs the exact parameter class. First it tries one
     * taking the data object loaded by the tag's entity and id, then one taking the
     * ClickableItemTag. Only if neither ran does it try one with no parameters. Every exception is
     * swallowed, so a missing method or a throwing method just counts as not called. When both
     * one-argument overloads exist, both run. It returns true if any call succeeded.
     */
    public boolean runSelector(String selector) {
        if (selector != null) {
            String strippedSelector = selector.replace(":", "");
            boolean called = false;
            try {
                DataObject item = ApplicationDataService.getInstance().getObjectWithEntityById(clickableItemTag.getEntity(), clickableItemTag.getItemId());

                if (item != null) {
                    Method caller = getClass().getMethod(strippedSelector, item.getClass());

                    caller.invoke(this, item);
                    called = true;
                }
            } catch (Exception ex) {
            }
            // Also try the selector with clickableItemTag
            try {
                Method caller = getClass().getMethod(strippedSelector, clickableItemTag.getClass());

                caller.invoke(this, clickableItemTag);
                called = true;
            } catch (Exception ex) {
            }
            // Nothing called yet, try without params
            if (!called) {
                try {
                    Method caller = getClass().getMethod(strippedSelector);

                    caller.invoke(this);

                    return true;
                } catch (Exception ex) {
                }
            }

            return called;
        }

        return false;
    }

    /**
     * Dispatches on the "infoId" extra, which is read as an int and widened to long. The extras
     * must be present, because they are dereferenced without a check. Terms-not-accepted is
     * treated like a discovery timeout. Any id not listed here is handled as a finished
     * synchronization.
     */
    private BroadcastReceiver synchronizationInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            long infoId = data.getInt("infoId");

            if (infoId == CommonApplication.BUNDLE_ERROR_TERMS_NOT_ACCEPTED) {
                handleDiscoveryTimeout();
            } else if (infoId == CommonApplication.BUNDLE_INFO_DISCOVERY_DID_START) {
                handleDiscoveryStarted();
            } else if (infoId == CommonApplication.BUNDLE_INFO_DISCOVERY_DID_FINISH) {
                handleDiscoveryFinished();
            } else if (infoId == CommonApplication.BUNDLE_INFO_DISCOVER_IP_DID_FINISH) {
                // Only the add-gateway screen follows an IP discovery result. It retargets its tag
                // to the entity and id carried in the broadcast, so the following refreshData
                // shows the item that was just found.
                if (clickableItemTag.getIdentifier().equals("showConfigurationAddGateway")) {
                    clickableItemTag.setEntity(data.getString("entity"));
                    clickableItemTag.setItemId(data.getLong("itemId"));

                    refreshData();
                }
            } else if (infoId == CommonApplication.BUNDLE_ERROR_DISCOVERY_DID_TIMEOUT) {
                handleDiscoveryTimeout();
            } else {
                handleSynchronizationFinished();
            }
        }
    };
    /**
     * The extras are optional. When present, refreshData(entity, itemId) decides whether the
     * change is relevant. The appear selector is re-run on every data-change broadcast, whether or
     * not that filter matched.
     */
    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                String entity = data.getString("entity");
                long itemId = data.getLong("itemId");

                refreshData(entity, itemId);
            }

            String appearSelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "appearSelectorString");
            if (appearSelectorString != null) {
                runSelector(appearSelectorString);
            }
        }
    };

    /**
     * The arguments must carry a tag under "parcelableClickableItemTag", because the flag reads
     * below dereference clickableItemTag without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        identifierHelper = new IdentifierHelper(getMainActivity());
        identifierTagHelper = new IdentifierTagHelper(getMainActivity());
        bundleData = getArguments();

        if (bundleData != null) {
            clickableItemTag = (ClickableItemTag) bundleData.getParcelable("parcelableClickableItemTag");
            if (clickableItemTag != null) {
                viewIdentifier = clickableItemTag.getViewIdentifier();
            }
        }

        // Only an embedded screen contributes to the activity's options menu. As a dialog it uses
        // its own toolbar, which onCreateView looks up.
        if (getShowsDialog() == false)
            // Add the menu to the main activity
            setHasOptionsMenu(true);

        shouldRefreshOnResume = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "refreshOnLoad");
        hasRefreshControl = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasRefreshControl");

        // Setting edit mode here, before onCreateView, means initFragment, initAddButton and the
        // menu methods all already see the forced edit state.
        if (JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "forceEditMode")) {
            clickableItemTag.setInEditMode(true);
        }
    }

    /**
     * A non-null fragmentToolbar is the signal used elsewhere (onResume, setMainLabel,
     * setApplyButtonEnabled) to drive the in-dialog toolbar instead of the activity title and
     * menu. Views must be looked up before initFragment, because its hooks use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundleData) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        if (getShowsDialog()) {
            fragmentToolbar = rootView.findViewById(R.id.fragment_toolbar);
        }

        pullToRefreshContainer = rootView.findViewById(R.id.pull_to_refresh);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        initPagerInterfaceComponents();
        initFragment();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCallbacks();

        // The delayed runnable runs after initFragment has wired the swipe layout. If a discovery
        // is already running it only shows the spinner. Otherwise, when refreshOnLoad is set and
        // refresh() reports work in progress, it shows the spinner and clears the flag so later
        // resumes don't refresh again.
        if (hasRefreshControl) {
            // initFragment is performed on onCreateView, which is called before onResume
            // Use handler to perform refresh after initFragment, adding a delay of 100ms
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CommonApplication.getInstance().getSynchronizationManager().isDiscoveryInProgress()) {
                        setRefreshing(true);
                    } else if (shouldRefreshOnResume) {
                        if (refresh()) {
                            setRefreshing(true);
                            shouldRefreshOnResume = false;
                        }
                    }
                }
            }, 100);
        }

        // Runs on every resume, not just the first, so the configured appear selector can re-sync
        // state each time the screen becomes visible.
        String appearSelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "appearSelectorString");
        if (appearSelectorString != null)
            runSelector(appearSelectorString);

        // The toolbar exists only in dialog mode, so getDialog() below is non-null here. Its
        // window is sized to the overlay dimensions.
        if (fragmentToolbar != null) {
            fragmentToolbar.setVisibility(View.VISIBLE);

            TextView title = fragmentToolbar.findViewById(R.id.toolbar_title);
            final Typeface lightButtonFont = GraphicsUtils.getLightFont(getMainActivity());
            GraphicsUtils.assignFont(title, lightButtonFont);

            ImageButton closeButton = fragmentToolbar.findViewById(R.id.toolbar_back_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close button honours isCancelable, so setCloseButtonEnabled(false)
                    // blocks this path as well as the dialog's own back and outside dismissal.
                    if (isCancelable()) {
                        getMainActivity().onBackPressed();
                    }
                }
            });

            Button applyButton = fragmentToolbar.findViewById(R.id.toolbar_apply_button);

            // The apply button appears only when "applyButtonTitle" names a string resource. Its
            // enabled state is taken from the last setApplyButtonEnabled call.
            String buttonTitle = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "applyButtonTitle");

            if (buttonTitle != null) {
                applyButton.setText(StringUtils.getStringResourceByName(buttonTitle, getMainActivity()));

                applyButton.setEnabled(applyButtonEnabled);

                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleApply();
                    }
                });

                applyButton.setVisibility(View.VISIBLE);
            }

            int width = getResources().getDimensionPixelSize(R.dimen.overlay_width);
            int height = getResources().getDimensionPixelSize(R.dimen.overlay_height);

            getDialog().getWindow().setLayout(width, height);
        }

        // The empty-list text is chosen by identifier first (favourites, functions) and then by
        // configured entity. Any other combination leaves the layout's own text. The gateway
        // message depends on which application variant CommonApplication reports.
        String entity = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "entity");

        TextView emptyViewTextView = rootView.findViewById(android.R.id.empty);

        if (pullToRefreshContainer != null && emptyViewTextView != null) {

            if (clickableItemTag.getIdentifier().equals("showFavorites")) {
                emptyViewTextView.setText(R.string.str_no_favourites);
            } else if (clickableItemTag.getIdentifier().equals("showFunctions")) {
                emptyViewTextView.setText(R.string.str_no_functions);
            } else if (entity != null) {
                if (entity.equals(Entity.SWITCH.getValue()) ||
                        entity.equals(Entity.ACTION_OBJECT.getValue())) {
                    emptyViewTextView.setText(R.string.str_no_consumers);
                } else if (entity.equals(Entity.SCENE.getValue())) {
                    emptyViewTextView.setText(R.string.str_no_scenes);
                } else if (entity.equals(Entity.GATEWAY.getValue())) {
                    if (CommonApplication.isZeptrion())
                        emptyViewTextView.setText(R.string.str_no_zeptrion_gateways);
                    else
                        emptyViewTextView.setText(R.string.str_no_knx_gateways);
                } else if (entity.equals(Entity.NETWORK.getValue())) {
                    emptyViewTextView.setText(R.string.str_no_networks);
                } else if (entity.equals(Entity.ROOM.getValue())) {
                    emptyViewTextView.setText(R.string.str_no_rooms);
                } else if (entity.equals(Entity.SCHEDULER.getValue())) {
                    emptyViewTextView.setText(R.string.str_no_schedulers);
                } else if (entity.equals(Entity.SCHEDULER_EVENT.getValue())) {
                    emptyViewTextView.setText(R.string.str_no_events);
                } else if (entity.equals(Entity.SITE.getValue())) {
                    emptyViewTextView.setText(R.string.str_no_sites);
                }
            }

            final Typeface lightButtonFont = GraphicsUtils.getLightFont(getMainActivity());
            GraphicsUtils.assignFont(emptyViewTextView, lightButtonFont);

            pullToRefreshContainer.setEmptyView(emptyViewTextView);
        }
    }

    /**
     * The layout supplies its own toolbar, so the platform title bar is removed. requestFeature
     * has to run before the dialog's content is set, which is why it is done here at creation.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Focus is cleared and the keyboard closed so that no field keeps the soft keyboard open after
     * the screen leaves. Unregistering pairs with registerCallbacks in onResume, so broadcasts
     * never reach a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (getMainActivity() != null) {
            View currentFocus = getMainActivity().getCurrentFocus();

            if (currentFocus != null) {
                currentFocus.clearFocus();
            }

            ViewUtils.closeKeyboard(getMainActivity());
        }

        unregisterCallbacks();
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * After detaching, this clears the support Fragment's private mChildFragmentManager field by
     * reflection, so a later attach starts without the previous child fragment manager. If that
     * field is absent or inaccessible, the reflection exception is rethrown as a RuntimeException
     * and detaching crashes.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from other screens from accumulating. Inflating R.menu.common
        // supplies the edit and apply items handled in onPrepareOptionsMenu.
        menu.clear();

        inflater.inflate(R.menu.common, menu);

        JsonObject properties = JsonUtils.getProperties(viewIdentifier);

        // In edit mode with "namedActions", the "check all" item is added with order 0. Each named
        // action is then added with item id 0 and order equal to its 1-based position, and that
        // order is how the selection code maps back into the array. For example, ["a","b"] gives
        // orders 1 and 2, and choosing order 2 looks up index 1, "b".
        if (properties.has("namedActions") && isEditMode()) {
            MenuItem item = menu.add(R.string.str_check_all);

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_action_check_all_white);

            JsonArray namedActions = properties.getAsJsonArray("namedActions");
            int index = 1;
            for (JsonElement namedAction: namedActions) {
                String menuActionString = namedAction.getAsString();

                if (menuActionString != null) {
                    menu.add(0, 0, index, StringUtils.getStringResourceByName(menuActionString, getContext()));

                    index++;
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Edit shows unless "hideEditButton" is set or the screen is already editing. Apply shows
        // when "hasApplyButton" is set and the screen is either not editing or in forced edit
        // mode. With edit hidden and apply shown, apply is pinned to the action bar.
        boolean showEdit = !JsonUtils.getBooleanProperty(viewIdentifier, "hideEditButton");
        showEdit = showEdit && !isEditMode();
        boolean forceEdit = JsonUtils.getBooleanProperty(viewIdentifier, "forceEditMode");
        boolean showApply = JsonUtils.getBooleanProperty(viewIdentifier, "hasApplyButton") &&
                (!isEditMode() || forceEdit);

        MenuItem editItem = menu.findItem(R.id.menu_edit);

        if (editItem != null) {
            editItem.setVisible(showEdit);
        }

        MenuItem applyItem = menu.findItem(R.id.menu_apply);

        if (applyItem != null) {
            String buttonTitle = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "applyButtonTitle");

            if (buttonTitle != null) {
                String buttonTitleString = StringUtils.getStringResourceByName(buttonTitle, getMainActivity());
                applyItem.setTitle(buttonTitleString);
                applyItem.setTitleCondensed(buttonTitleString);
            }
            applyItem.setVisible(showApply);

            if (!showEdit && showApply) {
                applyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            applyItem.setEnabled(applyButtonEnabled);
        }

        JsonObject properties = JsonUtils.getProperties(viewIdentifier);

        // Named actions, recognised by an order above 0, are enabled only while at least one list
        // row is checked and the subclass allows that action. The "check all" item at order 0 is
        // left untouched.
        if (properties.has("namedActions") && isEditMode() && getPullToRefresh() != null) {
            boolean enableMenu = getPullToRefresh().getCheckedItemCount() > 0;

            JsonArray namedActions = properties.getAsJsonArray("namedActions");

            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                if (menuItem.getOrder() > 0) {
                    boolean enableItem = enableMenu && shouldEnableNamedAction(namedActions.get(menuItem.getOrder() - 1).getAsString());
                    menuItem.setEnabled(enableItem);
                }
            }
        }
    }

    /**
     * Edit and apply are matched by id. Other items on a screen with "namedActions" are matched by
     * order: order n runs named action n-1, and order 0 toggles the checked rows. For example,
     * with 3 rows of which 2 are checked, every row becomes checked, while with 3 of 3 checked
     * every row is cleared. The toggle branch still falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_edit) {
            handleEdit();

            return true;
        } else if (itemId == R.id.menu_apply) {
            handleApply();

            return true;
        }

        JsonObject properties = JsonUtils.getProperties(viewIdentifier);

        if (properties.has("namedActions")) {
            int namedActionIndex = item.getOrder() - 1;

            if (namedActionIndex >= 0) {
                JsonArray namedActions = properties.getAsJsonArray("namedActions");

                handleNamedAction(namedActions.get(namedActionIndex).getAsString());
            } else {
                boolean allChecked = getPullToRefresh().getCheckedItemCount() == getPullToRefresh().getCount();

                for (int i = 0; i < getPullToRefresh().getCount(); ++i) {
                    getPullToRefresh().setItemChecked(i, !allChecked);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The default implementation only logs. Subclasses override it to act on the checked list
     * rows.
     */
    public void handleNamedAction(String namedAction) {
        Log.e(CommonApplication.LOG_TAG, "Handling named action " + namedAction);
    }

    /**
     * A subclass hook consulted in onPrepareOptionsMenu. Returning false greys out that named
     * action even when rows are checked.
     */
    protected boolean shouldEnableNamedAction(String namedAction) {
        return true;
    }

    /**
     * These action strings must match the senders. onDestroy itself posts
     * "ch.feller.common.onDataChanged" after deleting placeholder records.
     */
    private void registerCallbacks() {
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(dataChangedReceiver, new IntentFilter("ch.feller.common.onDataChanged"));
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(synchronizationInfoReceiver,
                new IntentFilter("ch.feller.common.onSynchronizationInfo"));
    }

    private void unregisterCallbacks() {
        if (dataChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(dataChangedReceiver);
        }

        if (synchronizationInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(synchronizationInfoReceiver);
        }
    }

    /**
     * This is a hook, so subclasses can bind a different pager. It runs before initFragment, which
     * lets setScenes find these views.
     */
    protected void initPagerInterfaceComponents() {
        pager = rootView.findViewById(R.id.view_pager);
        pagerContainer = rootView.findViewById(R.id.pager);
        circles = rootView.findViewById(R.id.circles);
    }

    /**
     * The list container is always made visible. The swipe gesture and its discovery listener are
     * enabled only when "hasRefreshControl" is set and the screen is not editing, or is in forced
     * edit mode. Rows become movable in edit mode unless "disableMoveCells" is set.
     */
    protected void initFragment() {
        boolean forceEdit = JsonUtils.getBooleanProperty(viewIdentifier, "forceEditMode");
        angleController = rootView.findViewById(R.id.angle_controller);

        if (pullToRefreshContainer != null) {
            if (hasRefreshControl && (!isEditMode() || forceEdit)) {
                pullToRefreshContainer.setVisibility(View.VISIBLE);

                if (getSwipeRefreshLayout() != null) {
                    getSwipeRefreshLayout().setEnabled(true);
                }

                setDiscoverOnPullToRefresh();
            } else {
                pullToRefreshContainer.setVisibility(View.VISIBLE);

                if (getSwipeRefreshLayout() != null) {
                    getSwipeRefreshLayout().setEnabled(false);
                }
            }

            boolean editMode = isEditMode() && !JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "disableMoveCells");
            pullToRefreshContainer.setMovable(editMode);
        }

        // The hooks run in this order after the list and swipe state are configured, so subclass
        // list setup already sees the final edit and refresh state.
        initListItems();
        initHeader();
        initAddButton();
        setScenes();

        // Named actions in edit mode switch the list to multiple choice, so rows can be checked,
        // and add a 1-pixel separator divider.
        if (JsonUtils.hasProperty(clickableItemTag.getViewIdentifier(), "namedActions") && isEditMode()) {
            getPullToRefresh().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            getPullToRefresh().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.SEPARATOR_COLOR)));
            getPullToRefresh().setDividerHeight(1);
        }
    }

    public void setHeader() {
        setMainLabel();
    }

    /**
     * setCancelable also controls the toolbar close handler through isCancelable, as well as back
     * and outside dismissal of the dialog.
     */
    public void setCloseButtonEnabled(boolean enable) {
        setCancelable(enable);

        if (fragmentToolbar != null) {
            fragmentToolbar.findViewById(R.id.toolbar_back_button).setEnabled(enable);
        }
    }

    /**
     * In dialog mode the toolbar button is updated directly. Otherwise the options menu is
     * invalidated, so onPrepareOptionsMenu reapplies applyButtonEnabled.
     */
    public void setApplyButtonEnabled(boolean active) {
        applyButtonEnabled = active;

        if (fragmentToolbar != null) {
            View applyButtonContainer = fragmentToolbar.findViewById(R.id.toolbar_apply_button);

            applyButtonContainer.setEnabled(active);
        } else {
            // Refresh action bar
            getMainActivity().invalidateOptionsMenu();
        }
    }

    /**
     * A "title" property, which is a string resource name, takes precedence over the tag's own
     * title. Both are resolved through StringUtils.getStringResourceByName.
     */
    protected void setMainLabel() {
        String mainLabel = JsonUtils.hasProperty(clickableItemTag.getViewIdentifier(), "title") ?
                StringUtils.getStringResourceByName(JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "title"), getMainActivity()) :
                StringUtils.getStringResourceByName(clickableItemTag.getTitle(), getMainActivity());

        setMainLabel(mainLabel);
    }

    /**
     * Dialogs show the title in their own toolbar; embedded screens set the activity title
     * instead.
     */
    public void setMainLabel(String title) {
        if (fragmentToolbar != null) {
            TextView toolbarTitle = fragmentToolbar.findViewById(R.id.toolbar_title);

            toolbarTitle.setText(title);
        } else {
            getMainActivity().setTitle(title);
        }
    }

    protected void initHeader() {
        setHeader();
    }

    /**
     * The row shows only when "addItemTitle" is set, with two exceptions: the IP-entry row
     * requires discovery to be disabled, and the search-and-configure row is hidden on panel
     * devices. For example, "STR_ENTER_IP_OR_HOSTNAME" with discovery enabled stays hidden. Title
     * and click listener are still set when the row is then hidden for edit mode.
     */
    protected void initAddButton() {
        addItem = rootView.findViewById(R.id.add_item);

        if (addItem != null) {
            // Add item
            boolean addItemVisible = false;

            if (viewIdentifier != null) {
                String addItemTitleString = JsonUtils.getStringProperty(viewIdentifier, "addItemTitle");

                if (addItemTitleString != null) {
                    if ((!addItemTitleString.equals("STR_ENTER_IP_OR_HOSTNAME") || SettingsManager.getInstance().isDiscoveryDisabled()) &&
                            (!addItemTitleString.equals("STR_SEARCH_AND_CONFIGURE_DEVICE") || !NetworkUtils.isPanel())) {
                        addItemVisible = true;
                    }
                }

                if (addItemVisible) {
                    String title = StringUtils.getStringResourceByName(addItemTitleString, getMainActivity());
                    Typeface regularFont = GraphicsUtils.getRegularFont(getMainActivity());
                    GraphicsUtils.assignFont(addItem, regularFont);

                    if ((TextView) addItem.findViewById(R.id.child_title) != null) {
                        TextView titleTextView = addItem.findViewById(R.id.child_title);

                        Typeface lightButtonFont = GraphicsUtils.getLightFont(getMainActivity());

                        titleTextView.setTypeface(lightButtonFont);
                        titleTextView.setText(title);
                    }

                    addItem.setOnClickListener(new AddItemClickListener(this, clickableItemTag));

                    addItemVisible = !clickableItemTag.isInEditMode();
                }
            }
            addItem.setVisibility(addItemVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * pagerSettings is rebuilt on each call with an empty "sections" array that initPagerSettings
     * may replace. The previous page index is restored only if the rebuilt adapter still has it.
     * For example, on page 2 with a new count of 2, the index stays at the adapter's default. In
     * edit mode, or without an activity, the pager container is hidden, so pagerContainer must
     * have been found.
     */
    public void setScenes() {
        if (!isEditMode() && getActivity() != null) {
            pagerSettings = new JsonObject();
            pagerSettings.add("sections", new JsonArray());

            initPagerSettings();

            if (pager != null) {
                int currentItem = pager.getCurrentItem();

                viewPagerHelper = new ViewPagerHelper(this, pager, pagerContainer, circles);
                viewPagerHelper.initViewPager(getFragmentManager(), pagerSettings);

                if (currentItem < pager.getAdapter().getCount()) {
                    pager.setCurrentItem(currentItem);
                }
            }
        } else {
            pagerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A subclass hook that fills the list. It runs from initFragment before the header, add button
     * and scene pager are set up.
     */
    public void initListItems() {

    }

    /**
     * Scenes are loaded only for an active site when "showSiteScenes" or "showFavoriteScenes" is
     * set, and favourites win when both are set. Visibility is updated before the query, and
     * results are sorted by Scene's natural order. The scenes that pass the filter form a single
     * section of {sceneId, symbol, title} items. If none pass, the empty "sections" array from
     * setScenes remains.
     */
    public void initPagerSettings() {
        boolean showSiteScenes = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showSiteScenes");
        boolean showFavoriteScenes = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showFavoriteScenes");

        if ((ApplicationDataService.getInstance().getActiveSite() != null) &&
                (showSiteScenes || showFavoriteScenes)) {
            ApplicationDataService.getInstance().updateSceneVisibility(ApplicationDataService.getInstance().getActiveSiteId());

            List<Scene> scenes;

            if (showFavoriteScenes) {
                scenes = ApplicationDataService.getInstance().getVisibleFavoriteScenesForSite(ApplicationDataService.getInstance().getActiveSiteId());
            } else {
                scenes = ApplicationDataService.getInstance().getVisibleScenesForSite(ApplicationDataService.getInstance().getActiveSiteId());
            }

            Collections.sort(scenes);

            // On the per-room screen, the tag's item id is the room id, and a scene is kept if any
            // of its actions targets an object in that room.
            if (clickableItemTag.getIdentifier().equals("showSwitchesPerRoom")) {
                JsonArray sectionItems = new JsonArray();

                for (Scene scene : scenes) {
                    boolean sceneBelongsToRoom = false;

                    for (Action action : ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
                        if (action.getActionObject() != null && action.getActionObject().getRoomId() == clickableItemTag.getItemId()) {
                            sceneBelongsToRoom = true;
                            break;
                        }
                    }

                    if (sceneBelongsToRoom) {
                        JsonObject sectionItem = new JsonObject();

                        sectionItem.add("sceneId", new JsonPrimitive(scene.getId()));
                        sectionItem.add("symbol", new JsonPrimitive(scene.getSymbol()));
                        sectionItem.add("title", new JsonPrimitive(scene.getTitle()));
                        sectionItems.add(sectionItem);
                    }
                }

                if (sectionItems.size() > 0) {
                    JsonArray sections = new JsonArray();
                    JsonObject sectionItem = new JsonObject();
                    sectionItem.add("items", sectionItems);
                    sections.add(sectionItem);
                    pagerSettings.add("sections", sections);
                }
            } else {
                JsonArray sectionItems = new JsonArray();

                for (Scene scene : scenes) {
                    boolean activeRoomExists = false;

                    // Elsewhere, a scene is kept if any of its actions targets an object in an
                    // accessible room whose gateway's active flag is 1.
                    for (Action action : ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
                        if (action.getActionObject() != null) {
                            Room room = action.getActionObject().getRoom();
                            Gateway gateway = action.getActionObject().getGateway();

                            if (room != null && room.getAccessible() > 0 && gateway.getActive() == 1) {
                                activeRoomExists = true;
                                break;
                            }
                        }
                    }

                    if (activeRoomExists) {
                        JsonObject sectionItem = new JsonObject();

                        sectionItem.add("sceneId", new JsonPrimitive(scene.getId()));
                        sectionItem.add("symbol", new JsonPrimitive(scene.getSymbol()));
                        sectionItem.add("title", new JsonPrimitive(scene.getTitle()));
                        sectionItems.add(sectionItem);
                    }
                }

                if (sectionItems.size() > 0) {
                    JsonArray sections = new JsonArray();
                    JsonObject sectionItem = new JsonObject();
                    sectionItem.add("items", sectionItems);
                    sections.add(sectionItem);
                    pagerSettings.add("sections", sections);
                }
            }
        }
    }

    /**
     * An empty default. Subclasses reload their list here. Broadcasts, discovery events and the
     * add-gateway retargeting all end up calling it.
     */
    public void refreshData() {
    }

    /**
     * The screen refreshes when the changed entity equals its configured entity (for any id), when
     * it matches the tag's entity and id exactly, or for a "settings" change on the configuration
     * screen. For example, a screen configured for "Room" refreshes on ("Room", 7) whatever its
     * own id. A null entity never triggers a refresh.
     */
    public void refreshData(String entity, long itemId) {
        if (entity != null && entity.equals(JsonUtils.getStringProperty(viewIdentifier, "entity"))) {
            refreshData();
        } else if ((entity != null && entity.equals(clickableItemTag.getEntity()) && itemId == clickableItemTag.getItemId())) {
            refreshData();
        } else if (clickableItemTag.getIdentifier().equals("showConfiguration") && "settings".equals(entity)) {
            refreshData();
        }
    }

    /**
     * Only shows the spinner. The finish, timeout or synchronization message that follows is what
     * stops it.
     */
    protected void handleDiscoveryStarted() {
        setRefreshing(true);
    }

    /**
     * Reloads data but leaves the spinner as it is. The spinner is stopped only by the timeout and
     * synchronization-finished handlers.
     */
    protected void handleDiscoveryFinished() {
        refreshData();
    }

    protected void handleDiscoveryTimeout() {
        setRefreshing(false);

        refreshData();
    }

    /**
     * Besides stopping the spinner and reloading data, it rebuilds the scene pager so the pager
     * reflects the synchronized scenes.
     */
    protected void handleSynchronizationFinished() {
        setRefreshing(false);

        refreshData();

        setScenes();
    }

    /**
     * Focus is cleared and the keyboard closed before the action. "applySelectorString" is then
     * dispatched through runSelector, or, when absent, the screen is left through back navigation.
     */
    public void handleApply() {
        View currentFocus = getMainActivity().getCurrentFocus();

        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        ViewUtils.closeKeyboard(getMainActivity());

        String applySelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "applySelectorString");

        if (applySelectorString != null) {
            runSelector(applySelectorString);
        } else {
            getMainActivity().onBackPressed();
        }
    }

    /**
     * Opens the same identifier again as a new edit-mode screen for the same entity and id, titled
     * with the current activity title.
     */
    public void handleEdit() {
        ClickableItemTag editTag = new ClickableItemTag(getMainActivity().getTitle().toString(), clickableItemTag.getIdentifier(), false);
        editTag.setEntity(getClickableItemTag().getEntity());
        editTag.setItemId(getClickableItemTag().getItemId());
        editTag.setInEditMode(true);

        getMainActivity().getFragmentHelper().showFragment(this, editTag, true);
    }

    /**
     * Returns true when any back stack entry is named after this screen's identifier. onDestroy
     * uses it to keep records whose screen can still be returned to.
     */
    private boolean isInBackStack() {
        boolean inBackStack = false;

        for (int entryIndex = 0; entryIndex < getFragmentManager().getBackStackEntryCount(); entryIndex++) {
            inBackStack = getFragmentManager().getBackStackEntryAt(entryIndex).getName().equals(clickableItemTag.getIdentifier());

            if (inBackStack) {
                break;
            }
        }

        return inBackStack;
    }

    /**
     * Removes placeholder records left by unfinished screens, but only when no back stack entry
     * still refers to this screen. These are a hidden scene from the add-scene wizard, a network
     * whose title is still empty, and an inaccessible room from the title screen. A data-change
     * broadcast with id 0 follows so lists reload. For the room, the broadcast is sent whatever
     * deleteRoom returns.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Delete unconfigured scene
        if (clickableItemTag.isWizard() && clickableItemTag.getIdentifier().equals("showAddScene") && !isInBackStack()) {
            Scene scene = ApplicationDataService.getInstance().getSceneById(clickableItemTag.getItemId());

            if (scene != null && scene.isHidden()) {
                if (ApplicationDataService.getInstance().deleteScene(scene) > 0) {
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Scene", 0L, getMainActivity());
                }
            }
        } else if (clickableItemTag.getIdentifier().equals("showZeptrionConfigurationWlanNew")) {
            Network network = ApplicationDataService.getInstance().getNetworkById(clickableItemTag.getItemId());

            if (network != null && (network.getTitle().length() == 0) && !isInBackStack()) {
                if (ApplicationDataService.getInstance().deleteNetwork(network) > 0) {
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Network", 0L, getMainActivity());
                }
            }
        } else if (clickableItemTag.getIdentifier().equals("showItemTitle") && (clickableItemTag.getEntity().equals(Entity.ROOM.getValue()))) {
            long roomId = clickableItemTag.getItemId();
            Room room = ApplicationDataService.getInstance().getRoomById(roomId);

            if (room != null && room.getAccessible() == 0 && !isInBackStack()) {
                ApplicationDataService.getInstance().deleteRoom(room);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Room", 0L, getMainActivity());
            }
        }
    }

    public ClickableItemTag getClickableItemTag() {
        return clickableItemTag;
    }

    /**
     * A pull starts refresh(). If that reports no work in progress, the spinner is stopped at
     * once; otherwise it keeps spinning until a discovery or synchronization broadcast clears it.
     */
    protected void setDiscoverOnPullToRefresh() {
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set to false if we perform no refresh
                if (!refresh()) {
                    setRefreshing(false);
                }
            }
        });
    }

    /**
     * With "refreshSelectorString" set, this calls the SynchronizationManager method of that name
     * which takes the item's exact class. It returns true even when the item is missing and
     * nothing is called, and false when reflection fails. Without a selector it starts a discovery
     * and returns whether one is running, so a discovery that did not start yields false and the
     * caller stops the spinner.
     */
    public boolean refresh() {
        String refreshSelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "refreshSelectorString");

        if (refreshSelectorString != null) {
            try {
                String strippedSelector = refreshSelectorString.replace(":", "");
                // Fetch single item
                DataObject item = ApplicationDataService.getInstance().getObjectWithEntityById(clickableItemTag.getEntity(), clickableItemTag.getItemId());

                if (item != null) {
                    SynchronizationManager synchronizationManager = CommonApplication.getInstance().getSynchronizationManager();

                    // Call on refresh selector
                    Method caller = synchronizationManager.getClass().getMethod(strippedSelector, item.getClass());
                    caller.invoke(synchronizationManager, item);
                }

                return true;
            } catch (Exception ex) {
                Log.e(CommonApplication.LOG_TAG, "Exception calling custom refresh selector: " + ex.toString());

                return false;
            }
        } else {
            CommonApplication.getInstance().discover(true);
        }

        // False if no discovery is in progress
        return CommonApplication.getInstance().getSynchronizationManager().isDiscoveryInProgress();
    }

    public View getAngleController() {
        return angleController;
    }

    /**
     * Reads the tag, so it requires a tag from onCreate. forceEditMode has already set this by
     * then.
     */
    public boolean isEditMode() {
        return clickableItemTag.isInEditMode();
    }

    public PullRefreshContainerView getPullToRefresh() {
        return pullToRefreshContainer;
    }

    /**
     * The swipe layout can be absent from the layout, so this wrapper and the refreshing methods
     * below do nothing in that case, and isRefreshing then returns false.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(listener);
        }
    }

    public boolean isRefreshing() {
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }
}
