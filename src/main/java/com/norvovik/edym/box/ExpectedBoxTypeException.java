/*
 * Reports that parsing found a box of one atom type where another was required, keeping both
 * types.
 */
package com.norvovik.edym.box;

public class ExpectedBoxTypeException extends Mp4ParseException {

    private final AtomType expected;
    private final AtomType found;

    ExpectedBoxTypeException(final AtomType expected, final AtomType found) {
        super("Expected box type " + expected + ", found " + found);
        this.expected = expected;
        this.found = found;
    }
}
