package com.norvovik.edym.box;

import com.norvovik.edym.metadata.TagException;

/**
 * This is the tag exception specific to the box package.
 */
public class Id3Exception extends TagException {

    Id3Exception() {
    }

    Id3Exception(String message) {
        super(message);
    }

}
