/*
 * Holds a fraction as two unsigned 16-bit values at offsets 2 and 4 of a single binary data child,
 * either read from the stream or built from ints, and renders it as "n/d", or just "n" when the
 * denominator is 0.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class FractionBox extends ContainerBox {

    static FractionBox read(final BoxHeader header, final Mp4InputStream is)
            throws Mp4ParseException, DataSizeException, IOException {
        DataBox data = AbstractDataBox.readAs(is, DataBox.class);
        validateSize(header, data);
        return new FractionBox(header, data);
    }

    static FractionBox create(final AtomType type, final int numerator,
            final int denominator) {
        // The short casts keep only the low 16 bits, so a numerator of 70000 is stored and read
        // back as 4464.
        ByteBuffer buffer = ByteBuffer.allocate(6).
                putShort(2, (short)numerator).
                putShort(4, (short)denominator);
        DataBox dataBox = new DataBox(buffer.array());
        BoxHeader header = createHeader(type, 0, 0, Collections.singletonList(
                dataBox));
        return new FractionBox(header, dataBox);
    }

    private final int numerator;
    private final int denominator;

    private FractionBox(final BoxHeader header, final DataBox data) {
        super(header, data);

        ByteBuffer buffer = ByteBuffer.wrap(data.getPayload(false));
        // Masking reads both values unsigned, giving 0 to 65535.
        numerator = buffer.getShort(2) & 0xFFFF;
        denominator = buffer.getShort(4) & 0xFFFF;
    }

    @Override
    public List<String> getStringValues() {
        // create a list with the value
        String frac = denominator > 0 ? String.format(Locale.ENGLISH,
                "%d/%d", numerator, denominator) : String.valueOf(numerator);
        return Collections.singletonList(frac);
    }
}
