package com.norvovik.edym.id3;

import java.io.IOException;

import com.norvovik.edym.metadata.DateField;
import com.norvovik.edym.metadata.PartialDate;
import java.util.EnumSet;

class DayMonthFrame extends TimedFrame {
	private static final TimeFrame.TimeFormat dayMonthFormat = new TimeFrame.TimeFormat("ddMM",
			EnumSet.of(DateField.DAY, DateField.MONTH));

	/**
	 * Reads the encoding byte that opens the frame body, then reads the rest as text and parses it
	 * against the "ddMM" pattern.
	 */
	static DayMonthFrame parse(final Header header, final TagInputStream in)
			throws IOException, TagFormatException {
		in.readEncodingByte();
		final String text = in.readString(false, true);
		final PartialDate date = dayMonthFormat.parse(text, true);

		return new DayMonthFrame(header, dayMonthFormat, date);
	}

	private DayMonthFrame(Header header, TimeFrame.TimeFormat timeFormat,
			PartialDate partialDate) {
		super(header, timeFormat, partialDate);
	}

	/**
	 * Builds a new TDAT frame with no header flags, holding only the day and month of the given
	 * date.
	 */
	public DayMonthFrame(PartialDate date) {
		super(FrameId.TDAT, dayMonthFormat, date);
	}
}
