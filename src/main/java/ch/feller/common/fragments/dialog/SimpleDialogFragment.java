package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

/**
 * Class SimpleDialogFragment
 * <p/>
 * A simple fragment that shows up a customized dialog with a title and message.
 * You can add one up to three buttons.
 */
public class SimpleDialogFragment extends DialogFragment {


    // bundle keys
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_MESSAGE = "message";
    public static final String BUNDLE_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String BUNDLE_NEUTRAL_BUTTON_TITLE = "neutralButtonTitle";
    public static final String BUNDLE_NEGATIVE_BUTTON_TITLE = "negativeButtonTitle";


    /**
     * One button always needs to be set, so the user is not stuck with the dialog.
     *
     * @param title
     * @param message
     * @param positiveButtonTitle
     * @return => the fragment created
     */
    public static SimpleDialogFragment newInstance(String title, String message, String positiveButtonTitle) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();

        // parse arguments
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positiveButtonTitle);

        // set arguments to fragment as bundle
        fragment.setArguments(args);

        // return the fragment
        return fragment;
    }


    /**
     * Parse optional buttons afterwards and mark them with the static values.
     *
     * @param title
     * @param message
     * @param negativeButtonTitle
     * @param neutralButtonTitle
     * @param positiveButtonTitle ; always: mandatory if not null!
     * @return => the fragment created
     */
    public static SimpleDialogFragment newInstance(String title, String message, String negativeButtonTitle, String neutralButtonTitle, String positiveButtonTitle) {
        // A null title leaves that button out. This dialog cannot be cancelled, so with all three
        // titles null the user has no way to close it; pass at least one.
        SimpleDialogFragment fragment = new SimpleDialogFragment();

        // parse arguments
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        args.putString(BUNDLE_NEUTRAL_BUTTON_TITLE, neutralButtonTitle);
        args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positiveButtonTitle);

        // set arguments to fragment as bundle
        fragment.setArguments(args);

        // return the fragment
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create title view
        View title = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
        TextView tvAlertTitle = (TextView) title.findViewById(R.id.alertTitle);
        // The title view is always inflated, so a null title leaves it empty rather than removing
        // it.
        tvAlertTitle.setText(getArguments().getString(BUNDLE_TITLE));

        String negativeButtonTitle = getArguments().getString(BUNDLE_NEGATIVE_BUTTON_TITLE);
        String neutralButtonTitle = getArguments().getString(BUNDLE_NEUTRAL_BUTTON_TITLE);
        String positiveButtonTitle = getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE);

        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
                .setCustomTitle(title)
                .setMessage(getArguments().getString(BUNDLE_MESSAGE));

        // Each button passes its DialogInterface constant on as the status, so receivers can tell
        // which one closed the dialog.
        if (negativeButtonTitle != null) {
            builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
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

        AlertDialog dialog = builder.create();
        GraphicsUtils.assignFont(tvAlertTitle, GraphicsUtils.getLightFont(getActivity()));
        // Back presses and touches outside do not close the dialog, so only a button can. That is
        // why at least one button title is required.
        setCancelable(false);
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();

        // colorize title divider
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // This runs in onResume because the dialog's views exist only once it is shown. If the
        // layout has no platform divider, the lookup finds nothing and colouring is skipped.
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.THEME_RED));
        }
    }


    /**
     * Provide an interface for the customization of the activity.
     */
    public interface OnDialogDismissedListener {
        /**
         * status is DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE.
         * requestCode is the target request code, and it is passed even when the activity receives
         * the call.
         */
        void onDialogDismissed(Fragment fragment, int requestCode, int status);
    }


    /**
     * Sends the result to the target specified.
     *
     * @param which => which button has been pressed
     */
    private void sendResult(int which) {
        // A set target fragment is the only receiver. If it is not a listener, the call is dropped
        // and the activity is not tried.
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof OnDialogDismissedListener) {
                ((OnDialogDismissedListener) getTargetFragment()).onDialogDismissed(SimpleDialogFragment.this, getTargetRequestCode(), which);
            }
        } else if (getActivity() instanceof OnDialogDismissedListener) {
            ((OnDialogDismissedListener) getActivity()).onDialogDismissed(SimpleDialogFragment.this, getTargetRequestCode(), which);
        }
    }


}
