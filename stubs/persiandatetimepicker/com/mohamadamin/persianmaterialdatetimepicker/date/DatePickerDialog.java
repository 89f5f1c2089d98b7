// Stand-in for PersianMaterialDateTimePicker's DatePickerDialog (not served by any registry reached
// here): year, month and day pickers in the Persian calendar; OK hands the date to the listener
// unless it is earlier than the minimum date.
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.icu.text.DateFormatSymbols;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    static final ULocale PERSIAN = new ULocale("fa_IR@calendar=persian");
    OnDateSetListener listener;
    int year, month, day;
    PersianCalendar minDate;
    NumberPicker yearPicker, monthPicker, dayPicker;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    public void setMinDate(PersianCalendar minDate) {
        this.minDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance(PERSIAN);
        yearPicker = picker(minDate == null ? year : minDate.getPersianYear(), year + 10, year, null);
        monthPicker = picker(0, 11, month, new DateFormatSymbols(calendar, PERSIAN).getMonths());
        dayPicker = picker(1, 31, day, null);
        // The day picker follows the length of the chosen month.
        NumberPicker.OnValueChangeListener monthLength = (picker, oldValue, newValue) -> {
            calendar.set(yearPicker.getValue(), monthPicker.getValue(), 1);
            dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        };
        yearPicker.setOnValueChangedListener(monthLength);
        monthPicker.setOnValueChangedListener(monthLength);
        monthLength.onValueChange(monthPicker, month, month);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(dayPicker);
        layout.addView(monthPicker);
        layout.addView(yearPicker);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    year = yearPicker.getValue();
                    month = monthPicker.getValue();
                    day = dayPicker.getValue();
                    // In this stub, pressing OK with a date before the minimum closes the dialog
                    // without calling the listener. The library's own picker instead shows earlier
                    // days as disabled and does not let them be picked.
                    if (minDate == null || (year * 100 + month) * 100 + day >= (minDate.getPersianYear() * 100
                            + minDate.getPersianMonth()) * 100 + minDate.getPersianDay()) {
                        listener.onDateSet(this, year, month, day);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker picker(int min, int max, int value, String[] names) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDisplayedValues(names);
        picker.setValue(value);
        return picker;
    }
}
