/*
 * Frame holding one play count: read takes an unsigned value into a long, and writeBody writes it
 * back with writeVariableLong.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

public class PlayCounterFrame extends Frame {

    static PlayCounterFrame read(Header header, TagInputStream in) throws IOException {
        long counter = in.readUnsignedValue();
        return new PlayCounterFrame(header, counter);
    }

    private final long counter;
    
    private PlayCounterFrame(Header header, long count) {
        super(header);
        this.counter = count;
    }

    @Override
    void writeBody(TagOutputStream out, Id3Version version) {
        out.writeVariableLong(counter);
    }
    
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof PlayCounterFrame)
                && (counter == ((PlayCounterFrame) obj).counter);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the high and low 32 bits of the long together, as Long.hashCode does, so counts
        // above the int range still spread.
        result = prime * result + (int) (counter ^ (counter >>> 32));
        return result;
    }
}
