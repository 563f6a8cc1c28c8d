/*
 * Reports a data type found where the given class did not expect it, keeping both and naming them.
 */
package com.norvovik.edym.box;

class UnexpectedBoxException extends Mp4ParseException {

    private final Class<?> type;
    private final AbstractDataBox.DataType found;

    UnexpectedBoxException(final Class<?> type,final AbstractDataBox.DataType found) {
        super("Unexpected box type " + found + " for " + type);
        this.type =type;
        this.found = found;
    }
}
