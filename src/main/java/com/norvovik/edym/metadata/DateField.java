/*
 * Maps each date part to its Calendar field so values can be read from and written to a Calendar.
 * MONTH shifts by one in each direction, so callers see months numbered 1 to 12 while Calendar
 * stores 0 to 11.
 */
package com.norvovik.edym.metadata;

import java.util.Calendar;

public enum DateField {
    YEAR(Calendar.YEAR),
    MONTH(Calendar.MONTH) {
        @Override
        int readFrom(Calendar cal) {
            // Calendar.MONTH starts at 0
            return super.readFrom(cal) + 1;
        }

        @Override
        void writeTo(Calendar cal, int value) {
            // Calendar.MONTH starts at 0
            super.writeTo(cal, value - 1);
        }
    },
    DAY(Calendar.DAY_OF_MONTH),
    HOUR(Calendar.HOUR_OF_DAY),
    MINUTE(Calendar.MINUTE),
    SECOND(Calendar.SECOND);

    private final int calendarField;

    DateField(int calendarField) {
        this.calendarField = calendarField;
    }

    int readFrom(Calendar cal) {
        return cal.get(this.calendarField);
    }

    void writeTo(Calendar cal, int value) {
        cal.set(this.calendarField, value);
    }
}
