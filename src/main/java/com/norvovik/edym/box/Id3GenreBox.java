package com.norvovik.edym.box;

import com.norvovik.edym.id3.Id3v1Tag;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

final class Id3GenreBox extends ContainerBox {

	/** The atom type of ID3 genre boxes. */
	private static final AtomType boxType = AtomType.GENRE_ID3;

	static Id3GenreBox read(final BoxHeader header, final Mp4InputStream stream)
			throws Mp4ParseException, DataSizeException, IOException {

		final DataBox dataBox = AbstractDataBox.readAs(stream, DataBox.class);

		validateSize(header, dataBox);

		return new Id3GenreBox(header, dataBox);
	}

	/**
	 * The genre is written as a 2-byte big-endian number. Numbers outside the table are rejected
	 * by the constructor and turned into IllegalArgumentException.
	 */
	static Id3GenreBox create(final int genre) {

		final ByteBuffer buffer = ByteBuffer.allocate(2).putShort((short) genre);

		final DataBox dataBox = new DataBox(buffer.array());

		try {

			return new Id3GenreBox(createHeader(boxType, 0, 0,
					Collections.<Box> singletonList(dataBox)), dataBox);
		}
		catch (InvalidGenreException e) {

			throw new IllegalArgumentException("There is no such genre: "
					+ genre, e);
		}
	}

	private final int genre;

	/**
	 * Constructs a genre box from its data box.
	 *
	 * @param header the box header
	 * @param dataBox the data box holding the 1-based ID3 genre number
	 * @throws InvalidGenreException if the number is not a known ID3 genre
	 */
	private Id3GenreBox(final BoxHeader header, final DataBox dataBox)
			throws InvalidGenreException {

		super(header, dataBox);

		// The short is masked so it is read as unsigned 0..65535 before the range check.
		this.genre = ByteBuffer.wrap(dataBox.getPayload(false)).getShort() & 0xFFFF;

		// The number must lie within 1..GENRES.length, so getGenreName can index the table with
		// genre - 1 without going out of bounds.
		if (genre < 1 || genre > Id3v1Tag.GENRES.length) {

			throw new InvalidGenreException(genre);
		}
	}

	public String getGenreName() {

		return Id3v1Tag.GENRES[genre - 1];
	}

	/**
	 * Gets the values of this box as strings.
	 *
	 * @return the genre name
	 */
	@Override
	public List<String> getStringValues() {

		return Collections.singletonList(getGenreName());
	}

}
