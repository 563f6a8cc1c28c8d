/*
 * Factory for the two chunk-offset box kinds, which differ only in entry width of 4 or 8 bytes;
 * both parse through ChunkOffsetBox.read and neither can be created from text.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.util.List;

enum OffsetBoxKind implements BoxFactory {
INTEGER_OFFSET_BOX(4),
LONG_INTEGER_OFFSET_BOX(8);

private final int size;

private OffsetBoxKind(int sizeBytes) {
	this.size = sizeBytes;
}

@Override
public Box parse(BoxHeader header, Mp4InputStream stream)
		throws DataSizeException, IOException {
	return ChunkOffsetBox.read(header, stream);
}

@Override
public Box create(AtomType type, List<String> textParams) {
	throw new UnsupportedOperationException(type + " can't be created from text");
}

public int getSize() {
	return size;
}

@Override
public boolean accepts(String text) {
	return false;
}

}
