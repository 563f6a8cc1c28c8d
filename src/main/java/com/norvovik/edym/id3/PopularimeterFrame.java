/*
 * Frame pairing an email string with a rating byte and a counter, read and written in that order.
 * The public constructor validates the rating, and equality and hash take all three fields plus
 * the inherited state.
 */
package com.norvovik.edym.id3;

import java.io.EOFException;
import java.io.IOException;

public class PopularimeterFrame extends Frame {
        
    static PopularimeterFrame read(Header header, TagInputStream in) throws IOException {
        String email = in.readString(true, false);

        int rating = in.read();
        // A negative result marks the end of the stream. Without this check, -1 would be stored as
        // the rating.
        if (rating < 0) throw new EOFException();

        // The counter takes whatever bytes follow the rating.
        long counter = in.readUnsignedValue();
        
        return new PopularimeterFrame(header, counter, email, rating);
    }

    private final long counter;
    private final String email;
    private final int rating;
    
    private PopularimeterFrame(Header header, long count, String email, int rating) {
        super(header);
        this.counter = count;
        this.email = email;
        this.rating = rating;
    }
    
    /**
     * @param rating the rating, in range [0, 255]
     */
    public PopularimeterFrame(long count, String email, int rating) {
        super(FrameId.POPM);
        // Rejects ratings outside 0 to 255, so 256 or -1 throws IllegalArgumentException before
        // any field is set.
        if ((rating > 255) || (rating < 0)) {
            throw new IllegalArgumentException("Rating should be in range [0, 255], was " + rating);
        }
        this.counter = count;
        this.email = clean(email);
        this.rating = rating;
    }
    
    @Override
    void writeBody(TagOutputStream out, Id3Version version) 
            throws IOException {
        // Order matches read: email, rating, then counter.
        out.writeString(email, true, true);
        out.write(rating);
        out.writeVariableLong(counter);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (super.equals(obj) && (obj instanceof PopularimeterFrame)) {
            PopularimeterFrame other = (PopularimeterFrame) obj;
            // All three fields must match on top of the inherited comparison.
            result = email.equals(other.email) && (counter == other.counter)
                    && (rating == other.rating);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + email.hashCode();
        result = prime * result + (int) (counter ^ (counter >>> 32));
        result = prime * result + rating;
        return result;
    }

    /**
     * Get the rating.
     * @return the rating, in range [0, 255]
     */
    public int getRating() {
        return rating;
    }
    
    public String getEmail() {
        return email;
    }
}
