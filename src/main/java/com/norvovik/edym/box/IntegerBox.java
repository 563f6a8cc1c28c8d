/*
 * Wraps a single integer data box as the only child of a container box and exposes its value as
 * text. read parses that child with AbstractDataBox.readAs and checks the header size against it.
 * create builds the child from a number and takes its byte width from the atom type's
 * IntegerBoxType.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

final class IntegerBox extends ContainerBox {

	static IntegerBox read(final BoxHeader header, final Mp4InputStream stream)
			throws Mp4ParseException, DataSizeException, IOException {

		final IntegerValue values = AbstractDataBox.readAs(stream, IntegerValue.class);

		validateSize(header, values);

		return new IntegerBox(header, values);
	}

	static IntegerBox create(final AtomType atomType, final long value) {

		final BoxFactory boxFactory = atomType.getBoxKind();

		// The byte width comes from the IntegerBoxType constant, so an atom type with any other
		// box kind cannot be built here.
		if (!(boxFactory instanceof IntegerBoxType)) {

			throw new IllegalArgumentException(atomType
					+ " is not a valid type for " + IntegerBox.class);
		}

		final IntegerBoxType type = (IntegerBoxType) boxFactory;

		// For example, INTEGER_BOX gives a width of 4, so the value 7 becomes an IntegerValue with
		// 4 value bytes and an 8-byte payload.
		final int size = type.getSize();

		final IntegerValue values = new IntegerValue(value, size);

		return new IntegerBox(createHeader(atomType, 0, 0,
				Collections.<Box> singletonList(values)), values);
	}

	private final IntegerValue value;

	private IntegerBox(final BoxHeader header, final IntegerValue value) {

		// The integer value is this box's only child, so the header size from createHeader covers
		// exactly one data box.
		super(header, Collections.singletonList(value));

		this.value = value;
	}

	@Override
	public List<String> getStringValues() {

		return value.getStringValues();
	}

}
