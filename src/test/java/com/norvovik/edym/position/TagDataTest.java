/*
 * Tests IntPosition and FixedTagData, values that combine across several files. merge turns the
 * parts where files differ into PLACEHOLDER items, and unmerge later fills those placeholders from
 * each file's stored value. getValidity and getValues report whether a merged value can be written
 * as it stands.
 */
package com.norvovik.edym.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules of positions and fixed values that editing several files rests on. */
public class TagDataTest {

    private static IntPosition position(String text) {
        return IntPosition.parse(Collections.singletonList(text));
    }

    @Test
    public void parsesPositions() {
        assertEquals(Collections.singletonList("3/12"), position("3/12").getValues());
        assertEquals(Collections.singletonList("3"), position("3").getValues());
        // "/12" has an empty number but keeps its total, so the parts are tracked separately while
        // the whole is invalid.
        assertEquals(TagData.ItemStatus.EMPTY, position("/12").getStatus(0));
        assertEquals(Collections.singletonList("12"), position("/12").getValuesAt(1));
        assertEquals(TagData.Validity.INVALID, position("/12").getValidity());
        assertEquals(TagData.Validity.INVALID, position("x/y").getValidity());
        // A position larger than its total is invalid.
        assertEquals(TagData.Validity.INVALID, position("5/3").getValidity());
        assertEquals(TagData.Validity.INVALID,
                IntPosition.parse(Collections.<String>emptyList()).getValidity());
    }

    @Test
    public void mergingPositionsKeepsSharedParts() {
        // The numbers 3 and 4 differ, so part 0 becomes a placeholder with null values while the
        // shared total 12 survives. getValues is null while any placeholder remains.
        final TagData merged = position("3/12").merge(position("4/12"));
        assertEquals(TagData.ItemStatus.PLACEHOLDER, merged.getStatus(0));
        assertNull(merged.getValuesAt(0));
        assertEquals(Collections.singletonList("12"), merged.getValuesAt(1));
        assertEquals(TagData.Validity.HAS_PLACEHOLDERS, merged.getValidity());
        assertNull(merged.getValues());
    }

    @Test
    public void unmergingPositionsFillsPlaceholdersFromTheStoredValue() {
        final TagData edit = position("3/12").merge(position("4/12"));
        // The placeholder takes 4 from the stored "4/10" while the edited total 12 is kept, giving
        // "4/12".
        assertEquals(position("4/12"), edit.unmerge(position("4/10")));
        assertEquals(position("7/12"), position("7/12").unmerge(position("4/10")));
        assertNull(edit.unmerge(null));
        // A null stored value, or one whose number is empty, leaves nothing to fill the
        // placeholder, so unmerge gives null.
        assertNull(edit.unmerge(position("/10")));
    }

    @Test
    public void fixedValuesMergeToAPlaceholderWhereFilesDiffer() {
        final List<String> ab = Arrays.asList("A", "B");
        final FixedTagData same = FixedTagData.of(ab);
        assertEquals(ab, same.merge(FixedTagData.of(ab)).getValues());

        final TagData mixed = same.merge(FixedTagData.of(Collections.singletonList("C")));
        assertEquals(TagData.ItemStatus.PLACEHOLDER, mixed.getStatus(0));
        assertEquals(TagData.Validity.HAS_PLACEHOLDERS, mixed.getValidity());

        // Both "" and null count as empty.
        final FixedTagData empty = FixedTagData.of(Arrays.asList("", null));
        assertEquals(TagData.ItemStatus.EMPTY, empty.getStatus(0));
        assertEquals(TagData.ItemStatus.EMPTY, empty.merge(FixedTagData.of(
                Collections.<String>emptyList())).getStatus(0));
        // An empty value merged with a non-empty one becomes a placeholder, while two empty values
        // stay EMPTY.
        assertEquals(TagData.ItemStatus.PLACEHOLDER, empty.merge(same).getStatus(0));
    }

    @Test
    public void unmergingFixedValuesTakesTheStoredValueForAPlaceholder() {
        final FixedTagData stored = FixedTagData.of(Collections.singletonList("C"));
        final TagData placeholder = FixedTagData.of(Collections.singletonList("A")).merge(stored);
        // A placeholder takes the stored value, a concrete edit stays as it is, and an empty edit
        // gives null.
        assertEquals(stored, placeholder.unmerge(stored));
        final FixedTagData edit = FixedTagData.of(Collections.singletonList("D"));
        assertEquals(edit, edit.unmerge(stored));
        assertNull(FixedTagData.of(Collections.<String>emptyList()).unmerge(stored));
    }
}
