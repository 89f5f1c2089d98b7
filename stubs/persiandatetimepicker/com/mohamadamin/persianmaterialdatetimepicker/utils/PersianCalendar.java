// Stand-in for PersianMaterialDateTimePicker's PersianCalendar (not served by any registry reached
// here): converts for real through the platform's ICU Persian calendar. Months are 0-based.
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import android.icu.text.DateFormatSymbols;
import android.icu.util.Calendar;
import android.icu.util.ULocale;

public class PersianCalendar {
    static final ULocale LOCALE = new ULocale("fa_IR@calendar=persian");
    final Calendar calendar = Calendar.getInstance(LOCALE);

    public int getPersianYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getPersianMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getPersianDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void setPersianDate(int year, int month, int day) {
        calendar.set(year, month, day);
    }

    public String getPersianMonthName() {
        return new DateFormatSymbols(calendar, LOCALE).getMonths()[getPersianMonth()];
    }

    public String getPersianWeekDayName() {
        return new DateFormatSymbols(calendar, LOCALE).getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];
    }
}
