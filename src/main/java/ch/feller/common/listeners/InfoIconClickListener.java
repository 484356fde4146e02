/*
 * Opens help when an info icon is tapped: it builds a ClickableItemTag titled with the help string
 * and carrying the given push identifier, marks it to show as a dialog, and asks the activity's
 * fragment helper to show it.
 */
package ch.feller.common.listeners;

import android.view.View;

import ch.feller.common.R;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.tags.ClickableItemTag;

public class InfoIconClickListener implements View.OnClickListener {

    private CommonFragment fragment;
    private String infoPushIdentifier;

    public InfoIconClickListener(CommonFragment fragment, String infoPushIdentifier) {
        this.fragment = fragment;
        this.infoPushIdentifier = infoPushIdentifier;
    }

    @Override
    public void onClick(View view) {
        ClickableItemTag tag = new ClickableItemTag(fragment.getString(R.string.str_help), this.infoPushIdentifier, false);
        tag.setShowAsDialog(true);

        fragment.getMainActivity().getFragmentHelper().showFragment(fragment, tag, true);
    }
}
