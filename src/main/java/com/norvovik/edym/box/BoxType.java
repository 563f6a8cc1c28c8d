/*
 * Maps each kind of MP4 box to the code that reads it, and for some kinds to code that builds the
 * box from text. Each constant implements parse by calling its own readBox, which forwards to the
 * static read of one box class and returns that class as its declared type. Kinds that can be
 * built from text override create and accepts. The defaults at the end of the enum throw
 * UnsupportedOperationException from create and reject every string in accepts. accepts lets a
 * caller test a single string, while create receives a whole list of strings.
 */
package com.norvovik.edym.box;

import com.norvovik.edym.id3.Id3v1Tag;
import com.norvovik.edym.metadata.TextUtil;
import java.io.IOException;
import java.util.List;

enum BoxType implements BoxFactory {

	/** File type box. */
	FILE_TYPE_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws DataSizeException, IOException {

			return readBox(header, stream);
		}

		// Typed form of parse, for callers that want a FileTypeBox without a cast; every constant
		// follows this parse-to-readBox pattern.
		public FileTypeBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws DataSizeException,
				IOException {

			return FileTypeBox.read(header, stream);
		}

	},

	/** Container box. */
	CONTAINER_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		public GenericContainerBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return GenericContainerBox.read(header, stream);
		}

	},

	/** Movie header box. */
	MOVIE_HEADER_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws DataSizeException, IOException {

			return readBox(header, stream);
		}

		public MovieHeaderBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws DataSizeException,
				IOException {

			return MovieHeaderBox.read(header, stream);
		}

	},

	/** Handler box. */
	HANDLER_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws IOException {

			return readBox(header, stream);
		}

		public HandlerBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws IOException {

			return HandlerBox.read(header, stream);
		}

	},

	/** String list box. */
	TEXT_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		// Unlike STRING_BOX, this passes the whole list to StringListBox and does not reject an
		// empty list here.
		@Override
		public Box create(final AtomType atomType, final List<String> text) {

			return createBox(atomType, text);
		}

		public StringListBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return StringListBox.read(header, stream);
		}

		public StringListBox createBox(final AtomType atomType,
				final List<String> text) {

			return StringListBox.create(atomType, text);
		}

		// Any string is accepted, the empty string included.
		@Override
		public boolean accepts(final String text) {

			return true;
		}

	},

	/** Year box. */
	YEAR_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		@Override
		public Box create(final AtomType atomType, final List<String> text) {

			return createBox(atomType, text);
		}

		public StringListBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return StringListBox.read(header, stream);
		}

		public StringListBox createBox(final AtomType atomType,
				final List<String> text) {

			return StringListBox.create(atomType, text);
		}

		@Override
		public boolean accepts(final String text) {

			// Only text that TextUtil.matchesDateFormat finds to match the pattern "yyyy" is
			// accepted; createBox does not repeat this check.
			return TextUtil.matchesDateFormat("yyyy", text);
		}

	},

	/** Two number box. */
	TWO_NUMBER_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		@Override
		public Box create(final AtomType atomType, final List<String> text) {

			return createBox(atomType, text);
		}

		public FractionBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return FractionBox.read(header, stream);
		}

		public FractionBox createBox(final AtomType atomType,
				final List<String> text) {

			// Collects the numbers TextUtil finds in the range 1 to Integer.MAX_VALUE, so this box
			// kind cannot be built with a first value of 0.
			final List<Integer> numbers = TextUtil.numbersInRange(text, 1,
					Integer.MAX_VALUE);

			if (numbers.isEmpty()) {

				throw new IllegalArgumentException(
						"No numbers were found in the text: " + text);
			}

			// The first number becomes the first value, and the second number, or 0 when there is
			// only one, becomes the second; any further numbers are ignored. For example, [3, 12]
			// gives 3 and 12, and [5] gives 5 and 0.
			return FractionBox.create(atomType, numbers.get(0),
					numbers.size() > 1 ? numbers.get(1) : 0);
		}

		@Override
		public boolean accepts(final String text) {

			// Uses the same bounds as createBox.
			return TextUtil.containsNumberInRange(text, 1, Integer.MAX_VALUE);
		}

	},

	GENRE_ID3_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		@Override
		public Box create(final AtomType atomType, final List<String> text) {

			return createBox(atomType, text);
		}

		public Id3GenreBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return Id3GenreBox.read(header, stream);
		}

		public Id3GenreBox createBox(final AtomType atomType,
				final List<String> text) {

			// Rejected here so that text.get(0) below never runs on an empty list.
			if (text.isEmpty()) {

				throw new IllegalArgumentException("Text is empty");
			}

			// Only the first string is matched; any later strings are ignored.
			final String genreName = text.get(0);

			for (int i = 0; i < Id3v1Tag.GENRES.length; i++) {

				// The comparison ignores case, so "rock" and "ROCK" match the same table entry.
				if (genreName.equalsIgnoreCase(Id3v1Tag.GENRES[i])) {

					// Id3GenreBox stores 1-based genre numbers, so the table index is shifted by
					// one; a match at index 0 gives genre 1.
					return Id3GenreBox.create(i + 1);
				}
			}

			throw new IllegalArgumentException(
					"ID3 genre was not found: " + genreName);
		}

		@Override
		public boolean accepts(final String text) {

			// An empty string returns false without scanning the table.
			if (!text.isEmpty()) {

				for (int i = 0; i < Id3v1Tag.GENRES.length; i++) {

					if (text.equalsIgnoreCase(Id3v1Tag.GENRES[i])) {

						return true;
					}
				}
			}

			return false;
		}

	},

	COVER_BOX() {

		@Override
		public Box parse(BoxHeader header, Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		public CoverBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return CoverBox.read(header, stream);
		}

	},

	CUSTOM_FIELD_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		public CustomFieldBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return CustomFieldBox.read(header, stream);
		}

		@Override
		public boolean accepts(String text) {

			return true;
		}

	},

	STRING_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws DataSizeException, IOException {

			return readBox(header, stream);
		}

		public TextBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws DataSizeException,
				IOException {

			return TextBox.read(header, stream);
		}

		@Override
		public Box create(final AtomType atomType, final List<String> text) {

			// An empty list is rejected because it would join to a blank text.
			if (text.isEmpty()) {

				throw new IllegalArgumentException("Text is empty");
			}

			// The strings are joined with single spaces, so ["a", "b"] becomes the text "a b".
			return TextBox.create(atomType, TextUtil.join(text, " "));
		}

		@Override
		public boolean accepts(final String text) {

			return true;
		}

	},

	DATA_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws Mp4ParseException, DataSizeException, IOException {

			return readBox(header, stream);
		}

		public AbstractDataBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws Mp4ParseException,
				DataSizeException, IOException {

			return AbstractDataBox.read(header, stream);
		}

	},

	FREE_SPACE_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws IOException {

			return readBox(header, stream);
		}

		public FreeSpaceBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws IOException {

			return FreeSpaceBox.read(header, stream);
		}

	},

	/** Track fragment header box. */
	TRACK_FRAGMENT_HEADER_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws DataSizeException, IOException {

			return readBox(header, stream);
		}

		public TrackFragmentHeaderBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws DataSizeException,
				IOException {

			return TrackFragmentHeaderBox.read(header, stream);
		}

	},

	/** Track fragment random access box. */
	TRACK_FRAGMENT_RANDOM_ACCESS_BOX() {

		@Override
		public Box parse(final BoxHeader header, final Mp4InputStream stream)
				throws DataSizeException, IOException {

			return readBox(header, stream);
		}

		public TrackFragmentRandomAccessBox readBox(final BoxHeader header,
				final Mp4InputStream stream) throws DataSizeException,
				IOException {

			return TrackFragmentRandomAccessBox.read(header, stream);
		}

	};

	/**
	 * Default for every constant that does not override create, such as FILE_TYPE_BOX or
	 * COVER_BOX. The exception message names the atom type.
	 */
	@Override
	public Box create(final AtomType atomType, final List<String> text) {

		throw new UnsupportedOperationException(
				atomType + " can't be created from text");
	}

	/**
	 * Default for constants that cannot be built from text, so no string is accepted for them.
	 */
	@Override
	public boolean accepts(final String text) {

		return false;
	}

}
