/*
 * Chooses, for each kind of frame content, how a body is read from a TagInputStream (create), and
 * for some kinds how a frame is built from user text (createFromText) and whether a single text
 * value fits (accepts). Apart from PICTURE, each constant's create forwards to a readFrame that
 * calls the matching frame class's static reader, so readFrame can return the narrower frame type.
 * The base createFromText throws UnsupportedOperationException and the base accepts rejects all
 * text, so a constant supports these only where it overrides them.
 */
package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.Languages;
import com.norvovik.edym.metadata.TextUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public enum FrameKind {

	/**
	 * Plain text kind: accepts any value and builds the frame from the list as given through
	 * TextFrame.create.
	 */
	TEXT {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		TextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return TextFrame.read(header, in, version);
		}

		public TextFrame createFrameFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return TextFrame.create(frameId, list);
		}

		@Override
		public boolean accepts(final String text) {
			return true;
		}
	},

	TEXT_NUMBERS {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		TextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return TextFrame.read(header, in, version);
		}

		public TextFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return TextFrame.create(frameId, list);
		}

		@Override
		public boolean accepts(final String text) {
			// Delegates to TextUtil.containsNumberInRange with bounds 1 and Integer.MAX_VALUE, so
			// the range excludes 0; reading and building work as for TEXT.
			return TextUtil.containsNumberInRange(text, 1, Integer.MAX_VALUE);
		}
	},

	TEXT_TWO_NUMBERS {
		// Matches a whole value of digits, optionally followed by a slash and more digits: "3" and
		// "3/12" pass, while "3/" and "3-12" fail.
		private final Pattern pattern = Pattern
				.compile("\\d+(?:/\\d+)?");

		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		TextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return TextFrame.read(header, in, version);
		}

		public TextFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return TextFrame.create(frameId, list);
		}

		@Override
		public boolean accepts(final String text) {
			return pattern.matcher(text).matches();
		}
	},

	TEXT_LANGUAGE {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		TextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return TextFrame.read(header, in, version);
		}

		public TextFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return TextFrame.create(frameId, list);
		}

		@Override
		public boolean accepts(final String text) {
			// Lowercases with the English locale before the lookup, so the answer does not depend
			// on case or on the default locale; "ENG" and "eng" give the same result.
			return Languages.CODES.contains(
					text.toLowerCase(Locale.ENGLISH));
		}
	},

	TEXT_NOTE {
		// A letter A to G with an optional # or b and an optional m, or a lone "o"; "C#m", "Bb"
		// and "o" match, while "H" and "cm" do not, because matches() needs the whole value to
		// fit.
		private final Pattern pattern = Pattern
				.compile("(?:[A-G](?:#|b)?m?|o)");

		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		TextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return TextFrame.read(header, in, version);
		}

		public TextFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return TextFrame.create(frameId, list);
		}

		@Override
		public boolean accepts(final String text) {
			return pattern.matcher(text).matches();
		}
	},

	TEXT_FULL_DATE {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		TextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			// Dates are read and built through TimeFrame rather than TextFrame, and accepts asks
			// TimeFrame.isValid.
			return TimeFrame.read(header, in, version);
		}

		public TextFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return TimeFrame.fromTexts(frameId, list);
		}

		@Override
		public boolean accepts(final String text) {
			return TimeFrame.isValid(text);
		}
	},

	TEXT_YEAR {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		TextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return TimeFrame.read(header, in, version);
		}

		public TextFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return TimeFrame.fromTexts(frameId, list);
		}

		@Override
		public boolean accepts(final String text) {
			// Only the "yyyy" pattern is checked here, while reading and building go through
			// TimeFrame as for TEXT_FULL_DATE.
			return TextUtil.matchesDateFormat("yyyy", text);
		}
	},

	TEXT_DAY_MONTH {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		// The version is not needed, because DayMonthFrame.parse reads the encoding byte and the
		// ddMM text itself.
		TextFrame readFrame(final Header header, final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return DayMonthFrame.parse(header, in);
		}
	},

	TEXT_HOUR_MINUTE {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		// Ignores version and delegates to HourMinuteFrame.parse.
		TextFrame readFrame(final Header header, final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return HourMinuteFrame.parse(header, in);
		}
	},

	CUSTOM_TEXT {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		// Reads through UserTextFrame, passing the version on; accepts takes any text.
		UserTextFrame readFrame(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return UserTextFrame.read(header, in, version);
		}

		@Override
		public boolean accepts(final String text) {
			return true;
		}
	},

	INTERNATIONALIZED_TEXT {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		CommentFrame readFrame(final Header header,
				final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return CommentFrame.read(header, in);
		}

		// Joins the values with newlines into one text and passes it, along with the fixed string
		// "XXX" and null, to the CommentFrame constructor, so ["a", "b"] gives the text "a\nb".
		public CommentFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return new CommentFrame(frameId, "XXX",
					null, TextUtil.join(list, "\n"));
		}

		@Override
		public boolean accepts(final String text) {
			return true;
		}
	},

	URL {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		// Reads through StringFrame.read, which needs only the header and the stream.
		StringFrame readFrame(final Header header, final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return StringFrame.read(header, in);
		}
	},

	CUSTOM_URL {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		UserUrlFrame readFrame(final Header header, final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return UserUrlFrame.read(header, in);
		}
	},

	BINARY_DATA {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		RawFrame readFrame(final Header header, final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return RawFrame.read(header, in);
		}
	},

	PICTURE {
		@Override
		Frame create(final Header header, final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			// Unlike the other constants, create calls the reader directly with no readFrame step.
			return AttachedPictureFrame.read(header, in);
		}
	},

	PLAY_COUNTER {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		PlayCounterFrame readFrame(final Header header,
				final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return PlayCounterFrame.read(header, in);
		}
	},

	POPULARIMETER {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		@Override
		public Frame createFromText(final Id3Version version,
				final FrameId frameId, final List<String> list) {
			return createFrameFromText(version, frameId, list);
		}

		PopularimeterFrame readFrame(final Header header,
				final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			return PopularimeterFrame.read(header, in);
		}

		public PopularimeterFrame createFrameFromText(
				@SuppressWarnings("unused") final Id3Version version,
				@SuppressWarnings("unused") final FrameId frameId,
				final List<String> list) {
			// Only numbers from 0 to 255 are kept, and only the first one found is used; a list
			// with none makes this throw NumberFormatException.
			final List<Integer> ints = TextUtil
					.numbersInRange(list, 0, 255);
			if (ints.isEmpty())
				throw new NumberFormatException(list
						+ " does not contain numbers");

			// Fixed value passed along with 0L; neither comes from the list.
			final String defaultEmail = "Windows Media Player 9 Series";

			return new PopularimeterFrame(0L, defaultEmail, ints.get(0));
		}

		@Override
		public boolean accepts(final String text) {
			// Uses the same 0 to 255 bounds as createFrameFromText, so a value accepted here
			// yields a number there.
			return TextUtil.containsNumberInRange(text, 0, 255);
		}
	},

	SEEK {
		@Override
		Frame create(final Header header, final TagInputStream in,
				final Id3Version version) throws IOException, TagFormatException {
			return readFrame(header, in, version);
		}

		IntegerFrame readFrame(final Header header, final TagInputStream in,
				@SuppressWarnings("unused") final Id3Version version)
				throws IOException, TagFormatException {
			// Seek frames are read as IntegerFrame; this kind has no text support.
			return IntegerFrame.read(header, in);
		}
	};

	/**
	 * The nine constants TEXT, TEXT_NUMBERS, TEXT_TWO_NUMBERS, TEXT_LANGUAGE, TEXT_NOTE,
	 * TEXT_FULL_DATE, TEXT_YEAR, INTERNATIONALIZED_TEXT and POPULARIMETER override this; for every
	 * other constant it throws.
	 */
	public Frame createFromText(@SuppressWarnings("unused") final Id3Version version,
			@SuppressWarnings("unused") final FrameId frameId,
			@SuppressWarnings("unused") final List<String> list) {
		throw new UnsupportedOperationException(frameId
				+ " can't be created from text");
	}

	/**
	 * Overridden by TEXT through TEXT_YEAR, CUSTOM_TEXT, INTERNATIONALIZED_TEXT and POPULARIMETER;
	 * TEXT_DAY_MONTH, TEXT_HOUR_MINUTE and the URL, binary, picture, counter and seek kinds reject
	 * all text.
	 */
	public boolean accepts(@SuppressWarnings("unused") final String text) {
		return false;
	}

	/**
	 * Reads one frame body whose header has already been parsed and hands that header to the new
	 * frame.
	 */
	abstract Frame create(final Header header, final TagInputStream in,
			final Id3Version version) throws IOException, TagFormatException;
}
