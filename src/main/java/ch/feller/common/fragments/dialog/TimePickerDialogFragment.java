package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TimePicker;

import ch.feller.common.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Class TimePickerDialogFragment
 * <p/>
 * This dialog shows a time picker that shows up in a dialog popup.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {


    // bundle keys
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_HOUR = "hour";
    public static final String BUNDLE_MINUTE = "minute";


    // members
    private TimePickerDialog picker;


    /**
     * Prepares a new fragment and returns it.
     *
     * @param title
     * @param hour
     * @param minute
     * @return => the fragment created
     */
    public static TimePickerDialogFragment newInstance(String title, int hour, int minute) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();

        // parse arguments
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putInt(BUNDLE_HOUR, hour);
        args.putInt(BUNDLE_MINUTE, minute);

        // set arguments to fragment as bundle
        fragment.setArguments(args);

        // return the fragment
        return fragment;
    }


    /**
     * Provide an interface for the customization of the activity.
     */
    public interface OnTimePickedListener {
        /**
         * hour is in 24-hour form, 0 to 23, because the picker is built in 24-hour mode.
         */
        void onTimePicked(Fragment fragment, int requestCode, int hour, int minute);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A preset of 00:00 cannot be told apart from a missing one, so both are replaced by the
        // current time.
        int hour = getArguments().getInt(BUNDLE_HOUR, 0);
        int minute = getArguments().getInt(BUNDLE_MINUTE, 0);

        // no preset time given: start with the current time
        if (hour == 0 && minute == 0) {
            Date date = new Date();
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            minute = Calendar.getInstance().get(Calendar.MINUTE);
        }

        // The final true selects the 24-hour view. This fragment is the listener, so results
        // arrive in onTimeSet.
        picker = new TimePickerDialog(getActivity(), R.style.AppThemeDialog, this,
                hour, minute, true);
        return picker;
    }


    @Override
    public void onResume() {
        super.onResume();

        // colorize title divider
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // If the dialog layout has no platform divider, the lookup finds nothing and colouring is
        // skipped.
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.THEME_RED));
        }
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The picker reports only while its view is shown; calls that arrive when it is not
        // visible are ignored. Cancelling reports nothing. A set target fragment takes precedence
        // over the activity.
        if (view.isShown()) {

            // return immediately to target
            if (getTargetFragment() != null) {
                if (getTargetFragment() instanceof OnTimePickedListener) {
                    ((OnTimePickedListener) getTargetFragment()).onTimePicked(TimePickerDialogFragment.this, getTargetRequestCode(), hourOfDay, minute);
                }
            } else if (getActivity() instanceof OnTimePickedListener) {
                ((OnTimePickedListener) getActivity()).onTimePicked(TimePickerDialogFragment.this, getTargetRequestCode(), hourOfDay, minute);
            }
        }
    }


}
