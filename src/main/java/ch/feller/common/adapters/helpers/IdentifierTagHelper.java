/*
 * Turns a menu item's navigation settings into a ClickableItemTag that says which screen a tap
 * opens, or returns null when the item leads nowhere. Both methods choose the target the same way.
 * A push identifier wins. A present identifier is used when the push one is null or empty, and it
 * marks the tag to show as a dialog. A selector is the fallback and also carries the item's entity
 * and id. getIdentifierTag reads the normal settings and adds two more fallbacks, while
 * getEditIdentifierTag reads the edit settings; every non-null tag is then filled with the item's
 * row object, key, entity and ids.
 */
package ch.feller.common.adapters.helpers;

import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.tags.ClickableItemTag;

public class IdentifierTagHelper {
    private MainActivity activity;

    public IdentifierTagHelper(MainActivity activity) {
        this.activity = activity;
    }

    public ClickableItemTag getIdentifierTag(final CommonMenuItem menuItem) {
        boolean showAsDialog = false;
        String presentIdentifier = menuItem.getPushIdentifier();
        // The dialog flag is set whenever the present identifier is non-null, even when it is
        // empty; an empty one then fails the next check, so an item with only an empty present
        // identifier and a selector gets a selector tag flagged as a dialog.
        if((presentIdentifier == null || presentIdentifier.equals("")) && menuItem.getPresentIdentifier() != null) {
            showAsDialog = true;
            presentIdentifier = menuItem.getPresentIdentifier();
        }
        String loadIdentifier = menuItem.getSelector();
        ClickableItemTag clickableItemTag = null;
        if(presentIdentifier != null && !presentIdentifier.equals("")) {
            clickableItemTag = new ClickableItemTag(menuItem.getTitle(), presentIdentifier, false);
        } else if (loadIdentifier != null && !loadIdentifier.equals("")) {
            clickableItemTag = new ClickableItemTag(menuItem.getTitle(), loadIdentifier, menuItem.getEntity(), menuItem.getItemId());
        } else if(menuItem.hasSimpleSelection()) {
            // A simple-selection item gets a tag with no title and no target, so it still yields a
            // non-null tag.
            clickableItemTag = new ClickableItemTag(null, null, false);
        } else if(presentIdentifier != null && menuItem.getMySwitch() != null) {
            String whichWindow = "";
            // Type 4 is the RGB switch
            if(menuItem.getMySwitch().getType() == 4) {
                whichWindow = "showRgbSwitchDetails";
            } else {
                whichWindow = "showSwitchDetails";
            }
            clickableItemTag = new ClickableItemTag(menuItem.getTitle(), whichWindow, false);
        }

        if(clickableItemTag != null) {
            clickableItemTag.setRowObject(menuItem.getRowObject());
            clickableItemTag.setKey(menuItem.getKey());
            clickableItemTag.setEntity(menuItem.getEntity());
            clickableItemTag.setItemId(menuItem.getItemId());
            clickableItemTag.setItemIds(menuItem.getItemIds());
            clickableItemTag.setShowAsDialog(showAsDialog);
        }
        // Null when no branch matched, for example an item with no identifiers, no selector, no
        // simple selection and no switch.
        return clickableItemTag;
    }

    public ClickableItemTag getEditIdentifierTag(final CommonMenuItem menuItem) {
        boolean showAsDialog = false;
        String presentIdentifier = menuItem.getEditPushIdentifier();
        if((presentIdentifier == null || presentIdentifier.equals("")) && menuItem.getEditPresentIdentifier() != null) {
            showAsDialog = true;
            presentIdentifier = menuItem.getEditPresentIdentifier();
        }
        String loadIdentifier = menuItem.getEditSelector();
        ClickableItemTag clickableItemTag = null;
        if(presentIdentifier != null && !presentIdentifier.equals("")) {
            clickableItemTag = new ClickableItemTag(menuItem.getTitle(), presentIdentifier, false);
        } else if (loadIdentifier != null && !loadIdentifier.equals("")) {
            clickableItemTag = new ClickableItemTag(menuItem.getTitle(), loadIdentifier, menuItem.getEntity(), menuItem.getItemId());
        }
        if(clickableItemTag != null) {
            clickableItemTag.setRowObject(menuItem.getRowObject());
            clickableItemTag.setKey(menuItem.getKey());
            clickableItemTag.setEntity(menuItem.getEntity());
            clickableItemTag.setItemId(menuItem.getItemId());
            clickableItemTag.setItemIds(menuItem.getItemIds());
            clickableItemTag.setShowAsDialog(showAsDialog);
        }
        return clickableItemTag;
    }
}
