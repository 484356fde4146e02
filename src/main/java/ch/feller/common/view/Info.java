/*
 * Inflates a small info icon layout for a fragment and makes a click on its icon run a listener
 * that holds the fragment and the given text.
 */
package ch.feller.common.view;

import android.view.LayoutInflater;
import android.view.View;

import ch.feller.common.R;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.InfoIconClickListener;

public class Info {

    public static View getInfoView(CommonFragment fragment, String text) {

        View rv = LayoutInflater.from(fragment.getMainActivity()).inflate(
                R.layout.info_icon_layout, null);

        if (rv != null) {
            View icon = rv.findViewById(R.id.info_icon);
            icon.setOnClickListener(new InfoIconClickListener(fragment, text));
        }
        return rv;
    }

}
