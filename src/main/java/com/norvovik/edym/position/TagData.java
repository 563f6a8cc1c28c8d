package com.norvovik.edym.position;

import java.util.List;

/**
 * Represents tag data in mergeable formats. A tag is exposed as a list of values.
 *
 */
public interface TagData {

    enum ItemStatus {
        EMPTY,
        PLACEHOLDER,
        VALUE
    }

    enum Validity {
        VALID,
        HAS_PLACEHOLDERS,
        INVALID
    }

    ItemStatus getStatus(int item);

    Validity getValidity();

    /**
     * Combines this data with another, so that items on which the two differ can become
     * placeholders.
     */
    TagData merge(TagData other);

    /**
     * Resolves this data against the stored data, with placeholders taking the stored values.
     */
    TagData unmerge(TagData other);

    List<String> getValues();

    List<String> getValuesAt(int item);

    int size();

}
