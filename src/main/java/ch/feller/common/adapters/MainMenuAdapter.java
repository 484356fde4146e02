package ch.feller.common.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.menus.MainMenu;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.List;

/**
 * MainMenuAdapter is an adapter for adding categories to the sidebar.
 */
public class MainMenuAdapter {

    /**
     * Reference to MainActivity.
     */
    private MainActivity activity;

    /**
     * List of MainMenu.
     */
    private List<MainMenu> mainMenuKnx;

    /**
     * List of available sites.
     */
    private List<Site> availableSites;

    /**
     * Reference to ItemClickListener.
     */
    private ItemClickListener itemClickListener;

    /**
     * Constructor.
     * @param activity Reference to MainActivity.
     * @param mainMenuKnx List of MainMenu.
     * @param availableSites List of available sites.
     */
    public MainMenuAdapter(MainActivity activity, List<MainMenu> mainMenuKnx, List<Site> availableSites) {
        this.activity = activity;
        this.mainMenuKnx = mainMenuKnx;
        this.availableSites = availableSites;

        // One listener instance serves every child row; rows differ only by the tag set on them.
        this.itemClickListener = new ItemClickListener(this.activity, null, true);
    }

    /**
     * Set group headers for main sections (e.g. KNX, Warnings).
     * @param groupPosition Position of a main section.
     * @return Layout to show a main section.
     */
    public View getGroupHeader(int groupPosition) {
        View groupHeader = View.inflate(this.activity, R.layout.sidebar_navigation_group_header, null);

        TextView groupHeaderTitle = (TextView) groupHeader.findViewById(R.id.group_header_title);
        GraphicsUtils.assignFont(groupHeaderTitle, GraphicsUtils.getRegularFont(this.activity));

        String title;
        // A site menu group whose title key path is "title" shows the active site's title instead
        // of its own.
        if (this.mainMenuKnx.get(groupPosition).getTitleKeyPath().equals("title") && this.mainMenuKnx.get(groupPosition).isBelongsToSiteMenu()) {
            Site activeSite = ApplicationDataService.getInstance().getActiveSite();
            if (activeSite != null) {
                title = StringUtils.getStringResourceByName(activeSite.getTitle(), this.activity);
            }
            else {
                // Without an active site the site header is hidden and given an empty title.
                groupHeader.setVisibility(View.GONE);
                title = "";
            }
        }
        else {
            title = StringUtils.getStringResourceByName(this.mainMenuKnx.get(groupPosition).getTitle(), this.activity);
        }
        groupHeaderTitle.setText(title);

        // Every header except the first gets the function group height; the first keeps the height
        // from its layout.
        if (groupPosition != 0) {
            groupHeaderTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) activity.getResources().getDimension(R.dimen.function_group_height)));
        }

        return groupHeader;
    }

    /**
     * Add categories to sidebar.
     * @param groupPosition Position of a main section.
     * @param childPosition Position of a category of a main section.
     * @return Layout to show a category.
     */
    public View getGroupChild(int groupPosition, int childPosition) {
        View childLayout = View.inflate(this.activity, R.layout.sidebar_navigation_group_child, null);

        // Site menu rows are hidden while no site is active, and then get neither a tag nor a
        // click listener.
        if (this.mainMenuKnx.get(groupPosition).isBelongsToSiteMenu() && ApplicationDataService.getInstance().getActiveSite() == null) {
            childLayout.setVisibility(View.GONE);
        }
        else {
            RelativeLayout groupChildLayout = (RelativeLayout) childLayout.findViewById(R.id.sidebar_group_child);
            TextView childTitle = (TextView) childLayout.findViewById(R.id.child_title);
            GraphicsUtils.assignFont(childTitle, GraphicsUtils.getLightFont(this.activity));

            CommonMenuItem commonMenuItem = this.mainMenuKnx.get(groupPosition).getItems().get(childPosition);
            // A null item keeps the layout's default title and icon, and setIdentifierTag skips
            // it, so the row gets the listener but no tag.
            if (commonMenuItem != null) {
                childTitle.setText(StringUtils.getStringResourceByName(commonMenuItem.getTitle(), this.activity));

                ImageView toggleButton = (ImageView) childLayout.findViewById(R.id.toggle_button);
                toggleButton.setImageBitmap(GraphicsUtils.getIconBitmapFromAsset("icons", commonMenuItem.getSymbol(), this.activity));
            }

            setIdentifierTag(groupPosition, childPosition, groupChildLayout);
            groupChildLayout.setOnClickListener(itemClickListener);
        }

        // Switch entries are hidden in every case, whether or not a site is active; a non-null
        // item must have a non-null entity here.
        if (this.mainMenuKnx.get(groupPosition).getItems().get(childPosition) != null) {
            if (this.mainMenuKnx.get(groupPosition).getItems().get(childPosition).getEntity().equals(Entity.SWITCH.getValue())) {
                childLayout.setVisibility(View.GONE);
            }
        }

        return childLayout;
    }

    /**
     * Add sites to category "Switches".
     * @param siteId ID of a site.
     * @return Layout to show a category.
     */
    public View getGroupSiteChild(long siteId) {
        View childLayout = View.inflate(this.activity, R.layout.sidebar_navigation_group_child, null);

        // Get site by ID.
        Site site = ApplicationDataService.getInstance().getSiteById(siteId);

        // Show site as category.
        RelativeLayout groupChildLayout = (RelativeLayout) childLayout.findViewById(R.id.sidebar_group_child);
        TextView childTitle = (TextView) childLayout.findViewById(R.id.child_title);
        GraphicsUtils.assignFont(childTitle, GraphicsUtils.getLightFont(this.activity));
        // The site must exist for siteId, since its title and id are read without a null check.
        childTitle.setText(StringUtils.getStringResourceByName(site.getTitle(), this.activity));

        // Show home icon for each site.
        ImageView toggleButton = (ImageView) childLayout.findViewById(R.id.toggle_button);
        long activeSiteId = ApplicationDataService.getInstance().getActiveSiteId();
        Bitmap siteSymbol;
        // The active site gets one icon and every other site the other, so the list marks which
        // site is current.
        if (site.getId() == activeSiteId) {
            siteSymbol = GraphicsUtils.getIconBitmapFromAsset("icons", "1487_Anwesend", this.activity);
        }
        else {
            siteSymbol = GraphicsUtils.getIconBitmapFromAsset("icons", "1488_Abwesend", this.activity);
        }
        toggleButton.setImageBitmap(siteSymbol);

        // Set tag for each site (category).
        ClickableItemTag tag = new ClickableItemTag(site.getTitle(), "showAllSwitches", true);
        // Site rows carry the entity type and the site id in their tag and are marked as site
        // menu, unlike category rows.
        tag.setEntity(Entity.SITE.getValue());
        tag.setItemId(siteId);
        tag.setBelongsToSiteMenu(true);
        groupChildLayout.setTag(tag);

        // Handle onClick event for each site (category).
        groupChildLayout.setOnClickListener(this.itemClickListener);

        return childLayout;
    }

    /**
     * Set tags for categories.
     * @param groupPosition Position of a main section.
     * @param childPosition Position of a category of a main section.
     * @param relativeLayout holds items of a site as category.
     */
    private void setIdentifierTag(int groupPosition, int childPosition, RelativeLayout relativeLayout) {
        // Reads the same item as getGroupChild; a null entry gets no tag at all.
        CommonMenuItem commonMenuItem = this.mainMenuKnx.get(groupPosition).getItems().get(childPosition);
        boolean belongsToSiteMenu = this.mainMenuKnx.get(groupPosition).isBelongsToSiteMenu();
        if (commonMenuItem != null) { // Check that commonMenuItem is set for a category.
            // Get push name of a category (e.g. light).
            String pushName = commonMenuItem.getPushIdentifier();
            // Get title of a category (e.g. Lighting).
            String pushIdentifierTitle = this.mainMenuKnx.get(groupPosition).getItems().get(childPosition).getTitle();

            // The push identifier goes in as the second argument with the flag false, where site
            // rows use "showAllSwitches" and true.
            ClickableItemTag tag = new ClickableItemTag(pushIdentifierTitle, pushName,false);
            tag.setBelongsToSiteMenu(belongsToSiteMenu);
            relativeLayout.setTag(tag);
        }
    }

}
