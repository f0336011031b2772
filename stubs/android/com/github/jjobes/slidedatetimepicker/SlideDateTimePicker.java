// Stand-in for the SlideDateTimePicker library (com.github.jjobes.slidedatetimepicker): it is
// not served by any registry, so this small replacement is written from the app's own callers.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Asks for a date, then a time, with the platform's DatePickerDialog and TimePickerDialog, each
 * hosted by a DialogFragment. Setting both calls onDateTimeSet; cancelling either dialog calls
 * onDateTimeCancel.
 */
public class SlideDateTimePicker {

    static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate;

    private SlideDateTimePicker(Builder builder) {
        fragmentManager = builder.fragmentManager;
        listener = builder.listener;
        initialDate = builder.initialDate != null ? builder.initialDate : new Date();
    }

    public void show() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);
        PickerFragment fragment = new PickerFragment();
        fragment.listener = listener;
        fragment.calendar = calendar;
        fragment.pickTime = false;
        fragment.show(fragmentManager, TAG);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;

        public Builder(FragmentManager fm) {
            fragmentManager = fm;
        }

        public Builder setListener(SlideDateTimeListener l) {
            listener = l;
            return this;
        }

        public Builder setInitialDate(Date d) {
            initialDate = d;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    /**
     * Shows the date dialog, or the time dialog when pickTime is set. The fields are set before
     * the fragment is shown; recreation after a configuration change is not supported.
     */
    public static class PickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

        SlideDateTimeListener listener;
        Calendar calendar;
        boolean pickTime;
        private boolean finished;

        public PickerFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (calendar == null) {
                // Recreated by the system without its fields: the listener is gone, so just
                // show a picker that reports to nobody.
                calendar = Calendar.getInstance();
                finished = true;
            }
            if (pickTime) {
                return new TimePickerDialog(getActivity(), this,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getActivity()));
            }
            return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
            if (finished) {
                return;
            }
            finished = true;
            calendar.set(year, month, dayOfMonth);
            PickerFragment next = new PickerFragment();
            next.listener = listener;
            next.calendar = calendar;
            next.pickTime = true;
            next.show(getFragmentManager(), TAG);
        }

        @Override
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
            if (finished) {
                return;
            }
            finished = true;
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            listener.onDateTimeSet(calendar.getTime());
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // A dialog is only cancelled by its cancel button, back or an outside tap; closing it
            // after a pick is a plain dismiss. The flag still guards against a late cancel.
            if (finished) {
                return;
            }
            finished = true;
            listener.onDateTimeCancel();
        }
    }
}
