/*
 * Extends CommonMenu with plain string and boolean properties for one main-menu entry, read and
 * written through simple accessors.
 */
package ch.feller.common.data.menus;

public class MainMenu extends CommonMenu {

    private String symbol;
    private String pushIdentifier;
    private boolean belongsToSiteMenu;
    private String entity;
    private String titleKeyPath;
    private boolean hidden;
    private String showKey;

    /**
     * Returns null when unset, unlike CommonMenuItem.getSymbol, which returns an empty string.
     */
    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getPushIdentifier() {
        // Null becomes ""; getEntity and getTitleKeyPath below follow the same rule, while
        // getShowKey returns null.
        if (pushIdentifier == null) {
            return "";
        }
        return pushIdentifier;
    }

    public void setPushIdentifier(String pushIdentifier) {
        this.pushIdentifier = pushIdentifier;
    }

    /**
     * Both boolean flags default to false until their setters are called.
     */
    public boolean isBelongsToSiteMenu() {
        return belongsToSiteMenu;
    }

    public void setBelongsToSiteMenu(boolean belongsToSiteMenu) {
        this.belongsToSiteMenu = belongsToSiteMenu;
    }

    public String getEntity() {
        if (entity == null) {
            return "";
        }
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getTitleKeyPath() {
        if (titleKeyPath == null) {
            return "";
        }
        return titleKeyPath;
    }

    public void setTitleKeyPath(String titleKeyPath) {
        this.titleKeyPath = titleKeyPath;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * No empty-string fallback here, so a missing show key reads as null.
     */
    public String getShowKey() {
        return showKey;
    }

    public void setShowKey(String showKey) {
        this.showKey = showKey;
    }
}
