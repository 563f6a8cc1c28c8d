/*
 * Frame whose body is a single integer: read takes it with readInt, writeBody puts it back with
 * writeInt, and equality and hash cover the inherited frame state plus that value.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

public class IntegerFrame extends Frame {

    static IntegerFrame read(Header header, TagInputStream in) throws IOException {
        int value = in.readInt();
        return new IntegerFrame(header, value);
    }

    private final int value;

    IntegerFrame(Header header, int value) {
        super(header);
        this.value = value;
    }

    @Override
    void writeBody(TagOutputStream out, Id3Version version) {
        out.writeInt(value);
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof IntegerFrame)
                && (value == ((IntegerFrame) obj).value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the value into the inherited hash, in step with equals, which also checks super.
        result = prime * result + value;
        return result;
    }

}
