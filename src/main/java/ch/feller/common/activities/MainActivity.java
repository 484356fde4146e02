/*
 * Sets up the toolbar, the optional navigation drawer and the sidebar when the activity is
 * created. The homepage is shown on the first resume, and again when an intent names an imported
 * site. While the activity is resumed, two local broadcast receivers run: synchronization infos
 * become dialogs, login prompts or steps of smart button programming, and a change of the active
 * site rebuilds the sidebar and returns to the homepage when the shown content belongs to a site.
 * Smart button programming moves through four infos (program requested, program finished,
 * notification finished, store finished), which share the pendingSmartButtonStores counter and one
 * progress dialog tag. Dialogs that repeated infos would open again are shown at most once per
 * tag, and pending fragment transactions are run at once so the tag lookups see them.
 */
package ch.feller.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.MainMenuAdapter;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.menus.MainMenu;
import ch.feller.common.fragments.LoginDialogFragment;
import ch.feller.common.fragments.dialog.EditTextDialogFragment;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.fragments.helpers.FragmentHelper;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Hosts every CommonFragment in R.id.container, builds the sidebar from the main
 * menu and handles the synchronization infos no fragment takes care of. WidgetDetailActivity runs
 * the same code with a layout that has no drawer, so every drawer lookup may find nothing.
 */
public class MainActivity extends BaseActivity implements EditTextDialogFragment.OnTextSavedListener, SimpleDialogFragment.OnDialogDismissedListener {

    /**
     * Fragment tag of the progress dialog shown while a scene is programmed into a smart button.
     */
    private static final String SMART_BUTTON_PROGRESS_DIALOG = "SmartButtonProgressDialogFragment";

    /**
     * Layout set by a subclass before onCreate; 0 selects R.layout.activity_main.
     */
    protected int layoutId;
    /**
     * Set when the next onResume must show the homepage, which happens on a fresh start and after
     * an imported site; onResume clears it once used.
     */
    protected boolean showHomepageOnResume;
    /**
     * Created in onCreate before anything that can call showHomepage, so it is null before
     * onCreate runs.
     */
    protected FragmentHelper fragmentHelper;

    /**
     * These four views are null when the layout lacks them, and every use below checks for that
     * first.
     */
    private DrawerLayout drawerLayout;
    private View drawer;
    private LinearLayout sidebar;
    private TextView toolbarTitle;

    /**
     * True while the content shown belongs to the active site, so a site change leads back to the
     * homepage.
     */
    private boolean contentBelongsToSite;

    /**
     * Smart button stores requested and not yet finished.
     */
    private int pendingSmartButtonStores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (layoutId == 0) {
            layoutId = R.layout.activity_main;
        }
        setContentView(layoutId);

        // The toolbar is optional as well; without it neither the custom title nor the navigation
        // button is set up.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                // The title goes to the toolbar's own TextView (see onTitleChanged).
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                GraphicsUtils.assignFont(toolbarTitle, GraphicsUtils.getLightFont(this));
            }
        }

        fragmentHelper = new FragmentHelper(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.left_drawer);
        sidebar = (LinearLayout) findViewById(R.id.sidebar);

        // Drawer width and navigation button are set up only when both drawer views exist.
        if (drawerLayout != null && drawer != null) {
            ViewGroup.LayoutParams layoutParams = drawer.getLayoutParams();
            layoutParams.width = CommonApplication.getSlidingMenuWidth(this);
            drawer.setLayoutParams(layoutParams);

            if (toolbar != null) {
                toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
                toolbar.setNavigationContentDescription(R.string.str_open_menu);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (isNavigationDrawerOpen()) {
                            closeNavigationDrawer();
                        } else {
                            // Both drawer views are non-null here, because this listener is set
                            // only inside the check above.
                            drawerLayout.openDrawer(drawer, false);
                        }
                    }
                });
            }
        }

        // Called even without a drawer; populateSidebarMenu returns at once when the sidebar view
        // is missing.
        populateSidebarMenu();

        // A recreated activity keeps the fragments it had.
        showHomepageOnResume = savedInstanceState == null;

        if (savedInstanceState == null) {
            // Only a fresh start reads the launching intent, so recreating the activity does not
            // activate the imported site a second time.
            handleImportedSite(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest intent instead of the one that started
        // the activity.
        setIntent(intent);

        // An imported site here sets showHomepageOnResume, and the homepage then follows in the
        // onResume that comes after onNewIntent.
        handleImportedSite(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so infos sent while the activity is paused
        // are not handled by it.
        LocalBroadcastManager.getInstance(this).registerReceiver(synchronizationInfoReceiver, new IntentFilter(CommonApplication.INTENT_SYNCHRONIZATION_INFO));
        LocalBroadcastManager.getInstance(this).registerReceiver(activeSiteChangedReceiver, new IntentFilter(CommonApplication.INTENT_ACTIVE_SITE_CHANGED));

        if (showHomepageOnResume) {
            // Cleared before showing, so a later resume does not reset the back stack again.
            showHomepageOnResume = false;
            showHomepage();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; each receiver is registered once per resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizationInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activeSiteChangedReceiver);

        super.onPause();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        // Without the custom title view, the action bar keeps showing the title itself, because
        // its own title display was only turned off when that view exists.
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        // Like WidgetDetailActivity, the last back-stack entry closes the activity rather than
        // leaving an empty container.
        if (isNavigationDrawerOpen()) {
            closeNavigationDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // With more than one entry, popping still leaves a screen in the container; the
            // keyboard is then closed so it does not stay over the screen now shown.
            super.onBackPressed();

            ViewUtils.closeKeyboard(this);
        } else {
            // Zero or one back-stack entry: the activity closes.
            finish();
        }
    }

    public FragmentHelper getFragmentHelper() {
        return fragmentHelper;
    }

    /**
     * Cells in one row of a scene pager page.
     */
    public int getViewPagerPageItemsCount() {
        return isLargeScreen() ? 8 : 4;
    }

    public void setContentBelongsToSite(boolean belongsToSite) {
        // Read by activeSiteChangedReceiver; showHomepage and the password path set it from the
        // tag of the screen they show.
        this.contentBelongsToSite = belongsToSite;
    }

    /**
     * The drawer opens and closes without a slide, so it is in its new state at once.
     */
    public void closeNavigationDrawer() {
        // Does nothing when there is no drawer or it is already closed.
        if (isNavigationDrawerOpen()) {
            drawerLayout.closeDrawer(drawer, false);
        }
    }

    private boolean isNavigationDrawerOpen() {
        // False whenever either drawer view is missing, so callers need no null checks of their
        // own.
        return drawerLayout != null && drawer != null && drawerLayout.isDrawerOpen(drawer);
    }

    /**
     * Rebuilds the sidebar: every visible main menu group with its entries. The sites are listed
     * at the group's "Switch" entry, which MainMenuAdapter itself hides.
     */
    public void populateSidebarMenu() {
        // Layouts without a drawer have no sidebar, so nothing is built.
        if (sidebar == null) {
            return;
        }

        // Rebuilt from scratch each time, so calling it again after a site change or an import
        // does not duplicate rows.
        sidebar.removeAllViews();

        List<MainMenu> mainMenu = getVisibleMainMenu();
        // The demo site is listed only when the settings say to show it.
        List<Site> sites = SettingsManager.getInstance().isDemoSiteShown() ? ApplicationDataService.getInstance().getAvailableSites() : ApplicationDataService.getInstance().getRealSites();
        MainMenuAdapter mainMenuAdapter = new MainMenuAdapter(this, mainMenu, sites);

        for (int groupPosition = 0; groupPosition < mainMenu.size(); groupPosition++) {
            sidebar.addView(mainMenuAdapter.getGroupHeader(groupPosition));

            List<CommonMenuItem> items = mainMenu.get(groupPosition).getItems();
            // A group without items still gets its header row.
            if (items == null) {
                continue;
            }

            for (int childPosition = 0; childPosition < items.size(); childPosition++) {
                CommonMenuItem item = items.get(childPosition);
                // A null item is not skipped, so the adapter's child row at that position is still
                // added; only a non-null item whose show key reads false is left out.
                if (item != null && !isShown(item.getShowKey())) {
                    continue;
                }

                sidebar.addView(mainMenuAdapter.getGroupChild(groupPosition, childPosition));

                // Each site gets its own row right after the switch entry, in the order the data
                // service returns the sites.
                if (item != null && item.getEntity().equals(Entity.SWITCH.getValue())) {
                    for (Site site : sites) {
                        sidebar.addView(mainMenuAdapter.getGroupSiteChild(site.getId()));
                    }
                }
            }
        }
    }

    /**
     * Shows the first entry of the sidebar that opens a screen, as the only entry of the back
     * stack.
     */
    public void showHomepage() {
        // Null when no entry qualifies; the container is then left as it is, but the drawer is
        // still closed.
        ClickableItemTag tag = getHomepageTag();

        if (tag != null) {
            setContentBelongsToSite(tag.isBelongsToSiteMenu());
            fragmentHelper.showFragment(tag, false);
        }

        closeNavigationDrawer();
    }

    public void showCommunicationErrorDialog(String title, String message) {
        // Unlike showDialogOnce, this does not check for an existing dialog with the tag, so each
        // call shows another dialog.
        SimpleDialogFragment.newInstance(title, message, getString(R.string.str_ok)).show(getSupportFragmentManager(), "SimpleDialogFragment");
    }

    /**
     * Receives the configuration password asked for by ItemClickListener.
     */
    @Override
    public void onTextSaved(Fragment fragment, int requestCode, String text) {
        // Other request codes are ignored.
        if (requestCode == CommonApplication.REQUEST_CODE_PUSH_PASSWORD_ENTERED) {
            // The tag of the screen to open travels in the arguments of the password dialog.
            ClickableItemTag tag = (ClickableItemTag) fragment.getArguments().getParcelable(CommonApplication.BUNDLE_PARCELABLE_CLICKABLE_ITEM_TAG);

            // text.equals returns false for a null password, so with no password stored every
            // entry is reported as wrong; a null tag also leads to the wrong-password dialog.
            if (tag != null && text.equals(SettingsManager.getInstance().getConfigurationPassword())) {
                // The site flag changes only when the tag reports it as valid; otherwise the
                // previous value stays.
                if (tag.isBelongsToSiteMenuValid()) {
                    setContentBelongsToSite(tag.isBelongsToSiteMenu());
                }
                fragmentHelper.showFragment(tag, true);

                closeNavigationDrawer();
            } else {
                SimpleDialogFragment.newInstance(getString(R.string.str_configuration_password), getString(R.string.str_msg_wrong_password),
                        getString(R.string.str_ok)).show(getSupportFragmentManager(), "SimpleDialogFragment");
            }
        }
    }

    /**
     * Receives the answer to the firmware update prompt; other dialogs reporting here are ignored.
     */
    @Override
    public void onDialogDismissed(Fragment fragment, int requestCode, int status) {
        // The firmware dialog uses this info id as its request code (see the receiver), and only
        // its positive button leads on.
        if (requestCode == CommonApplication.BUNDLE_INFO_FIRMWARE_NEEDS_UPDATE && status == DialogInterface.BUTTON_POSITIVE) {
            // Opens the gateway list of the active site for the update; this tag has no title.
            ClickableItemTag tag = new ClickableItemTag(null, "showGatewaysForFirmwareUpdate", false);
            tag.setEntity(Entity.SITE.getValue());
            tag.setItemId(ApplicationDataService.getInstance().getActiveSiteId());

            fragmentHelper.showFragment(tag, true);
        }
    }

    private List<MainMenu> getVisibleMainMenu() {
        List<MainMenu> visibleMainMenu = new ArrayList<>();
        // Only the KNX main menu is read; a null menu gives an empty list.
        List<MainMenu> mainMenu = ApplicationDataService.getInstance().getMainMenuService().getMainMenuKnx();

        if (mainMenu != null) {
            for (MainMenu group : mainMenu) {
                // Groups are dropped when they are hidden or when their show key reads false.
                if (!group.isHidden() && isShown(group.getShowKey())) {
                    visibleMainMenu.add(group);
                }
            }
        }

        return visibleMainMenu;
    }

    /**
     * Same rule as the rows of IdentifierHelper: no key shows the entry, a missing key hides it, an
     * int key shows it when non-zero.
     */
    private boolean isShown(String showKey) {
        if (showKey == null) {
            return true;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // A boolean stored under the key decides directly, and a missing key gives the default
            // false.
            return preferences.getBoolean(showKey, false);
        } catch (ClassCastException cce) {
            try {
                // For example, a stored int 2 shows the entry and a stored 0 hides it.
                return preferences.getInt(showKey, 0) != 0;
            } catch (ClassCastException cce2) {
                // Any other stored type, such as a string, shows the entry.
                return true;
            }
        }
    }

    /**
     * The tag of the first visible sidebar entry with a screen, built as MainMenuAdapter builds it.
     * Site menu entries count only while a site is active, and entries behind the configuration
     * password are skipped while one is set.
     */
    private ClickableItemTag getHomepageTag() {
        boolean siteActive = ApplicationDataService.getInstance().getActiveSite() != null;
        String password = SettingsManager.getInstance().getConfigurationPassword();
        // An empty password counts as not set.
        boolean passwordSet = password != null && password.length() > 0;

        for (MainMenu group : getVisibleMainMenu()) {
            // Site groups count only while a site is active, and groups without items are passed
            // over.
            if ((group.isBelongsToSiteMenu() && !siteActive) || group.getItems() == null) {
                continue;
            }

            for (CommonMenuItem item : group.getItems()) {
                // Null entries, hidden entries and the switch entry, which only heads the site
                // list, cannot become the homepage.
                if (item == null || !isShown(item.getShowKey()) || item.getEntity().equals(Entity.SWITCH.getValue())) {
                    continue;
                }

                String identifier = item.getPushIdentifier();
                // An empty push identifier opens nothing. While a password is set, the homepage
                // never lands on the configuration or developer screen.
                if (identifier.length() == 0 || (passwordSet && (identifier.equals("showConfiguration") || identifier.equals("showDeveloper")))) {
                    continue;
                }

                ClickableItemTag tag = new ClickableItemTag(item.getTitle(), identifier, false);
                tag.setBelongsToSiteMenu(group.isBelongsToSiteMenu());
                tag.setReplacesFragment(true);

                return tag;
            }
        }

        // Reached, for example, when only site groups have entries and no site is active.
        return null;
    }

    /**
     * Makes the site imported by ImportDataActivity the active one and shows its homepage.
     */
    private void handleImportedSite(Intent intent) {
        // The extra holds the site id; the default 0 applies only if the extra is present but not
        // a long.
        if (intent != null && intent.hasExtra("ImportedSite")) {
            Site site = ApplicationDataService.getInstance().getSiteById(intent.getLongExtra("ImportedSite", 0));

            if (site != null) {
                ApplicationDataService.getInstance().setActiveSite(site);
                // Rebuilt so the sidebar matches the newly active site.
                populateSidebarMenu();

                // The homepage is deferred to onResume, which follows both onCreate and
                // onNewIntent.
                showHomepageOnResume = true;
            }
        }
    }

    /**
     * Shows a dialog unless one with the same tag is already there, as repeated discoveries send
     * the same info again.
     */
    private void showDialogOnce(DialogFragment dialogFragment, String tag) {
        // A dialog with this tag already present means the info was handled and is still on
        // screen.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            dialogFragment.show(getSupportFragmentManager(), tag);
            // Added now, so an info arriving in the same loop finds it.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void showScreenAsDialogOnce(String title, String identifier) {
        // The identifier serves as the fragment tag, so a repeated info does not open the screen a
        // second time while one with that tag exists.
        if (getSupportFragmentManager().findFragmentByTag(identifier) == null) {
            ClickableItemTag tag = new ClickableItemTag(title, identifier, false);
            tag.setShowAsDialog(true);

            fragmentHelper.showFragment(null, tag, true);
            // As in showDialogOnce, the screen is added now so an info arriving in the same loop
            // finds it.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void dismissDialog(String tag) {
        // A dialog shown right after its request starts may still wait in a pending transaction
        // when the answer arrives.
        getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        // A missing tag or a fragment that is not a dialog is left alone; dismissAllowingStateLoss
        // does not throw after the state has been saved.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    private String getNotReachableMessage(List<Integer> failedGateways) {
        String message = getString(R.string.str_msg_gateway_not_reachable);

        // For example, if the titles come back as "Hall", the message ends in " (Hall)"; a null
        // list or empty titles leave the base message.
        String gatewayTitles = failedGateways != null ? ApplicationDataService.getInstance().gatewayTitlesFromIdArray(failedGateways) : "";
        if (gatewayTitles.length() > 0) {
            message += " (" + gatewayTitles + ")";
        }

        return message;
    }

    private void handleSmartButtonInfo(int infoId, Intent intent) {
        ApplicationDataService dataService = ApplicationDataService.getInstance();
        // The scene stored by an earlier program request supplies the dialog title for the later
        // infos; without one, the generic program title is used.
        Scene scene = dataService.getSceneForSmartButton();
        String title = scene != null ? StringUtils.getStringResourceByName(scene.getTitle(), this) : getString(R.string.str_program);
        ArrayList<Integer> successGateways = intent.getIntegerArrayListExtra(CommonApplication.BUNDLE_INFO_SUCCESS_GATEWAYS);
        ArrayList<Integer> failGateways = intent.getIntegerArrayListExtra(CommonApplication.BUNDLE_INFO_FAIL_GATEWAYS);

        if (infoId == CommonApplication.BUNDLE_INFO_SMART_BUTTON_PROGRAM_REQUESTED) {
            // A new request replaces the scene read above with the requested one.
            scene = dataService.getSceneById(intent.getLongExtra(CommonApplication.BUNDLE_ITEM_ID, 0));

            // The program request goes to the active site, so without one nothing starts.
            if (scene != null && dataService.getActiveSite() != null) {
                dataService.setSceneForSmartButton(scene);
                // Reset so stores left over from an earlier run do not count in this one.
                pendingSmartButtonStores = 0;

                ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(StringUtils.getStringResourceByName(scene.getTitle(), this),
                        getString(R.string.str_msg_smart_button_press), null);
                // Not cancelable: only dismissDialog in this flow closes it.
                dialog.setCancelable(false);
                showDialogOnce(dialog, SMART_BUTTON_PROGRESS_DIALOG);

                CommonApplication.getInstance().getSynchronizationManager().requestSmartButtonProgram(dataService.getActiveSite(), true);
            }
        } else if (infoId == CommonApplication.BUNDLE_INFO_SMART_BUTTON_PROGRAM_DID_FINISH) {
            // The devices in programming mode now wait for a smart button to be pressed.
            if (successGateways != null && successGateways.size() > 0) {
                // Only the gateways that accepted programming mode are asked to report a pressed
                // button.
                CommonApplication.getInstance().getSynchronizationManager().requestSmartButtonNotification(successGateways);
            } else {
                // No gateway succeeded: the progress dialog closes and the failing gateways are
                // named.
                dismissDialog(SMART_BUTTON_PROGRESS_DIALOG);
                showCommunicationErrorDialog(title, getNotReachableMessage(failGateways));
            }
        } else if (infoId == CommonApplication.BUNDLE_INFO_SMART_BUTTON_NOTIFICATION_DID_FINISH) {
            if (intent.hasExtra(CommonApplication.BUNDLE_ENTITY)) {
                // A smart button was pressed on this gateway: store the scene there.
                Gateway gateway = dataService.getGatewayById(intent.getLongExtra(CommonApplication.BUNDLE_ITEM_ID, 0));

                // The scene is the one stored at the request; without it, or with an unknown
                // gateway, the press is ignored.
                if (gateway != null && scene != null) {
                    // Counted before the request so that store finishes can tell when the last one
                    // is answered. Example: presses on two gateways raise it to 2; the first store
                    // finish lowers it to 1 and keeps the dialog; the second lowers it to 0 and
                    // closes it.
                    pendingSmartButtonStores++;
                    CommonApplication.getInstance().getSynchronizationManager().requestSmartButtonStore(gateway, scene);
                }
            } else if (pendingSmartButtonStores == 0) {
                // Every device has answered and none had a smart button pressed.
                dismissDialog(SMART_BUTTON_PROGRESS_DIALOG);
                showCommunicationErrorDialog(title, getString(R.string.str_msg_smart_button_not_pressed));
            }
        } else if (infoId == CommonApplication.BUNDLE_INFO_SMART_BUTTON_STORE_DID_FINISH) {
            pendingSmartButtonStores--;

            if (pendingSmartButtonStores <= 0) {
                // A finish that arrives with nothing pending would leave -1, so the counter is
                // reset to keep the next run's count correct.
                pendingSmartButtonStores = 0;
                dismissDialog(SMART_BUTTON_PROGRESS_DIALOG);

                // The message depends only on the fail list of the store finish that brings the
                // count to zero.
                if (failGateways != null && failGateways.size() > 0) {
                    showCommunicationErrorDialog(title, getNotReachableMessage(failGateways));
                } else {
                    // The success message uses the same dialog helper as the errors.
                    showCommunicationErrorDialog(title, getString(R.string.str_msg_smart_button_stored));
                }
            }
        }
    }

    /**
     * Dispatches on the info id in the broadcast; an id with no case is ignored.
     */
    private BroadcastReceiver synchronizationInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int infoId = intent.getIntExtra(CommonApplication.BUNDLE_INFO_ID, 0);

            switch (infoId) {
                case CommonApplication.BUNDLE_INFO_DISCOVERY_DID_FINISH:
                    // Only a KNX discovery reports the gateways it added; they wait to be confirmed.
                    long[] addedGateways = intent.getLongArrayExtra(CommonApplication.BUNDLE_ADDED_GATEWAYS);
                    if (addedGateways != null && addedGateways.length > 0) {
                        // Opened once even when several discoveries add gateways before it is
                        // closed.
                        showScreenAsDialogOnce("STR_NEW_GATEWAY", "showAddedGateways");
                    }
                    break;

                case CommonApplication.BUNDLE_ERROR_COMMUNICATION:
                    // Title and message are taken from the broadcast as they are.
                    showCommunicationErrorDialog(intent.getStringExtra(CommonApplication.BUNDLE_INFO_TITLE), intent.getStringExtra(CommonApplication.BUNDLE_INFO_MESSAGE));
                    break;

                case CommonApplication.BUNDLE_ERROR_TERMS_NOT_ACCEPTED:
                    // Accepting starts the discovery again (WebViewFragment.acceptLicense).
                    showScreenAsDialogOnce("STR_TERMS_OF_USE", "showTermsOfUseWithAccept");
                    break;

                case CommonApplication.BUNDLE_ERROR_AUTHENTICATION_REQUIRED: {
                    long gatewayId = intent.getLongExtra(CommonApplication.BUNDLE_ITEM_ID, 0);
                    // Ids of unknown gateways are ignored.
                    if (ApplicationDataService.getInstance().getGatewayById(gatewayId) != null) {
                        Bundle arguments = new Bundle();
                        arguments.putString(CommonApplication.BUNDLE_ENTITY, intent.getStringExtra(CommonApplication.BUNDLE_ENTITY));
                        arguments.putLong(CommonApplication.BUNDLE_ITEM_ID, gatewayId);

                        LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                        loginDialogFragment.setArguments(arguments);
                        // The tag includes the gateway id, so each gateway can have its own login
                        // dialog but never two.
                        showDialogOnce(loginDialogFragment, "LoginDialogFragment" + gatewayId);
                    }
                    break;
                }

                case CommonApplication.BUNDLE_WARNING_GATEWAY_IS_ACCESS_POINT: {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(intent.getLongExtra(CommonApplication.BUNDLE_ITEM_ID, 0));
                    if (gateway != null) {
                        // The tag includes the gateway id, giving one warning per gateway at a
                        // time.
                        showDialogOnce(SimpleDialogFragment.newInstance(gateway.getTitle(), getString(R.string.str_msg_gateway_is_access_point), getString(R.string.str_ok)),
                                "AccessPointDialogFragment" + gateway.getId());
                    }
                    break;
                }

                case CommonApplication.BUNDLE_INFO_FIRMWARE_NEEDS_UPDATE: {
                    SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(getString(R.string.str_firmware_update), getString(R.string.str_msg_firmware_needs_update),
                            getString(R.string.str_no), null, getString(R.string.str_yes));
                    // The answer comes back to onDialogDismissed with this request code.
                    dialog.setTargetFragment(null, CommonApplication.BUNDLE_INFO_FIRMWARE_NEEDS_UPDATE);
                    // Only one firmware prompt is shown, however many gateways report the need.
                    showDialogOnce(dialog, "FirmwareUpdateDialogFragment");
                    break;
                }

                case CommonApplication.BUNDLE_INFO_SCHEDULER_UPDATE_DID_FINISH: {
                    // Closes the progress dialog left open by whoever transmitted the schedulers.
                    dismissDialog("ProgressDialogFragment");

                    // No dialog when every gateway was reached.
                    ArrayList<Integer> failGateways = intent.getIntegerArrayListExtra(CommonApplication.BUNDLE_INFO_FAIL_GATEWAYS);
                    if (failGateways != null && failGateways.size() > 0) {
                        showCommunicationErrorDialog(getString(R.string.str_schedulers), getNotReachableMessage(failGateways));
                    }
                    break;
                }

                case CommonApplication.BUNDLE_INFO_SMART_BUTTON_PROGRAM_REQUESTED:
                case CommonApplication.BUNDLE_INFO_SMART_BUTTON_PROGRAM_DID_FINISH:
                case CommonApplication.BUNDLE_INFO_SMART_BUTTON_NOTIFICATION_DID_FINISH:
                case CommonApplication.BUNDLE_INFO_SMART_BUTTON_STORE_DID_FINISH:
                    // All four steps share the scene and title lookup in handleSmartButtonInfo.
                    handleSmartButtonInfo(infoId, intent);
                    break;

                case CommonApplication.BUNDLE_INFO_GATEWAY_DETAILS_DID_FINISH:
                    // Sent when adding a gateway by its address failed; the title holds the address.
                    showCommunicationErrorDialog(intent.getStringExtra(CommonApplication.BUNDLE_INFO_TITLE), getString(R.string.str_msg_add_gateway_failed));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Registered only while resumed, like synchronizationInfoReceiver.
     */
    private BroadcastReceiver activeSiteChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Always rebuilt, since the site rows and the site groups depend on the active site.
            populateSidebarMenu();

            // Content of the previous site is not left on screen.
            if (contentBelongsToSite) {
                showHomepage();
            }
        }
    };
}
