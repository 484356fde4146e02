/*
 * Callback through which the picker dialogs report a chosen index with its request code.
 */
package ch.feller.common.fragments.dialog;

import android.support.v4.app.Fragment;

public interface OnIndexClickedListener {
    public void onIndexClicked(Fragment fragment, int requestCode, int index);
}
