/*
 * Handles taps on navigable rows and sidebar entries. It clears focus and the keyboard, drops
 * repeated taps, then blocks the tap with a dialog, asks for a password, or hands the row's
 * ClickableItemTag to handleClickableItemTag. That method checks reachability of switches and
 * gateways, counts taps on the info entry, may change the active site, and has the activity's
 * fragment helper show the target fragment. Tags carrying a selector instead call a public method
 * on the fragment by reflection. Taps that pass all checks close the navigation drawer 50 ms
 * later.
 */
package ch.feller.common.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import java.lang.reflect.Method;
import java.util.List;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.dialog.EditTextDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

public class ItemClickListener implements View.OnClickListener {

    private MainActivity     activity;
    private CommonFragment fragment;

    // prevent double clicking
    private long lastClickTime;
    /**
     * Counts consecutive taps on the "showInfo" entry when CommonApplication.isZeptrion() is true;
     * any other tag that reaches the counting step resets it to 0. The count is kept per listener
     * instance.
     */
    private int infoClickCount;

    /**
     * Copied into each tag so the fragment helper knows how to show the target; when true it also
     * turns off the one-second tap throttle.
     */
    private boolean replacesFragment;

    public ItemClickListener(MainActivity activity, CommonFragment fragment, boolean replacesFragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.replacesFragment = replacesFragment;
    }

    @Override
    public void onClick(View view) {

        // Focus is cleared before the keyboard is closed, so an edited field loses focus with it.
        View currentFocusedView = activity.getCurrentFocus();

        if (currentFocusedView != null) {
            currentFocusedView.clearFocus();
        }

        ViewUtils.closeKeyboard(activity);

        ClickableItemTag tag = (ClickableItemTag)view.getTag();

        long currentTime = System.currentTimeMillis();
        // Example: with an accepted tap at 5000 ms, a tap at 5800 ms gives 800, not above 1000,
        // and is dropped; a tap at 6100 ms gives 1100 and passes.
        boolean isAllowed = (currentTime - lastClickTime) > 1000;
        isAllowed = replacesFragment ? true : isAllowed;

        if(isAllowed) {
            // The time is stored only for accepted taps, so a burst of taps is measured from the
            // first accepted one.
            lastClickTime = System.currentTimeMillis();
            ViewUtils.closeKeyboard(activity);
        }else{
            return;
        }

        if (tag != null) {
            if (tag.getIdentifier() != null) {
                // special case Info, Configuration & Developer menu, ask for password
                if (tag.getIdentifier() != null && tag.getIdentifier().equals("showInfoRecommendation")) {
                    showRecommendation();
                    return;
                } else if (tag.getIdentifier().equals("showConfiguration") || tag.getIdentifier().equals("showDeveloper")) {
                    // Configuration and developer entries are guarded only when a configuration
                    // password has been set; otherwise they fall through to normal handling.
                    Context context = this.activity;
                    String pw = SettingsManager.getInstance().getConfigurationPassword();
                    // don't ask for password, if it's not set
                    if (pw != null && pw.length() > 0) {
                        // Input is masked as a password. The tap ends once the dialog is shown: no
                        // fragment is opened and the drawer stays open.
                        EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(context.getString(R.string.str_configuration_password)
                                , null, context.getString(R.string.str_enter_password), context.getString(R.string.str_ok), 20, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        // The tag travels in the dialog's arguments under
                        // "parcelableClickableItemTag" with this listener's replacesFragment
                        // copied in. The target fragment is null with request code 4.
                        tag.setReplacesFragment(this.replacesFragment);
                        editTextDialogFragment.getArguments().putParcelable("parcelableClickableItemTag", tag);
                        editTextDialogFragment.setTargetFragment(null, 4);
                        editTextDialogFragment.show(activity.getSupportFragmentManager(), "EditTextDialogFragment");

                        return;
                    }
                } else if(tag.getIdentifier().equals("showSchedulers")) {
                    // Checked only for an active site that is not a demo site. A single gateway of
                    // that site for which firmwareHigher1dot7() is false blocks the schedulers
                    // screen with a message dialog.
                    if(ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                        boolean hasGatewayWithLowerFirmwareThan1dot7 = false;

                        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());

                        for(Gateway gateway : gateways) {
                            if(!gateway.firmwareHigher1dot7()) {
                                hasGatewayWithLowerFirmwareThan1dot7 = true;
                                break;
                            }
                        }

                        if(hasGatewayWithLowerFirmwareThan1dot7) {
                            SimpleDialogFragment.newInstance(
                                    activity.getString(R.string.str_schedulers),
                                    activity.getString(R.string.str_msg_only_available_for_latest_firmware),
                                    activity.getString(R.string.str_ok)).show(activity.getSupportFragmentManager(), "SimpleDialogFragment");

                            return;
                        }
                    }
                }
            } else {
                // no identifier and no own pushIdentifier: check the switch before showing its details
                if (tag.getEntity() != null && !JsonUtils.hasPropertyInRowDictionary(tag.getViewIdentifier(), "pushIdentifier")) {
                    if (tag.getIdentifier() != null && tag.getIdentifier().equals("showSwitchDetails")) {
                        Switch mSwitch = ApplicationDataService.getInstance().getSwitchById(tag.getItemId());

                        if (mSwitch != null) {
                            if (mSwitch.getType() == 8 || mSwitch.getType() <= 0) {
                                return;
                            } else if(mSwitch.getGateway().getReachable() == 0) {
                                SimpleDialogFragment.newInstance(mSwitch.getTitle(), fragment.getString(R.string.str_msg_switch_not_reachable), fragment.getString(R.string.str_ok)).show(fragment.getFragmentManager(), "SimpleDialogFragment");
                                return;
                            }
                        }
                    }
                }
            }

            // Every tag not stopped above gets here, including configuration or developer entries
            // when no password is set.
            handleClickableItemTag(tag);
        }

        // Runs 50 ms later on the current thread's looper; every early return above skips it,
        // leaving the drawer open.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                closeSlidingMenu();
            }
        }, 50);
    }

    /**
     * Public, so a tag can also be handled without a tap. A tag with a view identifier opens a
     * fragment; otherwise a tag with a selector calls a fragment method by reflection.
     */
    public void handleClickableItemTag(ClickableItemTag tag) {

        // Repeats the recommendation shortcut because this method can be called directly.
        if(tag.getIdentifier() != null && tag.getIdentifier().equals("showInfoRecommendation")){
            showRecommendation();
            return;
        }

        if (tag != null) {
            if (tag.getViewIdentifier() != null) {
                // Check switch, if not reachable show dialog
                // only for switches and gateways, as other objects are coming from the export and are therefore not 'reachable' directly
                if(tag.getEntity() != null && tag.getEntity().equals("Switch")) {
                    Switch mSwitch = ApplicationDataService.getInstance().getSwitchById(tag.getItemId());

                    if (mSwitch != null) {
                        // Switch tags are expected to carry a non-null identifier here. For switch
                        // details, types 8 and 0 or below are ignored without a message, and an
                        // unreachable gateway (getReachable() == 0) shows a dialog. For other
                        // identifiers only reachability is checked.
                        if(tag.getIdentifier().equals("showSwitchDetails")) {
                            if(mSwitch.getType() == 8 || mSwitch.getType() <= 0) {
                                return;
                            } else if (mSwitch.getGateway().getReachable() == 0) {
                                SimpleDialogFragment.newInstance(mSwitch.getTitle(), fragment.getString(R.string.str_msg_switch_not_reachable), fragment.getString(R.string.str_ok)).show(fragment.getFragmentManager(), "SimpleDialogFragment");
                                return;
                            }
                        } else if (mSwitch.getGateway().getReachable() == 0) {
                            SimpleDialogFragment.newInstance(mSwitch.getTitle(), fragment.getString(R.string.str_msg_switch_not_reachable), fragment.getString(R.string.str_ok)).show(fragment.getFragmentManager(), "SimpleDialogFragment");
                            return;
                        }
                    }
                }
                if(tag.getEntity() != null && tag.getEntity().equals("Gateway")) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(tag.getItemId());

                    // Gateways are blocked only when CommonApplication.isZeptrion() is true, they
                    // have a URL, and they report getReachable() == 0.
                    if (gateway != null && gateway.getUrl() != null && gateway.getReachable() == 0 && CommonApplication.isZeptrion()) {
                        SimpleDialogFragment.newInstance(gateway.getTitle(), fragment.getString(R.string.str_msg_gateway_not_reachable), fragment.getString(R.string.str_ok)).show(fragment.getFragmentManager(), "SimpleDialogFragment");
                        return;
                    }
                }

                // Example: ten "showInfo" taps in a row raise the count from 1 to 10. At exactly
                // 10, developer mode is turned on and the sidebar rebuilt; an eleventh tap gives
                // 11 and does nothing more.
                if(CommonApplication.isZeptrion()) {
                    if (tag.getIdentifier().equals("showInfo")) {
                        infoClickCount++;
                        if (infoClickCount == 10) {
                            SettingsManager.getInstance().setDeveloperMode(true);
                            activity.populateSidebarMenu();
                        }
                    } else {
                        infoClickCount = 0;
                    }
                }

                // May switch the active site before the fragment opens, so the new fragment sees
                // the chosen site.
                performIdentifierRelatedActions(tag);

                // The content's site flag is changed only when the tag marks it as valid.
                if (tag.isBelongsToSiteMenuValid()) {
                    activity.setContentBelongsToSite(tag.isBelongsToSiteMenu());
                }

                tag.setReplacesFragment(this.replacesFragment);
                activity.getFragmentHelper().showFragment(fragment, tag, true);

            } else if (tag.getSelector() != null) {
                // Example: selector "deleteItem:" becomes "deleteItem". Both attempts below run: a
                // fragment with a public deleteItem taking the object's exact runtime class gets
                // that call, then one taking the tag's runtime class gets the tag. Missing methods
                // and invocation failures are swallowed silently.
                String selector;

                try {
                    // try to call method with dataobject value
                    String entity = tag.getEntity();

                    if(entity != null) {
                        selector = tag.getSelector().replace(":", "");

                        DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(entity, tag.getItemId());

                        if(dataObject != null) {
                            Method method = fragment.getClass().getMethod(selector, dataObject.getClass());
                            method.invoke(fragment, dataObject);
                        }
                    }
                } catch (Exception e) {

                }

                try {
                    // call method with tag
                    selector = tag.getSelector().replace(":", "");
                    Method method = fragment.getClass().getMethod(selector, tag.getClass());
                    method.invoke(fragment, tag);
                } catch (Exception e1) {

                }
            }
        }
    }

    private void closeSlidingMenu() {
        activity.closeNavigationDrawer();
    }

    /**
     * Only a "showAllSwitches" tag on a site entity makes that site active and rebuilds the
     * sidebar; other tags pass through unchanged.
     */
    private void performIdentifierRelatedActions(ClickableItemTag tag) {
        if (tag.getIdentifier().equals("showAllSwitches") && tag.getEntity().equals(Entity.SITE.getValue())) {
            Site site = ApplicationDataService.getInstance().getSiteById(tag.getItemId());

            ApplicationDataService.getInstance().setActiveSite(site, false);
            activity.populateSidebarMenu();
        }
    }

    /**
     * Builds an ACTION_SEND with a subject and HTML-converted body chosen by
     * CommonApplication.isZeptrion(). The "message/rfc822" type lets the chooser offer mail apps.
     */
    private void showRecommendation() {
        Intent intent = new Intent(Intent.ACTION_SEND);

        if(CommonApplication.isZeptrion()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.str_mail_recommendation_subject_zeptrion));
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(R.string.str_mail_recommendation_body_zeptrion)));
        }else{
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.str_mail_recommendation_subject_knx));
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(activity.getString(R.string.str_mail_recommendation_body_knx)));
        }

        intent.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(intent, fragment.getString(R.string.str_recommend)));
    }
}
