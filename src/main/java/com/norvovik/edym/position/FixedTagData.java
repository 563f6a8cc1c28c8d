package com.norvovik.edym.position;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tag data made of a single item, which holds a list of non-empty values or is a placeholder.
 *
 */
public final class FixedTagData implements TagData {

    /**
     * The shared instance with null values, which represents a placeholder.
     */
    private static final FixedTagData PLACEHOLDER = new FixedTagData(null);

    /**
     *
     * @param items must be non-null
     */
    public static FixedTagData of(List<String> items) {
        // Copies the list and drops null and empty strings, so a list of only blanks gives EMPTY
        // and INVALID.
        List<String> values = new ArrayList<String>(items);
        Iterator<String> itr = values.iterator();
        while (itr.hasNext()) {
            String value = itr.next();
            if (TextUtils.isEmpty(value)) {
                itr.remove();
            }
        }
        return new FixedTagData(values);
    }

    private final List<String> values;

    /**
     *
     * @param items null signals a placeholder
     */
    private FixedTagData(List<String> items) {
        // A defensive copy; null is kept as null to mark a placeholder.
        values = (items == null) ? null : new ArrayList<String>(items);
    }

    @Override
    public ItemStatus getStatus(int item) {
        return (values == null)
                ? ItemStatus.PLACEHOLDER
                : (values.isEmpty() ? ItemStatus.EMPTY : ItemStatus.VALUE);
    }

    @Override
    public Validity getValidity() {
        return (values == null)
                ? Validity.HAS_PLACEHOLDERS
                : (values.isEmpty() ? Validity.INVALID : Validity.VALID);
    }

    @Override
    public TagData merge(TagData other) {
        return intersect(other);
    }

    @Override
    public TagData unmerge(TagData other) {
        return unite(other);
    }

    /**
     * Returns the value two {@link FixedTagData}s have in common, or a placeholder where they
     * differ.
     *
     */
    public FixedTagData intersect(TagData other) {
        FixedTagData otherValue = (FixedTagData) other;
        FixedTagData result;
        // EMPTY stays EMPTY only when the other is also EMPTY, a placeholder stays a placeholder,
        // and a value survives only when both are equal. Every other case gives the placeholder.
        switch (getStatus(0)) {
        case EMPTY:
            result = otherValue.getStatus(0) == ItemStatus.EMPTY ? otherValue : PLACEHOLDER;
            break;
        case PLACEHOLDER:
            result = this;
            break;
        case VALUE:
            result = equals(otherValue) ? this : PLACEHOLDER;
            break;
        default:
            throw new AssertionError("Unhandled data status");
        }
        return result;
    }

    /**
     * Returns this value, or the other one if this is a placeholder; null if the result is not
     * valid.
     */
    public FixedTagData unite(TagData other) {
        // A placeholder takes the other value. The result is returned only when it is VALID, and
        // null otherwise.
        FixedTagData result = (values == null) ? (FixedTagData) other : this;
        return (result == null || result.getValidity() == Validity.VALID) ? result : null;
    }

    /**
     * Returns the values if they are valid, otherwise null.
     */
    @Override
    public List<String> getValues() {
        List<String> result;
        if (getValidity() != Validity.VALID) {
            result = null;
        } else {
            assert values != null;
            result = Collections.unmodifiableList(values);
        }
        return result;
    }

    /**
     * Returns all values whatever the item, or null for a placeholder.
     */
    @Override
    public List<String> getValuesAt(int item) {
        return (values == null) ? null : Collections.unmodifiableList(values);
    }

    @Override
    public int size() {
        return 1;
    }

    /**
     * Two placeholders are equal; a placeholder never equals data that holds a list.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof FixedTagData) {
            FixedTagData other = (FixedTagData) o;
            if (values != null) {
                result = values.equals(other.values);
            } else if (other.values == null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A placeholder hashes to 0, which keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() {
        return values != null ? values.hashCode() : 0;
    }

}
