package com.norvovik.edym.box;

import java.io.IOException;
import java.util.List;

/**
 * Factory for creating MP4 objects.
 *
 */
interface BoxFactory {

    /**
     * Parses a box.
     */
    Box parse(final BoxHeader boxHeader, final Mp4InputStream is)
            throws Mp4ParseException, DataSizeException, IOException;

    /**
     * Creates a new box of the given type from the given values.
     */
    Box create(final AtomType type, final List<String> values);

    /**
     * Returns true if this box factory supports the given type.
     */
    boolean accepts(final String type);
}
