package ch.feller.common.data.menus;

import java.util.List;

/**
 * Menu section: a title and its rows. It holds no row fields itself, so MainMenu can declare them
 * without clashing in the JSON binding.
 */
public class CommonMenu {

    private String title;
    private List<CommonMenuItem> items;

    public String getTitle() {
        return title;
    }

    public List<CommonMenuItem> getItems() {
        return items;
    }
}
