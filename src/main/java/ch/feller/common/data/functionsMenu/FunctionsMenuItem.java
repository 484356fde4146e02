package ch.feller.common.data.functionsMenu;

import ch.feller.common.data.menus.CommonMenuItem;

/**
 * Function row: its value names a switch group and its symbol is the group's default icon.
 */
public class FunctionsMenuItem extends CommonMenuItem {
}
