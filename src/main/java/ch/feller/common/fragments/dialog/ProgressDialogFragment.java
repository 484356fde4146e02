/*
 * Shows a platform ProgressDialog with a title, a message and an optional positive button, all
 * taken from the arguments. The positive button has an empty listener, so tapping it only closes
 * the dialog. onResume recolors the title divider when the platform dialog has one. sendResult
 * passes a result code to the target fragment, or to the activity when there is no target, if that
 * receiver implements OnDialogDismissedListener.
 */
package ch.feller.common.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class ProgressDialogFragment extends DialogFragment {

    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_MESSAGE = "message";
    public static final String BUNDLE_POSITIVE_BUTTON_TITLE = "positiveButtonTitle";

    /**
     * Null arguments are simply not stored, and getString then returns null for them.
     */
    public static ProgressDialogFragment newInstance(String title, String message, String positiveButtonTitle) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        if (title != null) {
            args.putString(BUNDLE_TITLE, title);
        }
        if (message != null) {
            args.putString(BUNDLE_MESSAGE, message);
        }
        if (positiveButtonTitle != null) {
            args.putString(BUNDLE_POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.dialog_custom_title, null);

        TextView title = (TextView) titleView.findViewById(R.id.alertTitle);
        title.setText(getArguments().getString(BUNDLE_TITLE));

        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppThemeDialog);
        String positiveButtonTitle = getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE);

        dialog.setTitle(getArguments().getString(BUNDLE_TITLE));
        dialog.setMessage(getArguments().getString(BUNDLE_MESSAGE));
        // Resource id 0 means no icon, so the dialog shows none.
        dialog.setIcon(0);
        // Without a title no positive button is added, and the dialog then shows no buttons.
        if (positiveButtonTitle != null) {
            // AlertDialog buttons dismiss the dialog after their listener runs, so this empty
            // listener is enough for the button to close it.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getArguments().getString(BUNDLE_POSITIVE_BUTTON_TITLE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }

        GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getDialog() returns null when the fragment is not shown as a dialog, so there is no
        // divider to recolor.
        if (getDialog() != null) {
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = getDialog().findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.THEME_RED));
            }
        }
    }

    /**
     * Routes resultCode the same way the other dialogs route their results: the target fragment
     * takes precedence over the activity.
     */
    private void sendResult(int resultCode) {
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof OnDialogDismissedListener) {
                ((OnDialogDismissedListener) getTargetFragment()).onDialogDismissed(this, getTargetRequestCode(), resultCode);
            }
        } else {
            if (getActivity() instanceof OnDialogDismissedListener) {
                ((OnDialogDismissedListener) getActivity()).onDialogDismissed(this, getTargetRequestCode(), resultCode);
            }
        }
    }

    /**
     * Receives the dialog, the request code set with setTargetFragment, and the result code passed
     * to sendResult.
     */
    public interface OnDialogDismissedListener {
        public void onDialogDismissed(Fragment fragment, int requestCode, int resultCode);
    }
}
