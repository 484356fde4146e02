/*
 * Fills one pager page's grid with buttons from a JSON array of items, padding the count up to
 * whole pages so spare slots show as disabled empty cells. Each item's "symbol", "title",
 * "selected" and "hasLongPress" keys choose the layout, colors, icon folder, enabled state and
 * long-click. The settings key "fillOnSelection" picks filled or red highlighting for selected
 * cells. Touches go to a ViewPagerTouchListener that gets the item, the page fragment and the
 * settings, and subclasses can supply their own cell views by overriding getConvertView.
 */
package ch.feller.common.adapters.ViewPager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.fragments.ViewPagerFragment;
import ch.feller.common.listeners.ViewPagerTouchListener;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ViewPagerPageAdapter extends BaseAdapter {
    protected MainActivity activity;
    protected ViewPagerFragment pagerFragment;
    private JsonArray items;
    private JsonObject pagerSettings;
    /**
     * Stays false when the settings are null or lack the key.
     */
    private boolean fillOnSelection;

    public ViewPagerPageAdapter(MainActivity activity, ViewPagerFragment pagerFragment, JsonArray items, JsonObject pagerSettings) {
        super();
        this.activity = activity;
        this.pagerFragment = pagerFragment;
        this.items = items;
        this.pagerSettings = pagerSettings;

        // A null array is replaced by an empty one so getCount and getView can call size().
        if (items == null) {
            this.items = new JsonArray();
        }

        if (pagerSettings != null && pagerSettings.has("fillOnSelection")) {
            this.fillOnSelection = pagerSettings.get("fillOnSelection").getAsBoolean();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int ITEMS_PER_PAGE = activity.getViewPagerPageItemsCount();
        // Rounds up to a multiple of the page size: 7 items at 5 per page give (6 / 5 + 1) * 5 =
        // 10, and an empty array gives (-1 / 5 + 1) * 5 = 5 because integer division truncates
        // toward zero.
        int pagerItemsCount = ((items.size() - 1) / ITEMS_PER_PAGE + 1) * ITEMS_PER_PAGE;

        return pagerItemsCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public JsonObject getItem(int position) {
        // Only positions below items.size() hold an item; getView handles the padded positions
        // itself rather than calling this.
        return items.get(position).getAsJsonObject();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Padded positions get a null item and are drawn as an empty, disabled cell.
        JsonObject jsonItem = (position < items.size()) ? items.get(position).getAsJsonObject() : null;
        View itemConvertView = getConvertView(convertView, jsonItem, position);

        return itemConvertView;
    }

    /**
     * Returns the view adapted to the particular class extending this
     * @param convertView view to eventually recycle
     * @param jsonObject item data
     * @param position position of the item to adapt in the page
     * @return processed view
     */
    protected View getConvertView(View convertView, JsonObject jsonObject, int position) {
        ViewHolder holder;
        String symbol = "";
        if (jsonObject != null && jsonObject.has("symbol")) {
            symbol = jsonObject.getAsJsonPrimitive("symbol").getAsString();
        }
        String title = "";
        if (jsonObject != null && jsonObject.has("title")) {
            title = jsonObject.getAsJsonPrimitive("title").getAsString();
        }

        // An item with neither symbol nor title starts unselected, any other starts selected, and
        // an explicit "selected" key overrides both.
        final boolean hasSymbolOrTitle = (symbol.length() > 0) || (title.length() > 0);
        // Always true, so long-press depends only on the item's "hasLongPress" key.
        final boolean hasLongPress = true;

        // isSelected determines the status "active/selected"
        boolean isSelected = hasSymbolOrTitle;
        if (jsonObject != null && jsonObject.has("selected")) {
            isSelected = jsonObject.getAsJsonPrimitive("selected").getAsBoolean();
        }

        View view;
        // The layout is chosen when the view is inflated. A recycled view keeps the layout picked
        // for the item it was made for, unless it lacks a title or icon view that this item needs.
        if (convertView == null || (((ViewHolder) convertView.getTag()).itemTitle == null && !title.equals(""))
                || (((ViewHolder) convertView.getTag()).itemIcon == null && !symbol.equals(""))) {
            // A fresh view caches its child lookups in a ViewHolder stored as its tag; the cast in
            // the reuse test above works because every view built here carries such a tag.
            holder = new ViewHolder();

            view = setLayout(title, symbol);
            holder.itemIcon = (ImageView) view.findViewById(R.id.toggle_button);
            holder.itemTitle = (TextView) view.findViewById(R.id.item_title);
            holder.clickableItem = (RelativeLayout) view.findViewById(R.id.clickable_item);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Get colors, background and icons based on the selected state of the item
        Drawable background;
        int textColor;
        String iconsFolder;
        // Filled mode uses white text and white icons when selected; otherwise selected cells get
        // dark red text and red icons, and unselected cells in both modes use 70% black text with
        // plain icons.
        if (fillOnSelection) {
            background = activity.getResources().getDrawable(R.drawable.selector_view_pager_page_item_filled);
            textColor = activity.getResources().getColor(isSelected ? R.color.WHITE : R.color.BLACK_OPACITY_70);
            iconsFolder = isSelected ? "icons_white" : "icons";
        } else {
            background = activity.getResources().getDrawable(R.drawable.selector_view_pager_page_item);
            textColor = activity.getResources().getColor(isSelected ? R.color.DARK_RED : R.color.BLACK_OPACITY_70);
            iconsFolder = isSelected ? "icons_red" : "icons";
        }
        holder.clickableItem.setActivated(isSelected);
        holder.clickableItem.setBackground(background);

        if (holder.itemIcon != null) {
            Bitmap iconBitmap = GraphicsUtils.getIconBitmapFromAsset(iconsFolder, symbol, activity);
            holder.itemIcon.setImageBitmap(iconBitmap);
        }

        if (holder.itemTitle != null) {
            if (symbol.equals("")) {
                // Light font if the item has no symbol
                holder.itemTitle.setTypeface(GraphicsUtils.getLightFont(activity));
            } else {
                holder.itemTitle.setTypeface(GraphicsUtils.getRegularFont(activity));
            }
            // The title is a resource name resolved to its localized text.
            String stringResource = StringUtils.getStringResourceByName(title, activity);
            holder.itemTitle.setText(stringResource);

            // Apply text color to the title
            holder.itemTitle.setTextColor(textColor);
        }

        // disable if no title or symbol
        if (title.equals("") && symbol.equals("")) {
            // Cells with neither title nor symbol, including padded slots, are disabled so they
            // ignore input.
            holder.clickableItem.setEnabled(false);
        } else {
            holder.clickableItem.setEnabled(true);
        }

        // Adapt margins for the first item
        if (position == 0) {
            // The first cell gets 1 dp margins on the left, top and right and none at the bottom.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.clickableItem.getLayoutParams();
            int layoutParamValue = GraphicsUtils.getPixelsFromDp(activity, 1);

            if (layoutParams != null) {
                layoutParams.setMargins(layoutParamValue, layoutParamValue, layoutParamValue, 0);
            }
            holder.clickableItem.setLayoutParams(layoutParams);
        }

        // A new listener is set on every bind so it carries the current item, which is null for
        // padded cells.
        holder.clickableItem.setOnTouchListener(new ViewPagerTouchListener(activity, pagerFragment, jsonObject, pagerSettings));
        // Long-click is on only when an item exists and its "hasLongPress" key is true.
        boolean longPress = jsonObject != null && jsonObject.has("hasLongPress") && jsonObject.getAsJsonPrimitive("hasLongPress").getAsBoolean() && hasLongPress;

        //noinspection SimplifiableIfStatement
        if (longPress) {
            holder.clickableItem.setLongClickable(true);
        } else {
            holder.clickableItem.setLongClickable(false);
        }

        return view;
    }

    private View setLayout(String title, String symbol) {
        // A symbol without a title uses the no-title layout, any cell without a symbol uses the
        // no-symbol layout, and cells with both use the full layout.
        if (title.equals("") && !symbol.equals("")) {
            return View.inflate(activity, R.layout.view_pager_page_item_no_title, null);
        } else if (symbol.equals("")) {
            return View.inflate(activity, R.layout.view_pager_page_item_no_symbol, null);
        } else {
            return View.inflate(activity, R.layout.view_pager_page_item, null);
        }
    }

    /**
     * Holds the icon, title and clickable container found in an inflated cell; the icon or title
     * is null when the chosen layout lacks it.
     */
    public class ViewHolder {
        ImageView itemIcon;
        TextView itemTitle;
        RelativeLayout clickableItem;
    }

    public JsonArray getItems() {
        return items;
    }

    public void setItems(JsonArray items) {
        this.items = items;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }
}
