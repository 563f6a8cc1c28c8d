/*
 * Reads and writes the file-type box: a major brand, a minor version and a list of compatible
 * brands, each four characters. read takes the two fixed fields and then brands until the payload
 * ends, and writeBody puts them back as Latin-1 bytes in the same order. Equality and hashing
 * cover all three fields.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FileTypeBox extends Box {

static final List<String> COMPATIBLE_BRANDS = Arrays.asList("mp41", "mp42", "M4A ", "M4B ");

static FileTypeBox read(BoxHeader header, Mp4InputStream stream) throws DataSizeException,
		IOException {
	// The two fixed fields take 8 bytes, so a shorter payload is rejected; a 20-byte payload, for
	// example, gives the two fields and three brands.
	if (header.getPayloadSize() < 8) {
		throw new DataSizeException(8, Integer.MAX_VALUE, header.getPayloadSize());
	}
	long contentEnd = stream.getPosition() + header.getPayloadSize();

	String majorBrand = stream.readFourCC();
	String minorVersion = stream.readFourCC();
	List<String> brands = new ArrayList<>();
	while (stream.getPosition() < contentEnd) {
		brands.add(stream.readFourCC());
	}

	return new FileTypeBox(header, majorBrand, minorVersion, brands);
}

private final String majorBrand;
private final String minorVersion;
private final List<String> compatibleBrands;

private static void putAscii(ByteBuffer buffer, String s) {
	// Latin-1 encodes each character as one byte, so a four-character code writes four bytes.
	buffer.put(s.getBytes(Mp4InputStream.LATIN1));
}

private FileTypeBox(BoxHeader header, String majorBrand, String minorVersion,
		List<String> compatibleBrands) {
	super(header);
	this.majorBrand = majorBrand;
	this.minorVersion = minorVersion;
	// Copied so later changes to the caller's list don't alter this box.
	this.compatibleBrands = new ArrayList<>(compatibleBrands);
}

@Override
public void writeBody(FileChannel out, FileChannel source) throws IOException {
	ByteBuffer buffer = allocateBuffer();
	putAscii(buffer, majorBrand);
	putAscii(buffer, minorVersion);
	for (String brand : compatibleBrands) {
		putAscii(buffer, brand);
	}
	// flip sets the limit to the bytes just put, so only the fields are written.
	buffer.flip();
	out.write(buffer);
}

public String getMajorBrand() {
	return majorBrand;
}

@Override
public boolean equals(Object o) {
	if (this == o) {
		return true;
	} else if (!(o instanceof FileTypeBox)) {
		return false;
	}
	FileTypeBox other = (FileTypeBox) o;
	return majorBrand.equals(other.majorBrand)
			&& minorVersion.equals(other.minorVersion)
			&& compatibleBrands.equals(other.compatibleBrands);
}

@Override
public int hashCode() {
	return (majorBrand.hashCode() * 31 + minorVersion.hashCode()) * 31
			+ compatibleBrands.hashCode();
}
}
