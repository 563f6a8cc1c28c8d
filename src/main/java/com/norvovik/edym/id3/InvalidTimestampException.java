/*
 * Signals a timestamp text that no time format could parse, keeping the rejected text.
 */
package com.norvovik.edym.id3;

class InvalidTimestampException extends TagFormatException {

    private final String timestamp;
    
    InvalidTimestampException(String timestamp) {
        super("Invalid timestamp: " + timestamp);
        this.timestamp = timestamp;
    }
    
}
