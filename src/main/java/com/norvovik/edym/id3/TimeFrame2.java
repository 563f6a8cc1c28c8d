package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.DateField;
import com.norvovik.edym.metadata.PartialDate;
import java.util.EnumSet;

/**
 * Holds the ID3v2.3 TIME frame as an hour and minute, for example "1530", with no date fields.
 */
public class TimeFrame2 extends TimedFrame {

	private static final TimeFormat timeFormat = new TimeFormat("HHmm",
			EnumSet.of(DateField.HOUR, DateField.MINUTE));

	static TimeFrame2 parse(Header header, TagInputStream inputStream) {
		// The encoding byte must be consumed before the text so the string read starts at the
		// right offset.
		inputStream.readEncodingByte2();
		String text = inputStream.readString(false, true);
		PartialDate time = timeFormat.parse(text, true);
		return new TimeFrame2(header, timeFormat, time);
	}

	private TimeFrame2(Header header, TimeFormat timeFormat, PartialDate time) {
		super(header, timeFormat, time);
	}

}
