/*
 * Extends TagException, so MP4 failures can be caught as tag errors.
 */
package com.norvovik.edym.box;

import com.norvovik.edym.metadata.TagException;

public class Mp4Exception extends TagException {

    Mp4Exception() {
    }

    Mp4Exception(String message) {
        super(message);
    }

}
