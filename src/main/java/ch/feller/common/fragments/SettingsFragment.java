package ch.feller.common.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Site;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings list. It is rebuilt whenever a settings-changed local broadcast arrives, including the
 * ones it sends itself.
 */
public class SettingsFragment extends ListViewFragment {
    /**
     * The broadcast receiver for settings change events.
     */
    private BroadcastReceiver settingsChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When demo sites are hidden, an active demo site is cleared so it does not stay
            // selected.
            if (!SettingsManager.getInstance().isDemoSiteShown() && ApplicationDataService.getInstance().getActiveSite() != null &&
                    ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                // clear the active demo site
                ApplicationDataService.getInstance().setActiveSite(null);
            }

            // getMainActivity() can be null here. The sidebar update is then skipped, but the data
            // is still refreshed.
            if (getMainActivity() != null) {
                getMainActivity().populateSidebarMenu();
            }

            // refresh the fragment data
            refreshData();
        }
    };

    /**
     * Called when the fragment is created.
     *
     * @param savedInstanceState the saved instance state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable broadcast receiver
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(settingsChangeBroadcastReceiver,
                new IntentFilter("ch.feller.common.settingsChanged"));
    }

    /**
     * Called when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // Unregistering uses the activity as context, so it is skipped when there is none.
        if (settingsChangeBroadcastReceiver != null && getMainActivity() != null) {
            // disable broadcast receiver
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(settingsChangeBroadcastReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onIndexClicked(Fragment source, int section, int position) {
        super.onIndexClicked(source, section, position);
        // propagate the change event
        ContextUtils.sendLocalBroadcast("ch.feller.common.settingsChanged", getContext());
    }

    /**
     * Called when a dialog was dismissed.
     *
     * @param dialog           the dismissed dialog.
     * @param dialogIdentifier the identifier of the dialog.
     * @param result           the result of the dialog action.
     */
    @Override
    public void onDialogDismissed(Fragment dialog, int dialogIdentifier, int result) {
        // Identifiers are the request codes given to setTargetFragment: 1 is the first reset
        // confirmation, 2 the second and 3 the demo site reset. Any result other than OK does
        // nothing.
        if (result == Activity.RESULT_OK) {
            switch (dialogIdentifier) {
                case 1:
                    // show confirmation for settings reset
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getMainActivity().getString(R.string.str_user_settings), getMainActivity().getString(R.string.str_msg_reset_confirmation_2), getMainActivity().getString(R.string.str_cancel), null, getMainActivity().getString(R.string.str_ok));
                    // A reset needs two confirmations: OK on dialog 1 opens dialog 2, and only OK
                    // on dialog 2 resets.
                    dialogFragment.setTargetFragment(this, 2);
                    dialogFragment.show(dialog.getFragmentManager(), "SimpleDialogFragment");
                    break;
                case 2:
                    // perform settings reset
                    performSettingsReset();
                    break;
                case 3:
                    // demo site reset
                    Site activeSite = ApplicationDataService.getInstance().getActiveSite();
                    List<Site> demoSites = ApplicationDataService.getInstance().getDemoSites();
                    for (Site site : demoSites) {
                        ApplicationDataService.getInstance().deleteSite(site);
                    }
                    // reload the data
                    ApplicationDataService.getInstance().loadData();
                    // An active demo site is replaced by the new one, so no deleted site stays active.
                    if (activeSite != null && activeSite.isDemoSite()) {
                        ApplicationDataService.getInstance().setActiveSite(ApplicationDataService.getInstance().getDemoSites().get(0));
                    }
                    break;
            }
        }
    }

    /**
     * Performs a settings reset.
     */
    private void performSettingsReset() {
        // Settings are reset before the broadcast so receivers read the reset values, such as demo
        // site visibility.
        SettingsManager.getInstance().resetSettings();

        // delete all sites
        List<Site> items = new ArrayList<Site>(ApplicationDataService.getInstance().getAvailableSites());
        for (Site site : items) {
            ApplicationDataService.getInstance().deleteSite(site);
        }

        // reload the data
        ApplicationDataService.getInstance().loadData();
        // The active site is cleared after the reload so it does not refer to a deleted site.
        ApplicationDataService.getInstance().setActiveSite(null, false);
        ApplicationDataService.getInstance().updateAllWidgets();

        // signal that the settings were changed
        ContextUtils.sendLocalBroadcast("ch.feller.common.settingsChanged", getMainActivity());

        // start discovery
        CommonApplication.getInstance().getSynchronizationManager().discover(true);
    }

    /**********************************************************************************************/
    /* Event handling
    /**********************************************************************************************/

    /**
     * Handles the reset event.
     *
     * @param tag the tag item.
     */
    public void handleSettingsReset(ClickableItemTag tag) {
        SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_user_settings), getString(R.string.str_msg_reset_confirmation_1), getString(R.string.str_cancel), null, getString(R.string.str_ok));
        // Request code 1 routes an OK result to the first case of onDialogDismissed.
        dialogFragment.setTargetFragment(this, 1);
        dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
    }

    /**
     * Handles the demo site reset event.
     *
     * @param tag the tag item.
     */
    public void handleDemoSiteReset(ClickableItemTag tag) {
        SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_demo_site), getString(R.string.str_msg_reset_demo_site_confirmation), getString(R.string.str_no), null, getString(R.string.str_yes));
        dialogFragment.setTargetFragment(this, 3);
        dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
    }
}
