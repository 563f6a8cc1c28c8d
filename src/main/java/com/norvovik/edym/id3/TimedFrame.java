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

	private final TimeFormat type;
	private final PartialDate time;

	TimedFrame(Header header, TimeFormat type, PartialDate time) {
		// The stored text is the formatted time, so writeBody re-creates the same string.
		super(header, new TextValues(type.format(time)));
		this.type = type;
		this.time = time;
	}

	TimedFrame(FrameId id, TimeFormat type, PartialDate time) {
		super(id, Collections.singletonList(type.format(time)));

		// Rejects times missing any field the format needs, so formatting never sees an absent
		// field.
		for (DateField required : type.getFields()) {
			if (!time.hasField(required)) {
				throw new IllegalArgumentException("Time must does not have "
						+ "all required field types, misses " + required);
			}
		}
		this.type = type;
		this.time = time;
	}

	@Override
	void writeBody(TagOutputStream out, Id3Version version) throws IOException {
		out.writeEncodingByte();
		out.writeString(type.format(time), false);
	}

	@Override
	public int hashCode() {
		// Equal frames have equal times, so hashing the time alone fits equals.
		return time.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (super.equals(o) && o instanceof TimedFrame) {
			TimedFrame other = (TimedFrame) o;
			// Frames with the same time in different formats are not equal.
			if (other.time.equals(this.time) && other.type.equals(this.type)) {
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
