/*
 * Represents a custom metadata field: a container whose children give a vendor string, a field
 * name and a data box holding the value. read parses every child, picks these three out by type
 * and fails unless all are present; create builds the same three-child layout from plain strings.
 * String values come from the data child.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class CustomFieldBox extends ContainerBox {

private final String vendor;
private final String name;
private final AbstractDataBox data;

static CustomFieldBox read(BoxHeader header, Mp4InputStream stream)
		throws Mp4ParseException, DataSizeException, IOException {
	AbstractDataBox data = null;
	List<Box> boxes = readChildren(header, stream, false);
	String name = null;
	String vendor = null;
	for (Box box : boxes) {
		AtomType type = box.header.getType();
		// Children whose type is null are kept in the list but skipped here; if a type appears
		// twice, the last one read wins.
		if (type != null) {
			switch (type) {
			case CUSTOM_FIELD_NAME:
				name = ((TextBox) box).getText();
				break;
			case CUSTOM_FIELD_VENDOR:
				vendor = ((TextBox) box).getText();
				break;
			case DATA:
				data = (AbstractDataBox) box;
				break;
			default:
				break;
			}
		}
	}
	// All three parts are required, so a box missing any one of them fails the whole parse.
	if (vendor == null || name == null || data == null) {
		throw new Mp4ParseException("Custom field box doesn't contain all the required boxes");
	}
	return new CustomFieldBox(header, boxes, vendor, name, data);
}

/**
 * Creates a new custom field box.
 * 
 * @param vendor the vendor
 * @param name the custom field name
 * @param text the custom field content
 * @return the box
 */
static CustomFieldBox create(String vendor, String name, String text) {
	return createFromData(vendor, name, new TextValue(text));
}

private static CustomFieldBox createFromData(String vendor, String name, AbstractDataBox data) {
	// Children are ordered vendor, name, data, and the header is computed from them with version
	// and flags both zero.
	List<Box> payload = Arrays.asList((Box) TextBox.create(AtomType.CUSTOM_FIELD_VENDOR, vendor),
			TextBox.create(AtomType.CUSTOM_FIELD_NAME, name), data);
	BoxHeader header = ContainerBox.createHeader(AtomType.CUSTOM_FIELD, 0, 0, payload);
	return new CustomFieldBox(header, payload, vendor, name, data);
}

private CustomFieldBox(BoxHeader header, List<Box> boxes, String vendor, String name,
		AbstractDataBox data) {
	super(header, boxes);
	this.vendor = vendor;
	this.name = name;
	this.data = data;
}

public String getName() {
	return name;
}

@Override
public List<String> getStringValues() {
	return data.getStringValues();
}
}
