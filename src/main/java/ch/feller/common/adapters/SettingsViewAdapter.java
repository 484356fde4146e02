package ch.feller.common.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.menus.SettingsMenu;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.SettingsMenuItemClickListener;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.ArrayList;

/**
 * Adapter to fill the list of settings views.
 *
 */
public class SettingsViewAdapter extends DraggableItemAdapter {

    /**
     * Main activity of the app
     */
    private MainActivity activity;

    /**Objects from the SettingsViewFragment
     * who's title and childs the adapter
     * will need to create a {@link CommonMenuItem}*/
    private ArrayList<SettingsMenu> items;

    /**
     * Constructor which initializes the adapter
     * list, {@link CommonFragment} relating to this adapter
     * and the {@link MainActivity} the adapter belongs to
     * with passed parameters
     *
     * @param activity the main activity the adapter belongs to
     * @param items the list of items to show in the adapter
     * @param fragment the fragment which this adapter relates to
     */
    public SettingsViewAdapter(CommonFragment fragment, MainActivity activity, ArrayList<SettingsMenu> items) {
        // This class keeps its own items list and activity; getCount, getItem and getItemId are
        // overridden to read this list, not the inherited one.
        super(fragment);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Returns an inflated view to show it in the list.
     * @param position
     * @param currentView
     * @param parent
     * @return Reference to the inflated view.
     */
    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        // A new view is inflated every time and currentView is ignored, because rows are appended
        // into item_container and a reused view would already hold the rows of an earlier bind.
        View itemLayout = View.inflate(this.activity, R.layout.settings_view_adapter_item, null);

        // Set group title.
        this.setGroup(position, itemLayout);

        // Set selected value.
        this.setSelectedValue(position, itemLayout);

        // Set value below group.
        if (this.items.get(position).getFooter() != null) { // Check if a value below the group is set.
            this.setFooter(itemLayout, this.items.get(position).getFooter());
        }

        return itemLayout;
    }

    /**
     * Show the item titles and the currently selected value of each item of a group.
     * @param groupPosition Position of a group in the list.
     * @param itemLayout Inflated view.
     */
    private void setSelectedValue(int groupPosition, View itemLayout) {
        // Each menu item adds up to two rows: its own title when that is not empty, then the title
        // of its selected choice.
        for (CommonMenuItem commonMenuItem : this.items.get(groupPosition).getItems()) {
            // Get item title (e.g. Station name).
            if (!commonMenuItem.getTitle().equals("")) {
                addSettingsItem(itemLayout, commonMenuItem.getTitle(), commonMenuItem);
            }

            // Get current selected value for a commonMenuItem.
            if (commonMenuItem.getChoice() != null) {
                // A null or empty choice list adds no value row.
                if (commonMenuItem.getChoice().size() > 0) {
                    // Init selectedValue and set first array element as standard selection.
                    Choice selectedValue = commonMenuItem.getChoice().get(0);
                    // Get SharedPreferences.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
                    // The stored string under the item's key is matched against the choice values;
                    // the item's default value is used when nothing is stored.
                    String value = sharedPreferences.getString(commonMenuItem.getKey(), commonMenuItem.getDefaultValue());

                    // Start loop through all values of a key to get the current selected value.
                    for (Choice choice : commonMenuItem.getChoice()) {
                        // The last matching choice wins; when none matches, the first choice stays
                        // selected. With choice values "0" and "1" and "1" stored, the second
                        // choice is shown.
                        if (choice.getValue().equals(value)) {
                            selectedValue = choice;
                        }
                    }

                    String itemTitle = "";
                    // A selected choice with an empty title adds no row.
                    if (!selectedValue.getTitle().equals("")) {
                        itemTitle = selectedValue.getTitle();
                    }

                    // Show the selected item, if its title is not empty.
                    if (!itemTitle.equals("")) {
                        addSettingsItem(itemLayout, itemTitle, commonMenuItem);
                    }
                }
            }
        }
    }

    /**
     * Show title of a commonMenuItem in the list.
     * @param itemLayout Inflated view.
     * @param itemTitle Title of a commonMenuItem.
     * @param commonMenuItem Reference to a commonMenuItem.
     */
    private void addSettingsItem(View itemLayout, String itemTitle, CommonMenuItem commonMenuItem) {
        LinearLayout itemList = (LinearLayout) itemLayout.findViewById(R.id.item_container);

        // Create layout of a row (item).
        View layout = View.inflate(this.activity, R.layout.common_menu_item, null);

        this.hideToggleButton(layout);

        // Set item title.
        TextView childTitle = (TextView) layout.findViewById(R.id.child_title);
        childTitle.setTypeface(GraphicsUtils.getLightFont(this.activity));
        childTitle.setText(StringUtils.getStringResourceByName(itemTitle, this.activity));

        // The row's tag is the menu item itself, so both the title row and the value row of one
        // item lead to the same item when clicked.
        layout.setTag(commonMenuItem);
        layout.setOnClickListener(new SettingsMenuItemClickListener(this.fragment));

        // Add layout to the list.
        itemList.addView(layout);
    }

    /**
     * Hide toggle button.
     * @param layout Reference to a layout item.
     */
    private void hideToggleButton(View layout) {
        // Hide toggle button.
        ImageView toggleButton = (ImageView) layout.findViewById(R.id.toggle_button);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleButton.getLayoutParams();
        if (params != null) {
            // Reduce width of an element.
            params.width = GraphicsUtils.getPixelsFromDp(this.activity, 5);
            toggleButton.setLayoutParams(params);
        }
        toggleButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Show value below group in the list.
     * @param itemLayout Inflated view.
     * @param footerText Information to show below the one particular group.
     */
    private void setFooter(View itemLayout, String footerText) {
        TextView footer = (TextView) itemLayout.findViewById(R.id.footer);
        footer.setTypeface(GraphicsUtils.getLightFont(this.activity));
        footer.setText(StringUtils.getStringResourceByName(footerText, this.activity));
        footer.setVisibility(View.VISIBLE);
    }

    /**
     * Show group headers for a key.
     * @param groupPosition Position of a main section.
     * @param itemLayout Inflated view.
     */
    private void setGroup(int groupPosition, View itemLayout) {
        TextView groupHeaderTitle = (TextView) itemLayout.findViewById(R.id.group_header_title);
        GraphicsUtils.assignFont(groupHeaderTitle, GraphicsUtils.getRegularFont(this.activity));
        groupHeaderTitle.setText(StringUtils.getStringResourceByName(this.items.get(groupPosition).getTitle(), this.activity));

        // Adjust height of the first group header.
        if (groupPosition == 0) {
            // Only the first header gets the function group height; the others keep the height
            // from the layout.
            groupHeaderTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) activity.getResources().getDimension(R.dimen.function_group_height)));
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public SettingsMenu getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id belongs to a slot in the list, not to a particular
        // group.
        return position;
    }

}
