package com.norvovik.edym.box;

import java.io.IOException;

/**
 * A data box whose flags field holds the value-type code.
 */
abstract class AbstractDataBox extends Box {

private static final AtomType DATA_TYPE = AtomType.DATA;

/**
 * Reads a data block and converts it to a given type.
 * 
 * @param stream the stream at the beginning of the data block header
 * @param supertype the type to convert the data block to
 * @return the typed data block
 * @throws Mp4ParseException if the box can't be parsed
 * @throws DataSizeException if the data block calls for more data than is
 * present in the payload
 * @throws IOException if an I/O exception occurs
 */
static <T extends AbstractDataBox> T readAs(Mp4InputStream stream, Class<T> supertype)
		throws Mp4ParseException, DataSizeException, IOException {
	AbstractDataBox box = read(new BoxHeader(stream), stream);
	// Rejects a readable data box whose type does not match the caller's expected class.
	if (!supertype.isInstance(box)) {
		throw new UnexpectedBoxException(supertype, box.getDataType());
	}
	return supertype.cast(box);
}

/**
 * Reads an arbitrary data block and converts it to a data block.
 * 
 * @param header the header of the data block 
 * @param stream the stream immediately after the header
 * @return the data block
 * @throws Mp4ParseException if the box can't be parsed
 * @throws DataSizeException if the data block calls for more data than is
 * present in the payload
 * @throws IOException if an I/O exception occurs
 */
static AbstractDataBox read(BoxHeader header, Mp4InputStream stream)
		throws Mp4ParseException, DataSizeException, IOException {
	if (header.getType() != DATA_TYPE) {
		throw new ExpectedBoxTypeException(DATA_TYPE, header.getType());
	}
	// The header flags hold the data type code.
	int typeCode = header.getFlags();
	DataType dataType = DataType.fromCode(typeCode);
	if (dataType == null) {
		throw new InvalidBoxTypeException(typeCode);
	}
	// At least 4 bytes are required, and the payload must fit in an int because subclasses buffer
	// it in memory.
	if (header.getPayloadSize() < 4 || header.getPayloadSize() > Integer.MAX_VALUE) {
		throw new Mp4ParseException("data box has bad size, data size was "
				+ header.getPayloadSize());
	}
	return dataType.read(header, stream);
}

AbstractDataBox(BoxHeader header) {
	super(header);
}

AbstractDataBox(DataType dataType, long payloadSize) {
	super(new BoxHeader(AtomType.DATA, payloadSize, dataType.getCode(), 0));
}

public DataType getDataType() {
	DataType type = DataType.fromCode(header.getFlags());
	if (type == null) {
		throw new AssertionError("Type was null");
	}
	return type;
}

/**
 * Compares only the data type. Subclasses must override to include the payload.
 */
@Override
public boolean equals(Object o) {
	return o instanceof AbstractDataBox && getDataType() == ((AbstractDataBox) o).getDataType();
}

@Override
public int hashCode() {
	return getDataType().code;
}

public static enum DataType {

BINARY(0),
JPEG(13),
PNG(14),
STRING(1) {
	@Override
	TextValue read(BoxHeader header, Mp4InputStream stream) throws DataSizeException, IOException {
		return TextValue.read(header, stream);
	}
},

INTEGER(21) {
	@Override
	IntegerValue read(BoxHeader header, Mp4InputStream stream) throws DataSizeException, IOException {
		return IntegerValue.read(header, stream);
	}
};

private final int code;

private DataType(int code) {
	this.code = code;
}

/**
 * The default handles raw binary and image payloads. STRING and INTEGER override this.
 */
AbstractDataBox read(BoxHeader header, Mp4InputStream stream) throws DataSizeException, IOException {
	return DataBox.read(header, stream);
}

int getCode() {
	return code;
}

static DataType fromCode(int code) {
	for (DataType type : values()) {
		if (type.code == code) {
			return type;
		}
	}
	return null;
}
}
}
