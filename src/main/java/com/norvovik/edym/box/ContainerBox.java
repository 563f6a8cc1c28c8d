/*
 * Models a box whose payload is a sequence of child boxes held in a BoxList. Children are read in
 * one pass bounded by the payload size, written back by delegating to the list, and found by type
 * or path. Built headers take the children's total size and the template's type, flags and
 * version.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

class ContainerBox extends Box {

    final BoxList children;

    /**
     * Requires a single child to fill the whole payload: with a payload of 100 bytes, a child of
     * size 92 throws DataSizeException(92, 100).
     */
    static void validateSize(BoxHeader header, Box child) throws DataSizeException {
        if (child.header.getSize() != header.getPayloadSize()) {
            throw new DataSizeException(child.header.getSize(), header.getPayloadSize());
        }
    }

    static List<Box> readChildren(BoxHeader header, Mp4InputStream stream, boolean keepUnknownBytes) throws Mp4ParseException, DataSizeException, IOException {
        return BoxList.readAll(header.getPayloadSize(), stream, keepUnknownBytes);
    }

    static BoxHeader createHeader(AtomType type, int flags, int version, Iterable<? extends Box> children) {
        long size = 0;
        for (Box box : children) {
            size += box.header.getSize();
        }
        return new BoxHeader(type, size, flags, version);
    }

    /**
     * Keeps the template's type, flags and version; a null type cannot be rebuilt and is rejected.
     */
    private static <T extends Box> BoxHeader createHeaderFor(BoxHeader header, Iterable<T> children) {
        AtomType type = header.getType();
        if (type == null) {
            throw new IllegalArgumentException("Cannot create a header for a box of unknown type");
        }
        return createHeader(type, header.getFlags(), header.getVersion(), children);
    }

    ContainerBox(BoxHeader header, Box child) {
        this(header, Collections.singletonList(child));
    }

    ContainerBox(BoxHeader header, List<? extends Box> children) {
        super(header);
        this.children = new BoxList(children);
    }

    /**
     * Unlike the list constructor, which keeps the header as given, this one recomputes the size
     * from the children and uses the given list directly.
     */
    ContainerBox(BoxHeader header, BoxList children) {
        super(createHeaderFor(header, children));
        this.children = children;
    }

    @Override
    public void writeBody(FileChannel destination, FileChannel source) throws IOException {
        children.writeBody(destination, source);
    }

    ListIterator<Box> childIterator() {
        return children.listIterator();
    }

    List<Box> getChildList() {
        return children.unmodifiable();
    }

    Box findChildByType(AtomType type) {
        return children.findFirst(type);
    }

    Box findChildByKey(BoxPath key) {
        return children.findFirst(key);
    }

    BoxContainer.BoxPathIterator iteratorAt(BoxPath key) {
        return children.iteratorAt(key);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object == this) {
            result = true;
        } else if (object instanceof ContainerBox) {
            ContainerBox other = (ContainerBox) object;
            // Compares only the type and the children in order; flags, version and size are
            // ignored.
            if (this.header.getType() == other.header.getType()) {
                ListIterator<Box> thisIterator = children.listIterator();
                ListIterator<Box> otherIterator = other.childIterator();
                while (thisIterator.hasNext()) {
                    if (!otherIterator.hasNext() || !thisIterator.next().equals(otherIterator.next())) {
                        return false;
                    }
                }
                // A longer other list leaves elements behind and makes the boxes unequal.
                result = !otherIterator.hasNext();
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Hashes the children like List.hashCode, leaving out the type; equal boxes still hash
        // alike since they have equal children.
        for (ListIterator<Box> iterator = children.listIterator(); iterator.hasNext(); ) {
            hash = 31 * hash + iterator.next().hashCode();
        }
        return hash;
    }

}
