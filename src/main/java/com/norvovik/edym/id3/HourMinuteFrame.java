/*
 * Reads a text frame holding an hour and a minute and turns it into a PartialDate with only those
 * two fields, using one shared HHmm format. The static parse method does the reading, and the
 * private constructor hands the header, format and value to TimedFrame.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

import com.norvovik.edym.metadata.DateField;
import com.norvovik.edym.metadata.PartialDate;
import java.util.EnumSet;

public class HourMinuteFrame extends TimedFrame {

	private static final TimeFrame.TimeFormat timeFormat = new TimeFrame.TimeFormat("HHmm",
			EnumSet.of(DateField.HOUR, DateField.MINUTE));

	static HourMinuteFrame parse(Header header, TagInputStream inputStream)
			throws IOException, TagFormatException {
		// The encoding byte is consumed so that the stream is positioned at the text, but its
		// value is not used when the string is read.
		inputStream.readEncodingByte();
		String text = inputStream.readString(false, true);
		// The same format instance is passed on so that the frame keeps the format it was parsed
		// with.
		PartialDate time = timeFormat.parse(text, true);
		return new HourMinuteFrame(header, timeFormat, time);
	}

	private HourMinuteFrame(Header header, TimeFrame.TimeFormat timeFormat, PartialDate time) {
		super(header, timeFormat, time);
	}

}
