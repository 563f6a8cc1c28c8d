package com.norvovik.edym.box;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

/**
 * Immutable container for any child list. Every mutator returns a new box sharing this header.
 */
final class GenericContainerBox extends ContainerBox implements BoxContainer {

	static GenericContainerBox read(BoxHeader header, Mp4InputStream stream) throws Mp4ParseException,
			DataSizeException, IOException {
		// Only the ilst container passes true to readChildren.
		List<Box> boxes = readChildren(header, stream, header.getType() == AtomType.TAG);
		return new GenericContainerBox(header, boxes);
	}

	static GenericContainerBox create(AtomType type, List<? extends Box> children) {
		// Version and flags are 0 for plain containers.
		return createSized(type, 0, 0, children);
	}

	static GenericContainerBox createSized(AtomType type, int version, int flags,
			List<? extends Box> children) {
		BoxHeader header = createHeader(type, flags, version, children);
		return new GenericContainerBox(header, children);
	}

	private GenericContainerBox(BoxHeader header, List<? extends Box> children) {
		super(header, children);
	}

	private GenericContainerBox(BoxHeader header, BoxList children) {
		super(header, children);
	}

	@Override
	public ListIterator<Box> iterator() {
		return super.childIterator();
	}

	@Override
	public List<Box> getChildList() {
		return super.getChildList();
	}

	@Override
	public Box findChildByType(AtomType type) {
		return super.findChildByType(type);
	}

	@Override
	public Box findChildByKey(BoxPath path) {
		return super.findChildByKey(path);
	}

	@Override
	public BoxPathIterator iteratorAt(BoxPath path) {
		return super.iteratorAt(path);
	}

	public GenericContainerBox addChild(Box newChild) {
		return withEntries(children.append(newChild));
	}

	public GenericContainerBox insertChild(int index, Box newChild) {
		return withEntries(children.insertAt(index, newChild));
	}

	@Override
	public GenericContainerBox replaceAt(BoxPath path, Box newChild) {
		return withEntries(children.replaceAtPath(path, newChild));
	}

	/**
	 * Keeps the header; only the child list changes.
	 */
	public GenericContainerBox withoutFreeSpace() {
		return withEntries(children.withoutFree());
	}

	public GenericContainerBox removeMatching(
			BoxPredicate filter) {
		return withEntries(children.removeMatching(filter));
	}

	public GenericContainerBox removeChildrenOfType(AtomType type) {
		return withEntries(children.removeType(type));
	}

	/**
	 * Creates a box based on this one with a tag changed.
	 * 
	 * @param newTag the new tag value
	 * @param filter identifies the box to be changed
	 * @return a new box with the tag changed, or null if the child list could not be replaced
	 */
	public GenericContainerBox replaceChild(Box newTag, BoxPredicate filter) {
		// BoxList.replaceWithFree returns null when no child list could be produced, and that null is
		// passed straight to the caller.
		BoxList replacedEntries = children.replaceWithFree(newTag, filter);
		return replacedEntries != null ? withEntries(replacedEntries) : null;
	}

	private GenericContainerBox withEntries(BoxList newEntries) {
		return new GenericContainerBox(header, newEntries);
	}
}
