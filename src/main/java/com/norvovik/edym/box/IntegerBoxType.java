/*
 * Factory for integer boxes; its constants differ only in the byte width of the stored number.
 * parse delegates to IntegerBox.read. create takes the first number from the text and passes it to
 * IntegerBox.create, which looks the width up again through the atom type.
 */
package com.norvovik.edym.box;

import com.norvovik.edym.metadata.TextUtil;
import java.io.IOException;
import java.util.List;

enum IntegerBoxType implements BoxFactory {

	BYTE_INTEGER_BOX(1),

	SHORT_INTEGER_BOX(2),

	INTEGER_BOX(4),

	LONG_INTEGER_BOX(8);

	/**
	 * The width is used only when a box is built from text; IntegerValue.read takes its width from
	 * the payload size instead.
	 */
	private final int size;

	private IntegerBoxType(final int size) {

		this.size = size;
	}

	@Override
	public Box parse(final BoxHeader header, final Mp4InputStream stream)
			throws Mp4ParseException, DataSizeException, IOException {

		return parseBox(header, stream);
	}

	public IntegerBox parseBox(final BoxHeader header,
			final Mp4InputStream stream) throws Mp4ParseException,
			DataSizeException, IOException {

		return IntegerBox.read(header, stream);
	}

	@Override
	public Box create(final AtomType atomType,
			final List<String> text) {

		return boxFromText(atomType, text);
	}

	public IntegerBox boxFromText(final AtomType atomType,
			final List<String> text) {

		// Unlike TWO_NUMBER_BOX, 0 is in range here, so a count of zero can be stored.
		final List<Integer> numbers = TextUtil.numbersInRange(text, 0,
				Integer.MAX_VALUE);

		if (numbers.isEmpty()) {

			throw new IllegalArgumentException(
					"No numbers were found in the text: " + text);
		}

		// Only the first number is used; for [42, 7] the box holds 42.
		return IntegerBox.create(atomType, numbers.get(0));
	}

	@Override
	public boolean accepts(final String text) {

		return TextUtil.containsNumberInRange(text, 0, Integer.MAX_VALUE);
	}

	public int getSize() {

		return size;
	}

}
