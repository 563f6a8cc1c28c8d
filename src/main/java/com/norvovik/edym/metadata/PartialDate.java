/*
 * Holds a date in which any subset of year, month, day, hour, minute and second may be present.
 * The parts are keyed by DateField in an EnumMap, so iteration always follows that enum's order.
 * Values come from a Calendar through DateField.readFrom and go back through writeTo, so months
 * are 1-based here. Instances never change: filter and mergeWith build new maps and pass them
 * through the constructor, which copies and checks them.
 */
package com.norvovik.edym.metadata;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class PartialDate {
    /**
     * Unmodifiable copy; equality and hashing depend only on this map.
     */
    final Map<DateField, Integer> fields;

    public static PartialDate of(Calendar cal) {
        return capture(cal, EnumSet.allOf(DateField.class));
    }

    private static PartialDate capture(Calendar cal, Iterable<DateField> fields) {
        Map<DateField, Integer> entries = new EnumMap<DateField, Integer>(DateField.class);
        for (DateField field : fields) {
            entries.put(field, field.readFrom(cal));
        }
        return new PartialDate(entries);
    }

    PartialDate(Map<DateField, Integer> fields) {
        // Copies before wrapping so later changes to the caller's map can't reach this instance;
        // any negative value makes construction fail.
        this.fields = Collections.unmodifiableMap(new EnumMap<DateField, Integer>(fields));
        for (Integer value : fields.values()) {
            if (value < 0) {
                throw new IllegalArgumentException("Values can't be negative");
            }
        }
    }

    public Collection<DateField> getPresentFields() {
        return fields.keySet();
    }

    public boolean hasField(DateField field) {
        return fields.containsKey(field);
    }

    private int getValue(DateField field) {
        return fields.get(field);
    }

    /**
     * Writes only the present fields and leaves the calendar's other fields as they were.
     */
    public void applyTo(Calendar cal) {
        for (Map.Entry<DateField, Integer> entry : fields.entrySet()) {
            entry.getKey().writeTo(cal, entry.getValue());
        }
    }

    /**
     * Keeps only the requested fields that are present; asking for a missing field adds nothing.
     */
    public PartialDate filter(Iterable<DateField> fields) {
        Map<DateField, Integer> results = new EnumMap<DateField, Integer>(DateField.class);
        for (DateField field : fields) {
            if (this.fields.containsKey(field)) {
                results.put(field, this.fields.get(field));
            }
        }
        return new PartialDate(results);
    }

    /**
     * Fields present in both take p's value, because putAll runs second; e.g. {MONTH=3, DAY=7}
     * merged with {MONTH=5} gives {MONTH=5, DAY=7}.
     */
    PartialDate mergeWith(PartialDate p) {
        Map<DateField, Integer> newTable = new EnumMap<DateField, Integer>(fields);
        newTable.putAll(p.fields);
        return new PartialDate(newTable);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PartialDate && fields.equals(((PartialDate) obj).fields);
    }

    @Override
    public String toString() {
        // Always yields the fixed shape yyyy-MM-dd HH:mm:ss, with x's for missing parts; e.g. only
        // YEAR=987 and MONTH=4 gives 0987-04-xx xx:xx:xx.
        StringBuilder sb = new StringBuilder();
        appendField(sb, DateField.YEAR, 4, null);
        appendField(sb, DateField.MONTH, 2, "-");
        appendField(sb, DateField.DAY, 2, "-");
        appendField(sb, DateField.HOUR, 2, " ");
        appendField(sb, DateField.MINUTE, 2, ":");
        appendField(sb, DateField.SECOND, 2, ":");

        return sb.toString();
    }

    private void appendField(StringBuilder sb, DateField field, int width, String separator) {
        if (separator != null) {
            sb.append(separator);
        }
        if (hasField(field)) {
            String number = Integer.toString(getValue(field));
            // Left-pads with zeros up to the width; a longer number is written in full, not cut.
            for (int i = number.length(); i < width; i++) {
                sb.append('0');
            }
            sb.append(number);
        } else {
            for (int i = 0; i < width; i++) {
                sb.append('x');
            }
        }
    }
}
