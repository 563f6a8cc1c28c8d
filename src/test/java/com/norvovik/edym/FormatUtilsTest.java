package com.norvovik.edym;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilsTest {

    @Test
    public void formatsDurations() {
        assertEquals("01:15", FormatUtils.formatDuration(75000));
        assertEquals("01:02:05", FormatUtils.formatDuration(3725000));
        assertEquals("", FormatUtils.formatDuration(-1));
        assertEquals("00:03", FormatUtils.formatMillisText(" 3999 "));
        assertEquals("", FormatUtils.formatMillisText("abc"));
    }
}
