/*
 * Holds the properties of one view control entry, read by Gson from JSON and exposed through plain
 * getters and setters. Missing JSON keys leave string and object fields null, booleans false and
 * rowHeight zero. Only getEntity turns a null into the empty string. No setter checks its
 * argument.
 */
package ch.feller.common.data.viewControlIdentifiers;

import com.google.gson.annotations.SerializedName;

public class ViewControlIdentifierProperty {

    /**
     * The JSON key is plist, not json, so renaming this field does not change what Gson reads,
     * while changing the annotation value does.
     */
    @SerializedName("plist")
    private String json;

    private String cellReuseIdentifier;
    /**
     * Nested object parsed from the rowDictionary key; stays null when that key is absent.
     */
    private RowDictionary rowDictionary;
    private boolean hasRefreshControl;
    private boolean disableDeleteCells;
    private boolean refreshOnLoad;
    private boolean enableEditTitle;
    private String applyButtonTitle;
    private String entity;
    private boolean hasApplyButton;
    private boolean hideEditButton;
    private boolean showSiteScenes;
    private String addItemTitle;
    private String sectionNameKeyPath;
    private boolean disableLargeCells;
    private boolean disableMoveCells;
    private String contentUrl;
    private String choiceKey;
    private boolean hasApplyOnSelection;
    private String subject;
    private String body;
    /**
     * Stays 0 when the JSON omits rowHeight, since Gson leaves primitive fields at their defaults.
     */
    private int rowHeight;
    private boolean activateFirstTextField;
    private String key;
    private String infoPushIdentifier;
    private String title;


    /**
     * Turns a missing entity into the empty string so callers can compare or concatenate without a
     * null check; the other string getters return null as stored.
     */
    public String getEntity() {
        if (entity == null){
            return "";
        }
        return entity;
    }

    /**
     * Accepts null; getEntity still reports it as the empty string.
     */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * Returns the stored reference, so changes made through it show up in this object.
     */
    public RowDictionary getRowDictionary() {
        return rowDictionary;
    }

    public void setRowDictionary(RowDictionary rowDictionary) {
        this.rowDictionary = rowDictionary;
    }

    /**
     * Boolean getters put the is prefix in front of the field name, giving names such as
     * isHasRefreshControl; Gson reads fields directly, so these method names do not affect
     * parsing.
     */
    public boolean isHasRefreshControl() {
        return hasRefreshControl;
    }

    public void setHasRefreshControl(boolean hasRefreshControl) {
        this.hasRefreshControl = hasRefreshControl;
    }

    public String getCellReuseIdentifier() {
        return cellReuseIdentifier;
    }

    public void setCellReuseIdentifier(String cellReuseIdentifier) {
        this.cellReuseIdentifier = cellReuseIdentifier;
    }

    public boolean isDisableDeleteCells() {
        return disableDeleteCells;
    }

    public void setDisableDeleteCells(boolean disableDeleteCells) {
        this.disableDeleteCells = disableDeleteCells;
    }

    public boolean isRefreshOnLoad() {
        return refreshOnLoad;
    }

    public void setRefreshOnLoad(boolean refreshOnLoad) {
        this.refreshOnLoad = refreshOnLoad;
    }

    public boolean isEnableEditTitle() {
        return enableEditTitle;
    }

    public void setEnableEditTitle(boolean enableEditTitle) {
        this.enableEditTitle = enableEditTitle;
    }

    public String getApplyButtonTitle() {
        return applyButtonTitle;
    }

    public void setApplyButtonTitle(String applyButtonTitle) {
        this.applyButtonTitle = applyButtonTitle;
    }

    public boolean isHasApplyButton() {
        return hasApplyButton;
    }

    public void setHasApplyButton(boolean hasApplyButton) {
        this.hasApplyButton = hasApplyButton;
    }

    public boolean isHideEditButton() {
        return hideEditButton;
    }

    public void setHideEditButton(boolean hideEditButton) {
        this.hideEditButton = hideEditButton;
    }

    public boolean isShowSiteScenes() {
        return showSiteScenes;
    }

    public void setShowSiteScenes(boolean showSiteScenes) {
        this.showSiteScenes = showSiteScenes;
    }

    public String getAddItemTitle() {
        return addItemTitle;
    }

    public void setAddItemTitle(String addItemTitle) {
        this.addItemTitle = addItemTitle;
    }

    public String getSectionNameKeyPath() {
        return sectionNameKeyPath;
    }

    public void setSectionNameKeyPath(String sectionNameKeyPath) {
        this.sectionNameKeyPath = sectionNameKeyPath;
    }

    public boolean isDisableLargeCells() {
        return disableLargeCells;
    }

    public void setDisableLargeCells(boolean disableLargeCells) {
        this.disableLargeCells = disableLargeCells;
    }

    public boolean isDisableMoveCells() {
        return disableMoveCells;
    }

    public void setDisableMoveCells(boolean disableMoveCells) {
        this.disableMoveCells = disableMoveCells;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    /**
     * Returns the value read from the plist key.
     */
    public String getJson() {
        return json;
    }

    /**
     * Sets the field that Gson writes under the plist key when this object is serialized.
     */
    public void setJson(String json) {
        this.json = json;
    }

    public String getChoiceKey() {
        return choiceKey;
    }

    public void setChoiceKey(String choiceKey) {
        this.choiceKey = choiceKey;
    }

    public boolean isHasApplyOnSelection() {
        return hasApplyOnSelection;
    }

    public void setHasApplyOnSelection(boolean hasApplyOnSelection) {
        this.hasApplyOnSelection = hasApplyOnSelection;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Zero whether the JSON gave no row height or gave zero; the two cases cannot be told apart
     * here.
     */
    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public boolean isActivateFirstTextField() {
        return activateFirstTextField;
    }

    public void setActivateFirstTextField(boolean activateFirstTextField) {
        this.activateFirstTextField = activateFirstTextField;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns null when infoPushIdentifier is absent from the JSON.
     */
    public String getInfoPushIdentifier() {
        return infoPushIdentifier;
    }

    public void setInfoPushIdentifier(String infoPushIdentifier) {
        this.infoPushIdentifier = infoPushIdentifier;
    }

    /**
     * Returns null when the JSON has no title key.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Plain assignment like every setter here; a null title stays null when read back, unlike
     * entity through getEntity.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
