package com.peldato.app.availability;

/**
 * EventBus event posted when a date is picked in filter.DatePickerFragment. The month is
 * zero-based, as DatePickerDialog delivers it and Calendar.MONTH expects it.
 */
public class DateSelectedEvent {

    private final int year;
    private final int month;
    private final int day;

    /**
     * Month 0 is January, so pass it to Calendar unchanged and add one only for display.
     */
    public DateSelectedEvent(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
