/*
 * Renders each entry of the inherited items list as a list row whose layout depends on whether the
 * fragment is in edit mode. getView picks a layout, reuses the recycled view only when it already
 * holds that layout, and then fills whichever of the known child views that layout contains. In
 * edit mode it can show delete and drag handles, and show an edit field in place of the title,
 * according to flags read from the fragment's view identifier. A tap on the delete handle opens a
 * popup, and confirming it passes the bound item to onItemRemoveClicked.
 */
package ch.feller.common.adapters;

import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class PropertyListAdapter extends DraggableItemAdapter {

    /**
     * {@link PropertyListAdapter} constructor which initializes with a {@link CommonFragment} object
     * passed.
     * @param fragment the {@link CommonFragment} this adapter relates to
     */
    public PropertyListAdapter(CommonFragment fragment) {
        super(fragment);
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        // Every entry in items must really be a PropertyListAdapterItem, or this cast throws
        // ClassCastException.
        PropertyListAdapterItem item = (PropertyListAdapterItem) items.get(position);
        int layoutId = getFragment().isEditMode() ? item.getEditLayoutId() : item.getLayoutId();

        // A layout id of 0 means the item names no layout for the current mode, so the mode's
        // default layout is used.
        if (layoutId == 0) {
            layoutId = getFragment().isEditMode() ? R.layout.list_item_editable : R.layout.common_menu_item;
        }
        // only create view if really using another layout
        if (currentView == null || currentView.getTag(R.id.current_layout) == null
                || ((int) currentView.getTag(R.id.current_layout)) != layoutId) {
            // A recycled view is kept only if its R.id.current_layout tag holds the same layout
            // id. For example, a row inflated as list_item_editable and recycled after edit mode
            // ends, for an item using common_menu_item, gets a fresh inflate. The id is stored on
            // the new view so the next bind can compare it.
            currentView = View.inflate(fragment.getActivity(), layoutId, null);
            currentView.setTag(R.id.current_layout, layoutId);
        }

        // Outside edit mode the delete and drag handles are always hidden. hideTitle can only be
        // true in edit mode with enableEditTitle set, and then the edit field below is shown
        // instead of the title.
        boolean hideDeleteIcon = !getFragment().isEditMode() || JsonUtils.getBooleanProperty(fragment.getClickableItemTag().getViewIdentifier(), "disableDeleteCells");
        boolean hideDragAndDropIcon = !getFragment().isEditMode() || JsonUtils.getBooleanProperty(fragment.getClickableItemTag().getViewIdentifier(), "disableMoveCells");
        boolean hideTitle = getFragment().isEditMode() && JsonUtils.getBooleanProperty(fragment.getClickableItemTag().getViewIdentifier(), "enableEditTitle");

        View removeButtonContainer = currentView.findViewById(R.id.remove_button_container);
        if (removeButtonContainer != null) {
            removeButtonContainer.setVisibility(hideDeleteIcon ? View.GONE : View.VISIBLE);
            if (!hideDeleteIcon) {
                // A new listener is created on each bind, so the popup acts on the item currently
                // shown in this possibly recycled row.
                removeButtonContainer.setOnClickListener(new RemoveIconClickListener(item));
            }
        }

        View dragAndDropContainer = currentView.findViewById(R.id.drag_and_drop);
        if (dragAndDropContainer != null) {
            dragAndDropContainer.setVisibility(hideDragAndDropIcon ? View.GONE : View.VISIBLE);
        }

        boolean toggleButtonVisible = true;
        ImageView toggleButton = (ImageView) currentView.findViewById(R.id.toggle_button);
        if (toggleButton != null) {
            if (item.getSymbol() != null) {
                // The bitmap is reloaded from the icon assets unless the button's current_symbol
                // tag already equals the item's symbol.
                if (toggleButton.getTag(R.id.current_symbol) == null || !toggleButton.getTag(R.id.current_symbol).equals(item.getSymbol())) {
                    toggleButton.setImageBitmap(GraphicsUtils.getIconBitmapFromAsset("icons", item.getSymbol(), activity));
                }
            }
            else {
                // With no symbol the button is cleared and collapsed, and the title below gets a
                // 10 dp left margin instead of 0.
                toggleButton.setImageBitmap(null);
                toggleButtonVisible = false;
            }
            toggleButton.setVisibility(toggleButtonVisible ? View.VISIBLE : View.GONE);
            // Disabled items draw their icon and texts at half opacity.
            toggleButton.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
        }

        TextView title = (TextView) currentView.findViewById(R.id.child_title);
        if (title != null) {
            title.setText(StringUtils.getStringResourceByName(item.getTitle(), fragment.getActivity()));
            if (toggleButton != null) {
                ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).leftMargin = toggleButtonVisible ? 0 : GraphicsUtils.getPixelsFromDp(fragment.getActivity(), 10);
            }
            title.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
            title.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
        }

        TextView subtitle = (TextView) currentView.findViewById(R.id.subtitle);
        if (subtitle != null) {
            // A null subtitle hides the view, so a recycled row does not keep the previous item's
            // subtitle.
            if (item.subtitle != null) {
                subtitle.setText(StringUtils.getStringResourceByName(item.getSubtitle(), fragment.getActivity()));
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
            }
            else {
                subtitle.setVisibility(View.GONE);
            }
        }

        TextView symbolTitle = (TextView) currentView.findViewById(R.id.symbol_title);
        if (symbolTitle != null) {
            if (item.symbolTitle != null) {
                symbolTitle.setText(StringUtils.getStringResourceByName(item.getSymbolTitle(), fragment.getActivity()));
                symbolTitle.setVisibility(View.VISIBLE);
                symbolTitle.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
            }
            else {
                symbolTitle.setVisibility(View.GONE);
            }
        }

        TextView groupHeaderTitle = (TextView) currentView.findViewById(R.id.group_header_title);
        if (groupHeaderTitle != null) {
            groupHeaderTitle.setText(StringUtils.getStringResourceByName(item.getGroupTitle(), fragment.getActivity()));
        }

        TextView value = (TextView) currentView.findViewById(R.id.value);
        if (value != null) {
            String itemValue = StringUtils.getStringResourceByName(item.getValue(), fragment.getActivity());
            // The unit is appended with no separator, so the value "21" and the unit "%" show as
            // "21%".
            value.setText(item.getUnit() != null ? itemValue + item.getUnit() : itemValue);
        }

        EditText editText = (EditText) currentView.findViewById(R.id.edit_text);
        if (editText != null) {
            String itemTitle = StringUtils.getStringResourceByName(item.getTitle(), fragment.getActivity());
            // setText is skipped when the text already matches, which leaves the field's current
            // text and cursor untouched.
            if (!itemTitle.equals(editText.getText().toString())) {
                editText.setText(itemTitle);
            }
            // Edit field visibility is only switched for the default editable layout; other
            // layouts keep whatever their XML sets.
            if (layoutId == R.layout.list_item_editable) {
                editText.setVisibility(hideTitle ? View.VISIBLE : View.GONE);
            }
        }

        // Rows using the function_group layout get the regular font, and every other layout gets
        // the light font.
        if (layoutId == R.layout.function_group) {
            GraphicsUtils.assignFont(currentView, GraphicsUtils.getRegularFont(this.activity));
        }
        else {
            GraphicsUtils.assignFont(currentView, GraphicsUtils.getLightFont(this.activity));
        }

        return currentView;
    }

    /**
     * Called only after the user confirms the delete popup. Its body is empty in this class.
     */
    public void onItemRemoveClicked(PropertyListAdapterItem itemToRemove) {

    }

    /**
     * Holds the item captured when the row was bound, so the delete action targets that item and
     * not a later one.
     */
    private class RemoveIconClickListener implements View.OnClickListener {

        private PropertyListAdapterItem item;

        private RemoveIconClickListener(PropertyListAdapterItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The popup is anchored to the tapped delete handle and filled from the delete menu
            // resource.
            final PopupMenu popup = new PopupMenu(fragment.getMainActivity(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.delete, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the menu_delete entry is consumed; any other menu id returns false and
                    // leaves the popup open.
                    if (item.getItemId() == R.id.menu_delete) {
                        onItemRemoveClicked(RemoveIconClickListener.this.item);
                        popup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            popup.show();
        }

    }

}
