/*
 * Shows a grid of round color swatches, one per entry of SmartFrontLedColor.getDisplayColors(),
 * inside a themed AlertDialog with a custom title and one cell checked in advance. Tapping a
 * swatch sends its checked position to the target fragment, or to the host activity when there is
 * no target fragment, if that receiver implements OnIndexClickedListener, and then closes the
 * dialog. The adapter draws each cell with a StateListDrawable. A pressed cell gets a lighter fill
 * and the checked (activated) cell gets a thicker border, so the grid's choice state appears in
 * the swatches.
 */
package ch.feller.common.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.model.SmartFrontLedColor;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class ColorPickerDialogFragment extends DialogFragment {

    /**
     * Argument keys that onCreateDialog reads back. The fragment must be built through
     * newInstance, because getArguments() is dereferenced without a null check.
     */
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_INDEX = "index";

    /**
     * Kept as a field so the click listener can read the checked position after onCreateDialog
     * returns.
     */
    private GridView gridView;

    /**
     * checkedIndex is a zero-based position into the display color array, and onCreateDialog
     * passes it to setItemChecked.
     */
    public static ColorPickerDialogFragment newInstance(String title, int checkedIndex) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putInt(BUNDLE_INDEX, checkedIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Views are inflated without a parent because the AlertDialog supplies the container,
        // which is why the InflateParams lint warning is suppressed.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.dialog_custom_title, null);
        View contentView = inflater.inflate(R.layout.fragment_color_picker, null);

        gridView = (GridView) contentView.findViewById(R.id.grid_view);
        gridView.setAdapter(new ColorPickerAdapter());
        // Single choice mode lets setItemChecked and getCheckedItemPosition work, and GridView
        // marks the checked cell as activated, which selects the thick-border drawables. If the
        // index argument is missing, position 0 is checked.
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setItemChecked(getArguments().getInt(BUNDLE_INDEX, 0), true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The target fragment takes precedence. The activity is consulted only when no
                // target is set, so a target that is not a listener means nobody gets notified.
                if (getTargetFragment() != null) {
                    if (getTargetFragment() instanceof OnIndexClickedListener) {
                        ((OnIndexClickedListener) getTargetFragment()).onIndexClicked(ColorPickerDialogFragment.this, getTargetRequestCode(), gridView.getCheckedItemPosition());
                    }
                } else {
                    if (getActivity() instanceof OnIndexClickedListener) {
                        ((OnIndexClickedListener) getActivity()).onIndexClicked(ColorPickerDialogFragment.this, getTargetRequestCode(), gridView.getCheckedItemPosition());
                    }
                }
                // The dialog closes after every tap, even when no listener received the result.
                dismiss();
            }
        });

        TextView title = (TextView) titleView.findViewById(R.id.alertTitle);
        title.setText(getArguments().getString(BUNDLE_TITLE));

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog).setCustomTitle(titleView).setView(contentView)
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                }).create();

        GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));

        return dialog;
    }

    /**
     * Serves the static display color array. Each call reads it again, so the count and the colors
     * always match what getDisplayColors currently returns.
     */
    private class ColorPickerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SmartFrontLedColor.getDisplayColors().length;
        }

        @Override
        public Object getItem(int i) {
            return SmartFrontLedColor.getDisplayColors()[i];
        }

        @Override
        public long getItemId(int i) {
            // The color int also serves as the item id.
            return SmartFrontLedColor.getDisplayColors()[i];
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled cell is reused as it is, and its image and label are replaced below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_box, null);
            }

            ImageView image = (ImageView) view.findViewById(R.id.image);
            // Both child views are null-checked, so the item layout may leave either one out.
            if (image != null) {
                StateListDrawable stateListDrawable = new StateListDrawable();

                final int DISPLAY_COLOR = SmartFrontLedColor.getDisplayColors()[i];
                // Each channel moves a quarter of the way toward white, as (3c+255)/4 with integer
                // division. A channel of 200 becomes 855/4 = 213, and 0 becomes 63.
                final int PRESSED_COLOR = Color
                                                  .rgb((Color.red(DISPLAY_COLOR) * 3 + 255) / 4, (Color.green(DISPLAY_COLOR) * 3 + 255) / 4,
                                                          (Color.blue(DISPLAY_COLOR) * 3 + 255) / 4);

                // Borders are given in dp and converted to pixels, so they look the same on any
                // screen density.
                final int STROKE_WIDTH_1_DP = GraphicsUtils.getPixelsFromDp(getActivity(), 1);
                final int STROKE_WIDTH_4_DP = GraphicsUtils.getPixelsFromDp(getActivity(), 4);

                GradientDrawable colorActivatedPressed = new GradientDrawable();
                colorActivatedPressed.mutate();
                colorActivatedPressed.setShape(GradientDrawable.OVAL);
                colorActivatedPressed.setColor(PRESSED_COLOR);
                colorActivatedPressed.setStroke(STROKE_WIDTH_4_DP, Color.BLACK);

                // StateListDrawable uses the first entry whose states all match, in the order they
                // were added. The combined activated and pressed entry must therefore come before
                // the single-state entries, or it would never be chosen.
                stateListDrawable.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_pressed}, colorActivatedPressed);

                GradientDrawable colorPressed = new GradientDrawable();
                colorPressed.mutate();
                colorPressed.setShape(GradientDrawable.OVAL);
                colorPressed.setColor(PRESSED_COLOR);
                colorPressed.setStroke(STROKE_WIDTH_1_DP, Color.BLACK);

                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorPressed);

                GradientDrawable colorActivated = new GradientDrawable();
                colorActivated.mutate();
                colorActivated.setShape(GradientDrawable.OVAL);
                colorActivated.setColor(DISPLAY_COLOR);
                colorActivated.setStroke(STROKE_WIDTH_4_DP, Color.BLACK);

                stateListDrawable.addState(new int[]{android.R.attr.state_activated}, colorActivated);

                GradientDrawable color = new GradientDrawable();
                color.mutate();
                color.setShape(GradientDrawable.OVAL);
                color.setColor(DISPLAY_COLOR);
                color.setStroke(STROKE_WIDTH_1_DP, Color.BLACK);

                // An empty state set matches any state, so this entry has to be added last as the
                // fallback.
                stateListDrawable.addState(new int[]{}, color);

                image.setImageDrawable(stateListDrawable);
            }

            TextView value = (TextView) view.findViewById(R.id.value);
            if (value != null) {
                // Labels are one-based, so position 0 shows "1".
                value.setText((i + 1) + "");
                GraphicsUtils.assignFont(value, GraphicsUtils.getLightFont(getActivity()));
            }

            return view;
        }
    }
}
