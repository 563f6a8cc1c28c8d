/*
 * A text frame whose single value is a PartialDate rendered through a TimeFormat. One constructor
 * rebuilds from a read header; the other builds a new frame by id and rejects dates lacking any
 * field the format requires. writeBody emits the encoding byte and the freshly formatted time.
 * Equality adds time and format checks to TextFrame equality.
 */
package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.DateField;
import com.norvovik.edym.metadata.PartialDate;
import com.norvovik.edym.id3.TimeFrame.TimeFormat;

import java.io.IOException;
import java.util.Collections;

/**
 * A frame that contains a timestamp.
 * 
 */
public abstract class TimedFrame extends TextFrame {

	private final TimeFormat timeFormat;
	private final PartialDate time;

	TimedFrame(Header header, TimeFormat timeFormat, PartialDate time) {
		super(header, new TextValues(timeFormat.format(time)));
		this.timeFormat = timeFormat;
		this.time = time;
	}

	TimedFrame(FrameId id, TimeFormat timeFormat, PartialDate time) {
		super(id, Collections.singletonList(timeFormat.format(time)));

		// Every field the format needs must be present, or formatting would lack data.
		for (DateField required : timeFormat.getFields()) {
			if (!time.hasField(required)) {
				throw new IllegalArgumentException("Time must does not have "
						+ "all required field types, misses " + required);
			}
		}
		this.timeFormat = timeFormat;
		this.time = time;
	}

	@Override
	void writeBody(TagOutputStream out, Id3Version version) throws IOException {
		out.writeEncodingByte();
		// The text is reformatted from time rather than taken from the stored text values.
		out.writeString(timeFormat.format(time), false);
	}

	@Override
	public int hashCode() {
		// Hashes on time alone, which stays consistent with equals since equal frames have equal
		// times.
		return time.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (super.equals(o) && o instanceof TimedFrame) {
			TimedFrame other = (TimedFrame) o;
			if (other.time.equals(this.time) && other.timeFormat.equals(this.timeFormat)) {
				equal = true;
			}
		}
		return equal;
	}

	/**
	 * Returns the time stored in this frame.
	 * 
	 * @return the time in this frame
	 */
	public PartialDate getTime() {
		return time;
	}

}
