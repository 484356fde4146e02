/*
 * Shows a single-choice list dialog whose title, preselected index and option titles come from the
 * arguments bundle that newInstance builds. Tapping an option stores it in checkedItemIndex,
 * reports it through OnIndexClickedListener and closes the dialog. Optional buttons report through
 * sendResult to SimpleDialogFragment.OnDialogDismissedListener instead. Both paths notify the
 * target fragment when one is set, and otherwise the hosting activity. onResume recolors the
 * platform title divider after the dialog exists.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

/**
 * Class RadioButtonsDialogFragment
 * <p/>
 * This fragment allows to select on out of a set of options.
 */
public class RadioButtonsDialogFragment extends DialogFragment {


    // private members
    private int checkedItemIndex = 0;

    // bundle keys
    public static final String BUNDLE_TITLE = "title";
    /**
     * newInstance never writes these three button keys, so a button appears only if a caller adds
     * its key to the arguments itself.
     */
    public static final String BUNDLE_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String BUNDLE_NEUTRAL_BUTTON_TITLE = "neutralButtonTitle";
    public static final String BUNDLE_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";
    public static final String BUNDLE_VALUE = "value";
    public static final String BUNDLE_BUTTON_TITLES = "buttonTitles";


    /**
     * The title is stored only when non-null, so onCreateDialog's containsKey check decides
     * whether a custom title is shown. value is the preselected index: value 2 with titles
     * {"A","B","C"} preselects "C".
     */
    public static RadioButtonsDialogFragment newInstance(String title,
                                                         int value,
                                                         String[] buttonTitles) {
        RadioButtonsDialogFragment fragment = new RadioButtonsDialogFragment();

        // parse arguments
        Bundle args = new Bundle();
        if (title != null) {
            args.putString(BUNDLE_TITLE, title);
        }
        args.putInt(BUNDLE_VALUE, value);
        args.putStringArray(BUNDLE_BUTTON_TITLES, buttonTitles);

        // set arguments to fragment as bundle
        fragment.setArguments(args);

        // return the fragment
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View title = null;
        // Without a title key, title stays null and the builder gets a null custom title.
        if (getArguments().containsKey(BUNDLE_TITLE)) {
            title = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
            TextView tvAlertTitle = (TextView) title.findViewById(R.id.alertTitle);
            tvAlertTitle.setText(getArguments().getString(BUNDLE_TITLE));
            GraphicsUtils.assignFont(tvAlertTitle, GraphicsUtils.getLightFont(getActivity()));
        }
        String negativeButtonTitle = getArguments().getString(BUNDLE_NEGATIVE_BUTTON_TITLE);
        String neutralButtonTitle = getArguments().getString(BUNDLE_NEUTRAL_BUTTON_TITLE);
        String positiveButtonTitle = getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE);

        // newInstance always writes this key, so the default 0 applies only to arguments built
        // some other way.
        checkedItemIndex = getArguments().getInt(BUNDLE_VALUE, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setCustomTitle(title)
                .setSingleChoiceItems(getArguments().getStringArray(BUNDLE_BUTTON_TITLES), checkedItemIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped option's position in the titles array, so the
                        // listener receives an index into that array.
                        checkedItemIndex = which;
                        // A target fragment that does not implement the listener swallows the
                        // click, because the activity is only consulted when no target is set.
                        if (getTargetFragment() != null) {
                            if (getTargetFragment() instanceof OnIndexClickedListener) {
                                ((OnIndexClickedListener) getTargetFragment()).onIndexClicked(RadioButtonsDialogFragment.this, getTargetRequestCode(), checkedItemIndex);
                            }
                        } else if (getActivity() instanceof OnIndexClickedListener) {
                            ((OnIndexClickedListener) getActivity()).onIndexClicked(RadioButtonsDialogFragment.this, getTargetRequestCode(), checkedItemIndex);
                        }
                        // Dismissing right after the callback makes a tap on an option final, so
                        // no positive button is needed to close the dialog.
                        dismiss();
                    }
                });

        if (negativeButtonTitle != null) {
            builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener receives the DialogInterface button constant, not the currently
                    // checked index.
                    sendResult(DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                }
            });
        }

        if (neutralButtonTitle != null) {
            builder.setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult(DialogInterface.BUTTON_NEUTRAL);
                    dismiss();
                }
            });
        }

        if (positiveButtonTitle != null) {
            builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult(DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }
            });
        }

        return builder.create();
    }


    @Override
    public void onResume() {
        super.onResume();

        // colorize title divider
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // getIdentifier returns 0 when the platform has no such id, and findViewById then finds
        // nothing, which the null check below covers.
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.THEME_RED));
        }
    }


    /**
     * Sends the result to the target specified.
     *
     * @param which => which button has been pressed
     */
    private void sendResult(int which) {
        // The routing is the same as for option taps, but it goes to the dismiss listener shared
        // with SimpleDialogFragment.
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof SimpleDialogFragment.OnDialogDismissedListener) {
                ((SimpleDialogFragment.OnDialogDismissedListener) getTargetFragment()).onDialogDismissed(RadioButtonsDialogFragment.this, getTargetRequestCode(), which);
            }
        } else if (getActivity() instanceof SimpleDialogFragment.OnDialogDismissedListener) {
            ((SimpleDialogFragment.OnDialogDismissedListener) getActivity()).onDialogDismissed(RadioButtonsDialogFragment.this, getTargetRequestCode(), which);
        }
    }


}
