/*
 * Mp4Exception subtype for malformed box data, with or without a message.
 */
package com.norvovik.edym.box;

class Mp4ParseException extends Mp4Exception
{
    Mp4ParseException()
    {}

    Mp4ParseException(String s)
    {
        super(s);
    }
}
