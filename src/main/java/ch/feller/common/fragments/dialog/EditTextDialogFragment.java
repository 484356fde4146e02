/*
 * Asks for a single text value in a themed AlertDialog that is prefilled from the arguments, with
 * an optional length limit and input type. The positive button, labelled by the caller, sends the
 * entered text to the target fragment, or to the activity when there is no target, if that
 * receiver implements OnTextSavedListener. Both buttons close the soft keyboard and then dismiss
 * the dialog. The dialog is not cancelable, and onResume recolors the platform title divider when
 * one exists.
 */
package ch.feller.common.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ch.feller.common.R;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

public class EditTextDialogFragment extends DialogFragment {

    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_TEXT = "text";
    public static final String BUNDLE_HINT = "hint";
    public static final String BUNDLE_BUTTON_TITLE = "buttonTitle";
    public static final String BUNDLE_MAX_LENGTH = "maxLength";
    public static final String BUNDLE_INPUT_TYPE = "inputType";

    /**
     * A maxLength of zero or less means no limit. An inputType of 0 is not stored, so the layout's
     * own input type stays in effect.
     */
    public static EditTextDialogFragment newInstance(String title, String text, String hint, String buttonTitle, int maxLength, int inputType) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_TEXT, text);
        args.putString(BUNDLE_HINT, hint);
        args.putString(BUNDLE_BUTTON_TITLE, buttonTitle);
        args.putInt(BUNDLE_MAX_LENGTH, maxLength);
        if (inputType != 0) {
            args.putInt(BUNDLE_INPUT_TYPE, inputType);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.dialog_custom_title, null);
        View contentView = inflater.inflate(R.layout.fragment_edit_text, null);

        final EditText editText = (EditText) contentView.findViewById(R.id.edit_text);
        editText.setText(getArguments().getString(BUNDLE_TEXT));
        editText.setHint(getArguments().getString(BUNDLE_HINT));
        int maxLength = getArguments().getInt(BUNDLE_MAX_LENGTH);
        // Set after setText, so the filter limits later edits, and a prefilled text longer than
        // maxLength stays as given.
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        int inputType = getArguments().getInt(BUNDLE_INPUT_TYPE);
        // containsKey separates a missing key from a stored value, because getInt returns 0 in
        // both cases.
        if (getArguments().containsKey(BUNDLE_INPUT_TYPE)) {
            editText.setInputType(getArguments().getInt(BUNDLE_INPUT_TYPE));
        }
        GraphicsUtils.assignFont(editText, GraphicsUtils.getLightFont(getActivity()));

        TextView title = (TextView) titleView.findViewById(R.id.alertTitle);
        title.setText(getArguments().getString(BUNDLE_TITLE));
        GraphicsUtils.assignFont(title, GraphicsUtils.getLightFont(getActivity()));

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog).setCustomTitle(titleView).setView(contentView).setPositiveButton(
                getArguments().getString(BUNDLE_BUTTON_TITLE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The target fragment takes precedence over the activity, and a target that does
                // not implement the listener gets no callback.
                if (getTargetFragment() != null) {
                    if (getTargetFragment() instanceof OnTextSavedListener) {
                        ((OnTextSavedListener) getTargetFragment()).onTextSaved(EditTextDialogFragment.this, getTargetRequestCode(), editText.getText().toString());
                    }
                } else {
                    if (getActivity() instanceof OnTextSavedListener) {
                        ((OnTextSavedListener) getActivity()).onTextSaved(EditTextDialogFragment.this, getTargetRequestCode(), editText.getText().toString());
                    }
                }
                // The keyboard is closed while the EditText is still attached, before dismiss
                // tears the dialog down.
                ViewUtils.closeKeyboard(editText, getActivity());
                dismiss();
            }
        }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ViewUtils.closeKeyboard(editText, getActivity());
                dismiss();
            }
        }).create();
        // Back and outside touches do not close the dialog, so only the two buttons end it, and
        // each of them hides the keyboard.
        setCancelable(false);
        // The window resizes when the keyboard opens, so the field and the buttons stay visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The divider is looked up by name in the android package. It may not exist in the current
        // theme, hence the null check.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.THEME_RED));
        }
    }

    /**
     * Receives the text exactly as typed, with the request code the caller set through
     * setTargetFragment.
     */
    public interface OnTextSavedListener {
        public void onTextSaved(Fragment fragment, int requestCode, String text);
    }
}
