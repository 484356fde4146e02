/*
 * Lets the user pick one entry from a list of labels with a NumberPicker in a themed AlertDialog.
 * The picker value is the index into that list. OK sends that index to the target fragment, or to
 * the activity when there is no target, if that receiver implements OnIndexClickedListener. Cancel
 * only dismisses. arrayWithDisplayedValues builds such label lists from a numeric range, a step
 * and a unit.
 */
package ch.feller.common.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NumberPickerDialogFragment extends DialogFragment {

    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_INDEX = "index";
    public static final String BUNDLE_DISPLAYED_VALUES = "displayedValues";

    /**
     * Kept as a field so the OK handler can read the value once the dialog is built.
     */
    private NumberPicker picker;

    /**
     * A null values array leaves the key out, and onCreateDialog then reads null.
     */
    public static NumberPickerDialogFragment newInstance(String title, int checkedIndex, String[] values) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putInt(BUNDLE_INDEX, checkedIndex);
        if (values != null) {
            args.putStringArray(BUNDLE_DISPLAYED_VALUES, values);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns one label per value from startValue up to and including endValue. Values drop
     * trailing zeros and use a '.' separator. For example, (0.5, 2, 0.5, " h") gives "0.5 h", "1
     * h", "1.5 h", "2 h". The step must be positive, or the loop never passes endValue.
     */
    public static String[] arrayWithDisplayedValues(float startValue, float endValue, float step, String unit) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        // The decimal point is forced to '.' no matter what the device locale uses.
        symbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
        decimalFormat.setDecimalFormatSymbols(symbols);

        List<String> displayedValues = new ArrayList<>();

        // A thousandth of a step absorbs the float error, so the end value is not lost.
        for (int n = 0; startValue + n * step <= endValue + step * 1e-3f; n++) {
            // Each value is computed as start + n*step rather than by adding the step repeatedly,
            // so rounding error does not build up over many entries.
            displayedValues.add(decimalFormat.format(startValue + n * step) + unit);
        }
        return displayedValues.toArray(new String[displayedValues.size()]);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.dialog_custom_title, null);
        View contentView = inflater.inflate(R.layout.fragment_number_picker, null);

        String[] displayedValues = getArguments().getStringArray(BUNDLE_DISPLAYED_VALUES);
        picker = (NumberPicker) contentView.findViewById(R.id.number_picker);
        // The range 0..length-1 makes the picker value an index into displayedValues.
        // setDisplayedValues needs at least max-min+1 entries. Without values the range stays 0..0.
        picker.setMinValue(0);
        if (displayedValues != null) {
            picker.setMaxValue(displayedValues.length - 1);
        }
        // Restores the preselected index, defaulting to the first entry.
        picker.setValue(getArguments().getInt(BUNDLE_INDEX, 0));
        picker.setDisplayedValues(displayedValues);
        // Wrapping is off, so scrolling stops at the first and last entries.
        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so no
        // keyboard opens and values cannot be typed in.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ViewUtils.setDividerColor(picker, getResources().getColor(R.color.THEME_RED));

        TextView title = (TextView) titleView.findViewById(R.id.alertTitle);
        title.setText(getArguments().getString(BUNDLE_TITLE));

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog).setCustomTitle(titleView).setView(contentView)
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                }).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports picker.getValue(), which the range set above makes an index into
                        // displayedValues and not a numeric value.
                        if (getTargetFragment() != null) {
                            if (getTargetFragment() instanceof OnIndexClickedListener) {
                                ((OnIndexClickedListener) getTargetFragment()).onIndexClicked(NumberPickerDialogFragment.this, getTargetRequestCode(), picker.getValue());
                            }
                        } else {
                            if (getActivity() instanceof OnIndexClickedListener) {
                                ((OnIndexClickedListener) getActivity()).onIndexClicked(NumberPickerDialogFragment.this, getTargetRequestCode(), picker.getValue());
                            }
                        }
                        dismiss();
                    }
                }).create();

        GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));

        return dialog;
    }
}
