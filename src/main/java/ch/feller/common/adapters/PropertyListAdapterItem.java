package ch.feller.common.adapters;

import com.google.gson.JsonObject;

/**
 * Row model read by PropertyListAdapter. Gson fills the fields by name, so no field here may repeat
 * a field name of a subclass. A layout id of 0 means the item names no layout. Items are enabled
 * until set otherwise.
 */
public class PropertyListAdapterItem {

    protected String title;
    protected String value;
    protected String symbol;
    /**
     * subtitle and symbolTitle stay hidden while null.
     */
    protected String subtitle;
    protected String symbolTitle;
    protected String groupTitle;
    protected String unit;
    protected int layoutId;
    protected int editLayoutId;
    protected boolean enabled = true;
    /**
     * The raw JSON row the item was built from.
     */
    protected JsonObject rowObject;

    public PropertyListAdapterItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSymbolTitle() {
        return symbolTitle;
    }

    public void setSymbolTitle(String symbolTitle) {
        this.symbolTitle = symbolTitle;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getEditLayoutId() {
        return editLayoutId;
    }

    public void setEditLayoutId(int editLayoutId) {
        this.editLayoutId = editLayoutId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public JsonObject getRowObject() {
        return rowObject;
    }

    public void setRowObject(JsonObject rowObject) {
        this.rowObject = rowObject;
    }
}
