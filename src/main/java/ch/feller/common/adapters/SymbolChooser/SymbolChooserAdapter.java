/*
 * Builds the rows of a symbol-choosing list: each SymbolChooserAdapterItem becomes a group header,
 * a single symbol row with icon and title, or a wrapped grid of symbol buttons. getView picks the
 * kind from the item's data and inflates a new view on every call. Each symbol view gets a
 * BelongItemTag built from the fragment's ClickableItemTag and a BelongItemClickListener, so
 * clicks go back through the fragment. setItems must be called before the list asks for rows, and
 * grid wrapping reads the fragment view's width, so that view must already be laid out.
 */
package ch.feller.common.adapters.SymbolChooser;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.DraggableItemAdapter;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.symbols.Symbol;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.BelongItemClickListener;
import ch.feller.common.tags.BelongItemTag;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class SymbolChooserAdapter extends DraggableItemAdapter {
    private MainActivity activity;
    private ArrayList<SymbolChooserAdapterItem> items;
    /**
     * In detail mode the first group header gets a fixed height and wide separators stay visible;
     * otherwise every separator is hidden.
     */
    private boolean isDetailMode;

    public SymbolChooserAdapter(CommonFragment fragment, boolean isDetailMode) {
        super(fragment);

        this.activity = fragment.getMainActivity();
        this.isDetailMode = isDetailMode;
    }

    @Override // BaseAdapter
    public int getCount() {
        // Needs setItems to have been called first, because items has no default list.
        return items.size();
    }

    @Override // BaseAdapter
    public long getItemId(int position) {
        return position;
    }

    @Override // BaseAdapter
    public SymbolChooserAdapterItem getItem(int position) {
        return items.get(position);
    }

    @Override // BaseAdapter
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A non-null symbol list wins over a single symbol, and an item with neither becomes a
        // group header; convertView is ignored, so nothing is recycled.
        ArrayList<Symbol> symbols = items.get(position).getSymbols();
        Symbol symbolObject = items.get(position).getSymbolObject();
        View holder;

        if (symbols != null) {
            holder = getSymbolsSet(symbols);
        } else if (symbolObject != null) {
            holder = getSymbol(symbolObject);
        } else {
            holder = getGroup(items.get(position), position);
        }

        return holder;
    }

    /**
     * Returns group view
     */
    private View getGroup(SymbolChooserAdapterItem item, int position) {
        View group = View.inflate(activity, R.layout.function_group, null);
        String groupTitle = item.getGroupTitle();

        TextView headerView = (TextView) group.findViewById(R.id.group_header_title);
        GraphicsUtils.assignFont(headerView, GraphicsUtils.getRegularFont(activity));

        // The group title is a string resource name, resolved to its localized text.
        headerView.setText(StringUtils.getStringResourceByName(groupTitle, activity));

        View wideSeparator = group.findViewById(R.id.wide_separator);
        // Only the very first row, and only in detail mode, gets its height set from
        // function_group_height.
        if (position == 0 && isDetailMode) {
            headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.function_group_height)));
        }

        if (!isDetailMode) {
            wideSeparator.setVisibility(View.GONE);
        }

        return group;
    }

    /**
     * Returns a group of symbols
     * @param symbols group of symbols
     * @return view
     */
    private View getSymbolsSet(ArrayList<Symbol> symbols) {
        View setView = View.inflate(activity, R.layout.symbols_set, null);
        LinearLayout container = (LinearLayout) setView.findViewById(R.id.symbols_set_container);

        addSymbols(symbols, container);
        return setView;
    }

    /**
     * Returns a Symbol
     * @param symbol symbol
     * @return view
     */
    private View getSymbol(Symbol symbol) {
        View holder = View.inflate(activity, R.layout.common_menu_item, null);

        RelativeLayout clickableItem = (RelativeLayout) holder.findViewById(R.id.sidebar_group_child);
        ImageView itemIcon = (ImageView) holder.findViewById(R.id.toggle_button);

        setTitle(holder, symbol.getTitle());
        Bitmap iconBitmap = GraphicsUtils.getIconBitmapFromAsset("icons", symbol.getSymbol(), activity);
        itemIcon.setImageBitmap(iconBitmap);

        // Set tag and click listener on the relative layout, not on the whole group item
        setTag(clickableItem, symbol);
        setClickListener(clickableItem);

        return holder;
    }

    /**
     * Sets the appropriate BelongItemTag to the passed object
     * @param obj view/object where the BelongItemTag must be set
     * @param symbolObject Symbol object
     */
    private void setTag(View obj, Symbol symbolObject) {
        // Entity and item id are copied from the fragment's current ClickableItemTag, the symbol
        // name is this symbol's own, and the second argument stays null.
        ClickableItemTag fragmentTag = fragment.getClickableItemTag();

        // Create new BelongItemTag and set it to the passed object
        BelongItemTag tag = new BelongItemTag(fragmentTag.getEntity(), null, symbolObject.getSymbol(), fragmentTag.getItemId());
        obj.setTag(tag);
    }

    /**
     * Sets the appropriate BelongItemClickListener to the passed object
     * @param obj view/object where the BelongItemClickListener mus be set
     */
    private void setClickListener(View obj) {
        // The third argument comes from the fragment's tag; the name of the clicked symbol itself
        // is held in the view's BelongItemTag set by setTag.
        BelongItemClickListener clickListener = new BelongItemClickListener(fragment, "symbol", fragment.getClickableItemTag().getSymbol());
        obj.setOnClickListener(clickListener);
    }

    private void addSymbols(final ArrayList<Symbol> symbols, LinearLayout symbolsSet) {
        symbolsSet.removeAllViews();

        final Iterator<Symbol> iterator = symbols.iterator();
        // Views are gathered in iteration order so populateLinearLayout can cut them into rows
        // without changing their order.
        final View[] orderedViews = new View[symbols.size()];

        int currentIndex = 0;
        while (iterator.hasNext()) {
            Symbol symbol = iterator.next();
            View symbolView = getSymbolView(symbol);
            orderedViews[currentIndex++] = symbolView;
        }

        populateLinearLayout(symbolsSet, orderedViews);
    }

    private void populateLinearLayout(LinearLayout setContainer, View[] ordererdViews) {
        LinearLayout horizontalLayout = null;

        int rowIndex = 0;
        // Buttons per row is the view width over the button size plus 20 px, the two 10 px margins
        // from getSymbolView; a 1080 px width with 160 px buttons gives 1080 / 180 = 6. An
        // unmeasured width of 0 gives 0, which rowIndex never equals, so all buttons go into one
        // row.
        int wrapLength = fragment.getView().getWidth() / (getToggleButtonDimen() + 20);

        for (int i = 0; i < ordererdViews.length; i++) {
            // rowIndex counts buttons in the current row, and a value of 1 starts a new horizontal
            // row.
            rowIndex++;
            if (rowIndex == 1) {
                horizontalLayout = new LinearLayout(activity);
            }

            horizontalLayout.addView(ordererdViews[i]);
            // A row is attached when it is full or when the last view is added, so 14 buttons at 6
            // per row give rows of 6, 6 and 2; an empty array adds no row.
            if (rowIndex == wrapLength || i == ordererdViews.length - 1) {
                setContainer.addView(horizontalLayout);
                rowIndex = 0;
            }
        }
    }

    private View getSymbolView(Symbol object) {
        // The inflated root is cast to ToggleFunctionButton, so the toggle_function_button layout
        // must have that type as its root.
        View dragHelper = View.inflate(activity, R.layout.toggle_function_button, null);
        ((ToggleFunctionButton) dragHelper).setIcon(object.getSymbol(), 0);

        // Square size from the dimension resource; the 10 px margins must stay in step with the 20
        // used for wrapLength.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getToggleButtonDimen(), getToggleButtonDimen());
        lp.setMargins(10, 10, 10, 10);
        dragHelper.setLayoutParams(lp);

        setTag(dragHelper, object);
        setClickListener(dragHelper);

        return dragHelper;
    }

    private int getToggleButtonDimen() {
        return (int) activity.getResources().getDimension(R.dimen.toggle_function_button_dimen);
    }

    private void setTitle(View obj, String title) {
        TextView titleView = (TextView) obj.findViewById(R.id.child_title);
        Typeface tf = GraphicsUtils.getLightFont(activity);
        titleView.setTypeface(tf);

        // The title is a resource name, shown as its localized string in the light font.
        String name = StringUtils.getStringResourceByName(title, activity);
        titleView.setText(name);
    }

    public ArrayList<SymbolChooserAdapterItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<SymbolChooserAdapterItem> items) {
        // Stores the given list itself, so later changes to it are seen by getCount and getView.
        this.items = items;
    }
}
