package com.norvovik.edym.box;

/**
 * Box holding file offsets that can be shifted.
 */
interface OffsetShiftable
{
    /**
     * Returns a box whose stored offsets at or past shiftThreshold are moved by shift.
     */
    OffsetShiftable shiftOffsets(long shift, long shiftThreshold);
}
