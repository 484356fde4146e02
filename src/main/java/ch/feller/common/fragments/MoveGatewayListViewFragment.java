/*
 * Extends the gateway list with site and gateway menu entries and with drag-based moving of
 * gateways between sites. After a drag, onMoveStop walks the list, where each site item precedes
 * its gateways, renumbers the gateways within each site and assigns each one the site above it.
 * The order is persisted at once. A site change is applied only provisionally and recorded as an
 * undo pair, then confirmed through a dialog. onDialogDismissed restores the old site first; on OK
 * it performs the real move through moveGatewayToSite and rebuilds the sidebar, and it always
 * reloads the list.
 */
package ch.feller.common.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.settings.SettingsManager;

public class MoveGatewayListViewFragment extends FetchedItemsViewFragment {

    private long undoGatewayId;
    private long undoSiteId;

    private Menu menu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.move_gateways, menu);

        this.menu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The new-gateway entry is enabled only while discovery is disabled in the settings.
        boolean discoveryDisabled = SettingsManager.getInstance().isDiscoveryDisabled();

        MenuItem item = menu.findItem(R.id.menu_new_gateway);
        if (item != null)
            item.setEnabled(discoveryDisabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_add) {
            // Add new site
            ClickableItemTag itemTag = new ClickableItemTag(getString(R.string.str_new_site), "showItemTitle", true);
            itemTag.setEntity(Entity.SITE.getValue());
            ItemClickListener clickListener = new ItemClickListener(getMainActivity(), this, false);
            clickListener.handleClickableItemTag(itemTag);
            return true;

        } else if (id == R.id.menu_manage_sites) {
            // Open sites
            ClickableItemTag clickableItem = new ClickableItemTag(getString(R.string.str_manage_sites), "showSitesForConfiguration", true);
            ItemClickListener clickListener = new ItemClickListener(getMainActivity(), this, false);
            clickListener.handleClickableItemTag(clickableItem);
            return true;

        } else if (id == R.id.menu_new_gateway) {
            // Add new gateway
            ClickableItemTag clickableItemTag = new ClickableItemTag(getString(R.string.str_new_gateway), "showConfigurationAddGateway", true);
            ItemClickListener clickListener = new ItemClickListener(getMainActivity(), this, false);
            clickListener.handleClickableItemTag(clickableItemTag);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onMoveStop() {
        // Reordering is handled only for the "showGateways" listing and only when the application
        // check beside it is false.
        if (getClickableItemTag().getIdentifier().equals("showGateways") && !CommonApplication.isZeptrion()) {
            undoGatewayId = 0;
            undoSiteId = 0;

            int order = 0;

            boolean moved = false;

            long siteId = 0;
            // Example: [Site A, G1, G2, Site B, G3] gives G1 order 0 and G2 order 1 in A, and G3
            // order 0 in B. Gateways listed before any site item get site id 0.
            for (CommonMenuItem menuItem : listItems) {
                if (menuItem.getEntity().equals(Entity.SITE.getValue())) {
                    siteId = menuItem.getItemId();
                    order = 0;

                } else if (menuItem.getEntity().equals(Entity.GATEWAY.getValue())) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(menuItem.getItemId());

                    gateway.setOrder(order++);

                    // Only one undo pair is kept; when several gateways changed site, the last one
                    // found is recorded.
                    if (gateway.getSiteId() != siteId) {
                        undoGatewayId = gateway.getId();
                        undoSiteId = gateway.getSiteId();

                        // This site change is provisional; the dialog callback puts the old id
                        // back before the real move.
                        gateway.setSiteId(siteId);

                        moved = true;
                    }

                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
            }

            if (moved) {
                SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                        getString(R.string.str_gateways_knx),
                        getString(R.string.str_msg_move_gateways_confirmation),
                        getString(R.string.str_cancel),
                        null,
                        getString(R.string.str_ok)
                );
                dialog.setTargetFragment(this, R.string.str_msg_move_gateways_confirmation);
                dialog.getArguments().putString("entity", Entity.GATEWAY.getValue());
                dialog.show(getFragmentManager(), "SimpleDialogFragment");
            }
        }
    }

    @Override
    public void onDialogDismissed(Fragment dialogFragment, int requestCode, int dialogResult) {
        // Ignored unless an undo pair was recorded, with both ids above 0.
        if (requestCode == R.string.str_msg_move_gateways_confirmation && undoGatewayId > 0 && undoSiteId > 0) {
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(undoGatewayId);

            long movedSiteId = gateway.getSiteId();

            // The old site is restored first, so moveGatewayToSite starts from the gateway's
            // previous site. On cancel the gateway simply stays there, while the new order values
            // remain saved.
            gateway.setSiteId(undoSiteId);

            ApplicationDataService.getInstance().updateGateway(gateway);

            if (dialogResult == AlertDialog.BUTTON_POSITIVE) {
                ApplicationDataService.getInstance().moveGatewayToSite(gateway, movedSiteId);

                getMainActivity().populateSidebarMenu();
            }

            // Reloading redraws the list from stored data either way, so a cancelled move
            // disappears from view. Resetting the undo ids afterwards stops a later dismissal from
            // applying it again.
            refreshData();

            undoGatewayId = 0;
            undoSiteId = 0;
        }
    }
}
