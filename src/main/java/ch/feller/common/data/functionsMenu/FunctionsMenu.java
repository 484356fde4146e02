/*
 * Container of function menu rows; getItems returns the stored list itself, or null.
 */
package ch.feller.common.data.functionsMenu;

import java.util.ArrayList;

public class FunctionsMenu {

    private ArrayList<FunctionsMenuItem> items;

    public ArrayList<FunctionsMenuItem> getItems() {
        return items;
    }
}
