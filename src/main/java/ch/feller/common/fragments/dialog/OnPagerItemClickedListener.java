package ch.feller.common.fragments.dialog;

import com.google.gson.JsonObject;

/**
 * Receives a short click on a pager cell. object is the JSON of the clicked cell.
 */
public interface OnPagerItemClickedListener {
    public void onPagerItemClicked(int from, JsonObject object);
}
