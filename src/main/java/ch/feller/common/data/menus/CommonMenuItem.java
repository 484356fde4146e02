/*
 * Holds the settings of one property-list item: its text, a type string, item ids, selection
 * state, an attached Switch and a list of Choice objects. Every field is a plain property set and
 * read through the accessors. Several getters return an empty string in place of null, so callers
 * never receive null from them. Two nested enums supply fixed string values for the item type and
 * for setting keys.
 */
package ch.feller.common.data.menus;

import ch.feller.common.adapters.PropertyListAdapterItem;
import ch.feller.common.data.Switch;
import ch.feller.common.data.editNameAndFunction.Choice;

import java.util.List;

public class CommonMenuItem extends PropertyListAdapterItem {

    private String defaultValue;
    private String key;
    private String showKey;
    private String accessoryClass;
    private String commonMenuItemType;
    private String pushIdentifier;
    private String editPushIdentifier;
    private String presentIdentifier;
    private String editPresentIdentifier;
    private String selector;
    private String editSelector;
    private String valueChangedSelector;
    private String entity;
    private String cellReuseIdentifier;
    /**
     * Defaults to 0 until setItemId is called; itemIds is separate and stays null unless set.
     */
    private long itemId;
    private long[] itemIds;
    private boolean selected;
    private int order;
    private boolean hasSimpleSelection;
    /**
     * The attached Switch starts as null and is returned as stored, so callers must handle an item
     * without a switch.
     */
    private Switch mySwitch;
    /**
     * Like the other boolean flags here, this starts as false until its setter is called.
     */
    private boolean disableLargeCells;
    private boolean single;
    private String footerTitle;
    private boolean showPassword;
    /**
     * Starts as null, not an empty list, until setChoice is called.
     */
    private List<Choice> choice;
    private boolean moveDisabled;
    private boolean swapDisabled;

    @Override
    public String getTitle() {
        // title is a superclass field. A null title is reported as an empty string, so getTitle
        // never returns null, while getValue below passes null through.
        if (title == null) {
            return "";
        }
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Unlike getKey, this returns null when no default was set.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        // Null becomes an empty string, so calling equals on the result cannot throw for a key
        // that was never set.
        if (key == null) {
            return "";
        }
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns null when unset, unlike getKey.
     */
    public String getShowKey() {
        return showKey;
    }

    public void setShowKey(String showKey) {
        this.showKey = showKey;
    }

    public String getAccessoryClass() {
        return accessoryClass;
    }

    public void setAccessoryClass(String accessoryClass) {
        this.accessoryClass = accessoryClass;
    }

    @Override
    public String getSymbol() {
        if (symbol == null) {
            return "";
        }
        return symbol;
    }

    @Override
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Falls back to "" like getKey, whereas getEditPushIdentifier returns null when unset.
     */
    public String getPushIdentifier() {
        if (pushIdentifier == null) {
            return "";
        }
        return pushIdentifier;
    }

    public void setEditPushIdentifier(String editPushIdentifier) {
        this.editPushIdentifier = editPushIdentifier;
    }

    public String getEditPushIdentifier() {
        return editPushIdentifier;
    }

    public void setPushIdentifier(String pushIdentifier) {
        this.pushIdentifier = pushIdentifier;
    }

    /**
     * Returns "" for an unset entity, as MainMenu.getEntity does.
     */
    public String getEntity() {
        if (entity == null) {
            return "";
        }
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getCellReuseIdentifier() {
        return cellReuseIdentifier;
    }

    public void setCellReuseIdentifier(String cellReuseIdentifier) {
        this.cellReuseIdentifier = cellReuseIdentifier;
    }

    /**
     * An unset type reads as "", which matches none of the CommonMenuItemtype strings since each
     * of those is non-empty.
     */
    public String getCommonMenuItemType() {
        if (commonMenuItemType == null) {
            return "";
        }
        return commonMenuItemType;
    }

    public void setCommonMenuItemType(String commonMenuItemType) {
        this.commonMenuItemType = commonMenuItemType;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long[] getItemIds() {
        return itemIds;
    }

    /**
     * Stores the caller's array itself, not a copy, so later writes to that array change this
     * item's ids too.
     */
    public void setItemIds(long[] itemIds) {
        this.itemIds = itemIds;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Defaults to 0; nothing here keeps it unique among items.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public String getPresentIdentifier() {
        return presentIdentifier;
    }

    public void setPresentIdentifier(String presentIdentifier) {
        this.presentIdentifier = presentIdentifier;
    }

    public String getEditPresentIdentifier() {
        return editPresentIdentifier;
    }

    public void setEditPresentIdentifier(String editPresentIdentifier) {
        this.editPresentIdentifier = editPresentIdentifier;
    }

    /**
     * Same empty-string fallback as getKey; editSelector and valueChangedSelector below return
     * null when unset.
     */
    public String getSelector() {
        if (selector == null) {
            return "";
        }
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getEditSelector() {
        return editSelector;
    }

    public void setEditSelector(String editSelector) {
        this.editSelector = editSelector;
    }

    public String getValueChangedSelector() {
        return valueChangedSelector;
    }

    public void setValueChangedSelector(String valueChangedSelector) {
        this.valueChangedSelector = valueChangedSelector;
    }

    public boolean hasSimpleSelection() {
        return hasSimpleSelection;
    }

    public void setHasSimpleSelection(boolean hasSimpleSelection) {
        this.hasSimpleSelection = hasSimpleSelection;
    }

    public Switch getMySwitch() {
        return mySwitch;
    }

    public void setMySwitch(Switch mySwitch) {
        this.mySwitch = mySwitch;
    }

    public boolean isDisableLargeCells() {
        return disableLargeCells;
    }

    public void setDisableLargeCells(boolean disableLargeCells) {
        this.disableLargeCells = disableLargeCells;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public String getFooterTitle() {
        return footerTitle;
    }

    public void setFooterTitle(String footerTitle) {
        this.footerTitle = footerTitle;
    }

    public boolean isShowPassword() {
        return showPassword;
    }

    public void setShowPassword(boolean showPassword) {
        this.showPassword = showPassword;
    }

    /**
     * Returns the stored list itself, so changes made through the result also change this item.
     */
    public List<Choice> getChoice() {
        return choice;
    }

    public void setChoice(List<Choice> choice) {
        this.choice = choice;
    }

    public boolean isMoveDisabled() {
        return moveDisabled;
    }

    public void setMoveDisabled(boolean moveDisabled) {
        this.moveDisabled = moveDisabled;
    }

    public boolean isSwapDisabled() {
        return swapDisabled;
    }

    public void setSwapDisabled(boolean swapDisabled) {
        this.swapDisabled = swapDisabled;
    }


    /**
     * Each constant's string equals its own name, so getType() returns the same text as name();
     * for example editField.getType() is "editField".
     */
    public static enum CommonMenuItemtype {
        group("group"),
        editField("editField"),
        uppercaseEditField("uppercaseEditField"),
        lowercaseEditField("lowercaseEditField"),
        secureEditField("secureEditField"),
        settingsLabel("settingsLabel"),
        settingsDualLabel("settingsDualLabel"),
        settingsSwitch("settingsSwitch"),
        belonging("belonging"),
        symbol("symbol"),
        checkable_item("checkable_item"),
        belonging_item("belonging_item"),
        ordinary_single_item("ordinary_single_item");

        private String type;

        CommonMenuItemtype(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * As with CommonMenuItemtype, each string matches the constant name, for example AppLanguage
     * maps to "AppLanguage".
     */
    public enum KeyType {
        AppLanguage("AppLanguage"),
        GestureControlActive("GestureControlActive"),
        LargeCellForBlinds("LargeCellForBlinds");

        private String type;

        KeyType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

    }
}
