package ch.feller.common.data.menus;

import java.util.ArrayList;

/**
 * Settings section. The title comes from CommonMenuItem; getFooter returns null when the section
 * has no footer.
 */
public class SettingsMenu extends CommonMenuItem {

    private String footer;
    private ArrayList<CommonMenuItem> items;

    public String getFooter() {
        return footer;
    }

    public ArrayList<CommonMenuItem> getItems() {
        return items;
    }
}
