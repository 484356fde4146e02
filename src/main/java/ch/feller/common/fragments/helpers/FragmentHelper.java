/*
 * Turns a clicked item's tag into a fragment and shows it in the main activity's container. The
 * fragment type comes from the static identifier table when the tag's identifier is listed there.
 * Otherwise it comes from the "class" name in the tag's view identifier JSON, which getFragment
 * maps to a fragment. The tag is then stored in the fragment's arguments and one of three display
 * paths is chosen: a dialog overlay, a replacement that first empties the back stack, or a
 * replacement pushed onto the back stack. Each path uses the tag's identifier as the back stack
 * entry name.
 */
package ch.feller.common.fragments.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.helpers.IdentifierHelper;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.FetchedItemsViewFragment;
import ch.feller.common.fragments.ListViewFragment;
import ch.feller.common.fragments.MoveGatewayListViewFragment;
import ch.feller.common.fragments.RgbDetailFragment;
import ch.feller.common.fragments.SchedulerListViewFragment;
import ch.feller.common.fragments.SettingsFragment;
import ch.feller.common.fragments.SwitchDetailsFragment;
import ch.feller.common.fragments.SwitchListViewFragment;
import ch.feller.common.fragments.SymbolChooserViewFragment;
import ch.feller.common.fragments.WebViewFragment;
import ch.feller.common.fragments.ZeptrionAssistentWebViewFragment;
import ch.feller.common.tags.ClickableItemTag;

import java.util.HashMap;

public class FragmentHelper {
    /**
     * Identifiers listed here take precedence over the JSON class name. The classes are built
     * reflectively, so each needs a public no-argument constructor.
     */
    private static HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>(128);

    static {
        classes.put("showSchedulers", SchedulerListViewFragment.class);
    }

    protected MainActivity activity;
    protected IdentifierHelper identifierHelper;

    public FragmentHelper(MainActivity activity) {
        this.activity = activity;
        identifierHelper = new IdentifierHelper(activity);
    }

    public void showFragment(ClickableItemTag clickableItemTag, boolean animated){
        showFragment(null, clickableItemTag, animated);
    }

    public void showFragment(CommonFragment parentFragment, ClickableItemTag clickableItemTag, boolean animated) {
        CommonFragment fragment = null;
        Class<?> fragmentClazz = classes.get(clickableItemTag.getIdentifier());
        String identifier = clickableItemTag.getIdentifier();

        if(fragmentClazz != null) {
            try {
                // If reflection fails, the exception is only printed, fragment stays null and
                // nothing is shown.
                fragment = (CommonFragment)fragmentClazz.newInstance();
            }
            catch (InstantiationException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        else {
            // Requires the view identifier to hold a string "class" entry, or this lookup fails.
            String fragmentName = clickableItemTag.getViewIdentifier().getAsJsonPrimitive("class").getAsString();

            // A settings controller becomes a settings screen only for "showSettings". For
            // example, class SettingsViewController with identifier "showMoreSettings" is turned
            // into ListViewController and so gets a ListViewFragment.
            if(fragmentName.equals("SettingsViewController") && !clickableItemTag.getIdentifier().equals("showSettings")) {
                fragmentName = "ListViewController";
            }

            fragment = getFragment(fragmentName);
        }

        if(fragment != null) {
            // The wizard flag is copied from the parent's tag onto the caller's tag object before
            // it is bundled, so screens opened from a wizard screen stay in wizard mode.
            if(parentFragment != null && parentFragment.getClickableItemTag().isWizard()) {
                clickableItemTag.setWizard(true);
            }

            fragment.setArguments(getBundleData(clickableItemTag));

            boolean replaces = clickableItemTag.isReplacesFragment();
            // A parent shown as a dialog forces its children into dialogs as well.
            boolean overlays = clickableItemTag.isShowAsDialog() || (parentFragment != null && parentFragment.getShowsDialog()) || identifier.equals("showGatewaysForFirmwareUpdate");

            // Overlay is checked first, so a tag flagged both as dialog and as replacing is shown
            // as a dialog.
            if(overlays)
                overlayFragment(fragment, animated, identifier);
            else if(replaces)
                replaceFragment(fragment, identifier);
            else
                addFragment(fragment, animated, identifier);
        }
    }

    /**
     * The names are distinct, so at most one branch matches. An unknown name returns null, and
     * showFragment then does nothing.
     */
    private CommonFragment getFragment(String className) {
        CommonFragment fragment = null;

        if (className.equals("ListViewController") ) {
            fragment = new ListViewFragment();
        }
        if (className.equals("SwitchTableViewController")) {
            fragment = new SwitchListViewFragment();
        }
        if (className.equals("SymbolChooserViewController")) {
            fragment = new SymbolChooserViewFragment();
        }
        if (className.equals("SwitchDetailsController")) {
            fragment = new SwitchDetailsFragment();
        }
        if (className.equals("RgbDetailController")) {
            fragment = new RgbDetailFragment();
        }
        if (className.equals("FetchedItemsViewController")) {
            fragment = new FetchedItemsViewFragment();
        }
        if (className.equals("SettingsViewController")) {
            fragment = new SettingsFragment();
        }
        if (className.equals("WebViewController")) {
            fragment = new WebViewFragment();
        }
        if (className.equals("ZeptrionAssistentWebViewController")) {
            fragment = new ZeptrionAssistentWebViewFragment();
        }
        if (className.equals("MoveGatewayListViewController")) {
            fragment = new MoveGatewayListViewFragment();
        }
        return fragment;
    }

    private Bundle getBundleData(ClickableItemTag clickableItemTag) {
        Bundle bundle = new Bundle();
        // The tag travels to the new fragment as a Parcelable argument under this key.
        bundle.putParcelable("parcelableClickableItemTag", clickableItemTag);

        return bundle;
    }

    /**
     * Uses replace rather than add, but pushes the change onto the back stack, so Back restores
     * the previous fragment in the container.
     */
    private void addFragment(Fragment fragment, boolean animated, String tag) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        if(animated) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    private void overlayFragment(CommonFragment fragment, boolean animated, String tag) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        if(animated) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        // The back stack entry is added before show, because show commits the transaction; Back
        // then dismisses the dialog.
        transaction.addToBackStack(tag);
        fragment.show(transaction, tag);
    }

    /**
     * Unlike addFragment, this empties the back stack first, so the new fragment's entry is the
     * only one left.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        clearBackStack(fm);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    private void clearBackStack(FragmentManager fm) {
        if(fm.getBackStackEntryCount() > 0) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry
            // synchronously, so the replace that follows starts from an empty stack.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
