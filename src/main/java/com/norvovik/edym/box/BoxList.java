/*
 * Holds an ordered list of MP4 child boxes and derives edited copies from it: each insert, replace
 * or remove builds a new ArrayList and wraps it in a new BoxList. readAll fills a list from a
 * stream by parsing headers until the parent's payload size is used up, and writeBody writes the
 * children back in order. Lookups go through BoxPath: a one-step path is served by ChildIterator
 * over direct children, and a longer one by DescendIterator, which searches matching ContainerBox
 * children with the rest of the path. replaceWithFree reuses space by merging removable boxes into
 * free space and putting a new box in the largest free box.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Immutable list of MP4 boxes.
 *
 */
class BoxList implements BoxContainer {

    /**
     * Reads consecutive child boxes until the sizes from their headers add up to payloadSize. A
     * known AtomType is handed to its kind's parser; an unknown one is kept as raw bytes when
     * keepUnknownBytes is set, and otherwise as a RangeBox recording its position and length. A
     * payloadSize of zero reads nothing and returns an empty list.
     */
    static List<Box> readAll(final long payloadSize, final Mp4InputStream is,
            final boolean keepUnknownBytes) throws Mp4ParseException,
            DataSizeException, IOException {
        List<Box> boxes = new ArrayList<Box>();
        long totalSize = 0;
        while (totalSize < payloadSize) {
            BoxHeader header = new BoxHeader(is);

            // instantiate the real box
            AtomType type = header.getType();
            Box box;
            if (type != null) {
                box = type.getBoxKind().parse(header, is);
            } else {
                // unknown type
                box = keepUnknownBytes ? RawBox.read(header, is) :
                        RangeBox.read(header, is);
            }

            boxes.add(box);
            totalSize += header.getSize();
        }

        // confirm the size matches what we expect
        if (totalSize != payloadSize) {
            // The loop stops once the sum reaches or passes payloadSize, so an overshoot ends up
            // here: with payloadSize 100 and children of 60 and 48 bytes the sum is 108 and
            // parsing fails.
            throw new DataSizeException(totalSize, payloadSize);
        }

        return boxes;
    }
    private final List<Box> boxes;

    /**
     * Creates an empty list.
     */
    BoxList() {
        this(Collections.<Box>emptyList());
    }

    /**
     * Creates a list from the given boxes.
     *
     * @param boxes
     */
    BoxList(final List<? extends Box> boxes) {
        // Copies the given list so later changes to the caller's list don't reach this one.
        this.boxes = new ArrayList<Box>(boxes);
    }

    public void writeBody(final FileChannel channel,
            final FileChannel src)
            throws IOException {
        // write each child sequentially
        for (Box b : boxes) {
            // Each child's writeTo writes its header and body and then moves the channel to the
            // end of its declared size, so the next child starts right after it.
            b.writeTo(channel, src);
        }
    }

    public ListIterator<Box> listIterator() {
        return boxes.listIterator();
    }

    /**
     * Returns this list as a non-modifiable list.
     */
    public List<Box> unmodifiable() {
        return Collections.unmodifiableList(boxes);
    }

    /**
     * Finds the first occurrence of the given type.
     */
    public Box findFirst(final AtomType type) {
        // The type-only path carries index -1, so this gives the first direct child of that type,
        // or null if there is none.
        return findFirst(new BoxPath(type));
    }

    public Box findFirst(final BoxPath path) {
        final Iterator<Box> iter = iteratorAt(path);
        return iter.hasNext() ? iter.next() : null;
    }

    @Override
    public BoxPathIterator iteratorAt(final BoxPath path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException(
                    "The path can't be null or empty");
        }

        final BoxIterator result;

        if (path.size() == 1) {
            // if a single element, can be a simple case
            AtomType type = path.typeAt(0);
            int index = path.indexAt(0);
            result = new ChildIterator(type, index);
        } else {
            // else, complicated case
            result = new DescendIterator(path);
        }

        return result;
    }

    public int countAt(final BoxPath path) {
        int count = 0;
        for (BoxPathIterator iter = iteratorAt(path); iter.hasNext();
                iter.next()) {
            count++;
        }
        return count;
    }

    public BoxList append(final Box box) {
        return insertAt(boxes.size(), box);
    }

    /**
     * ArrayList.add throws IndexOutOfBoundsException when index is outside 0 to size; append
     * passes size to add at the end.
     */
    public BoxList insertAt(final int index, final Box box) {
        List<Box> newBoxes = new ArrayList<Box>(boxes);
        newBoxes.add(index, box);
        return new BoxList(newBoxes);
    }

    /**
     * Replaces the first occurrence of the given box with its path. For a
     * single box path, replaces the matching box. For a longer path, the path
     * is to the first occurrence of a container box and the new box is
     * substituted there. All objects must reference valid containers.
     *
     * @param path
     * @param box
     * @return A new list with the box at the path replaced. If no matching
     * box exists, an exception is thrown.
     */
    public BoxList replaceAtPath(final BoxPath path, final Box box) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException(
                    "The path can't be null or empty");
        }

        int index = path.indexAt(0);
        // A negative "any" index is treated as 0, so the first box of the type is the one
        // replaced.
        index = Math.max(0, index);
        BoxList newList;
        ChildIterator iter = new ChildIterator(path.typeAt(0), index);
        // nextBox returns the target and then advances once more, which copies its list position
        // into listIndex; before this call listIndex is -1. With no match nextBox throws
        // NoSuchElementException. Example: children [free, moov, free] and path free(1) count
        // matches 0 and 1 and stop at list position 2.
        iter.nextBox();
        index = iter.listIndex();

        if (path.size() == 1) {
            List<Box> newBoxes = new ArrayList<Box>(boxes);
            newBoxes.set(index, box);
            newList = new BoxList(newBoxes);
        } else {
            List<Box> newBoxes = new ArrayList<Box>(boxes);

            final Box subBox = boxes.get(index);
            // Deeper paths need the matched child to be a BoxContainer; its replaceAt gets the
            // tail of the path and returns a changed copy, which is cast back to Box and set in
            // the copied list.
            if (subBox instanceof BoxContainer) {
                BoxContainer subList = (BoxContainer)subBox;
                Box newBox = (Box)subList.replaceAt(path.tail(), box);
                newBoxes.set(index, newBox);
                newList = new BoxList(newBoxes);
            } else {
                throw new IllegalArgumentException(subBox +
                        " is not a container box");
            }
        }

        return newList;
    }

    /**
     * Drops each box whose type AtomType.isWritable rejects, keeping the rest in order.
     */
    public BoxList withoutFree() {
        List<Box> newBoxes = new ArrayList<Box>(boxes);
        for (Iterator<Box> iter = newBoxes.iterator(); iter.hasNext(); ) {
            Box b = iter.next();
            if (!AtomType.isWritable(b.header.getType())) {
                iter.remove();
            }
        }
        return new BoxList(newBoxes);
    }

    public BoxList removeMatching(final BoxPredicate predicate) {
        List<Box> newBoxes = new ArrayList<Box>(boxes);
        for (Iterator<Box> iter = newBoxes.iterator(); iter.hasNext(); ) {
            Box b = iter.next();
            if (predicate.matches(b)) {
                iter.remove();
            }
        }
        return new BoxList(newBoxes);
    }

    public BoxList removeType(final AtomType type) {
        List<Box> newBoxes = new ArrayList<Box>(boxes);
        for (Iterator<Box> iter = newBoxes.iterator(); iter.hasNext(); ) {
            Box b = iter.next();
            // Types are compared by identity, so passing null removes the boxes whose header has
            // no known type.
            if (b.header.getType() == type) {
                iter.remove();
            }
        }
        return new BoxList(newBoxes);
    }

    /**
     * Replaces runs of non-writable boxes and boxes matching the predicate
     * with single free space boxes, then places the given box in the largest
     * free space box.
     *
     * @param box the box to place
     * @param predicate boxes to turn into free space
     * @return the new list, or <code>null</code> if the box doesn't fit
     */
    public BoxList replaceWithFree(final Box box,
            final BoxPredicate predicate) {

        // merge free space boxes
        List<Box> newBoxes = new ArrayList<Box>(boxes);
        // run counts consecutive boxes to merge and runSize sums their header sizes; i is declared
        // outside the loop so the trailing run below can use its final value, the list size.
        int run = 0;
        long runSize = 0;
        int i;

        for (i = 0; i < newBoxes.size(); i++) {
            Box current = newBoxes.get(i);
            if (!AtomType.isWritable(current.header.getType()) ||
                    predicate.matches(current)) {
                long size = current.header.getSize();
                run++;
                runSize += size;
            } else if (run > 0) {
                // replace the first one with a free space atom with the total
                // size
                Box newFree = new FreeSpaceBox(runSize);
                // The run's first slot gets one FreeSpaceBox built from the combined size and the
                // others are removed from slot i - run + 1; each removal shifts the current box
                // left, so i is decremented. Example: [A, x, y, C] with x and y merged gives run 2
                // at i = 3, leaving [A, free, C] with i = 2.
                newBoxes.set(i - run, newFree);

                // remove the others
                for (int j = 0; j < run - 1; j++) {
                    newBoxes.remove(i - run + 1);
                    i--; // since one was removed
                }

                run = 0;
                runSize = 0;
            }
        }

        // A run that reaches the end of the list is merged the same way, with no index fix needed
        // since the loop is over.
        if (run > 0) {
            // replace the first one with a free space atom with the total
            // size
            Box newFree = new FreeSpaceBox(runSize);
            newBoxes.set(i - run, newFree);

            // remove the others
            for (int j = 0; j < run - 1; j++) {
                newBoxes.remove(i - run + 1);
            }
        }

        // find the largest free box
        int index = -1;
        long size = 0;
        // Picks the largest FREE box, keeping the earliest on a tie. With none, index stays -1 and
        // size 0, so leftover is negative and null is returned.
        for (int j = 0; j < newBoxes.size(); j++) {
            Box b = newBoxes.get(j);
            if (b.header.getType() == AtomType.FREE && (index < 0 ||
                    b.header.getSize() > size)) {
                size = b.header.getSize();
                index = j;
            }
        }

        // can the box fit?
        long leftover = (size - box.header.getSize());
        BoxList result;
        // The box fits when it fills the free box exactly or leaves at least 8 bytes, room for a
        // box header, for a new free box after it. Example: a 100-byte free box takes a 92-byte
        // box plus an 8-byte free box, but a 96-byte box leaves 4 and gives null.
        if (leftover == 0 || leftover >= 8) {
            newBoxes.set(index, box);
            if (leftover > 0) {
                Box newFree = new FreeSpaceBox(leftover);
                newBoxes.add(index + 1, newFree);
            }
            result = new BoxList(newBoxes);
        } else {
            // the box doesn't fit
            result = null;
        }

        return result;
    }

    @Override
    public BoxList replaceAt(final BoxPath path, final Box box) {
        return replaceAtPath(path, box);
    }

    @Override
    public Iterator iterator() {
        return listIterator();
    }
    /**
     * The first hasNext or next calls advance, which loads current with the box to return; after
     * each returned box advance loads the next one, and a null current ends iteration.
     */
    private abstract static class BoxIterator implements BoxPathIterator {

        abstract void advance();
        Box current;
        boolean started;

        @Override
        public Box next() {
            return nextBox();
        }

        @Override
        public boolean hasNext() {
            ensureStarted();
            return current != null;
        }

        public Box nextBox() {
            ensureStarted();

            if (current == null) {
                throw new NoSuchElementException();
            }

            Box result = current;
            advance();
            return result;
        }

        private void ensureStarted() {
            if (!started) {
                advance();
                started = true;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private class ChildIterator extends BoxIterator {

        final AtomType type;
        final int targetIndex;
        int matchCount = -1;
        int lastListIndex = -1;
        final ListIterator<Box> iterator = listIterator();

        int currentMatch = -1;
        int currentListIndex = -1;

        ChildIterator(final AtomType type, final int targetIndex) {
            this.type = type;
            this.targetIndex = targetIndex;
        }

        @Override
        void advance() {
            // Snapshots the counters before scanning, so path and listIndex describe the box
            // nextBox just returned rather than the one being looked up.
            currentMatch = matchCount;
            currentListIndex = lastListIndex;
            current = null;
            // With a negative target each call scans on to the next match. With a target index
            // only the first call, made before started is set, scans, so at most one box comes
            // out.
            if (targetIndex < 0 || !started) {
                while (iterator.hasNext()) {
                    Box next = iterator.next();
                    if (next.header.getType() == type) {
                        current = next;
                        matchCount++;
                        lastListIndex = iterator.previousIndex();
                        if (targetIndex < 0 || matchCount == targetIndex) {
                            break;
                        }
                    }
                }

                // The loop may have left an earlier match in current; it is cleared when the
                // target-th match was never reached. Example: target 2 with only matches 0 and 1
                // yields no box.
                if (targetIndex >= 0 && matchCount != targetIndex) {
                    current = null;
                }
            }
        }

        @Override
        public BoxPath path() {
            return currentMatch < 0 ? null : new BoxPath(type, currentMatch);
        }

        int listIndex() {
            return currentListIndex;
        }
    }

    private class DescendIterator extends BoxIterator {

        private BoxPath path;
        private BoxPathIterator subIterator;
        private final ChildIterator children;
        private final BoxPath basePath;

        DescendIterator(final BoxPath basePath) {
            this.basePath = basePath;
            children = new ChildIterator(basePath.typeAt(0),
                    basePath.indexAt(0));
        }

        @Override
        void advance() {
            // Builds the path of the box just returned from the child's path and the
            // sub-iterator's before either moves on; null if either is unknown.
            BoxPath childPath = children.path();
            BoxPath subPath = subIterator == null ? null : subIterator.path();
            path = childPath == null || subPath == null ? null :
                    childPath.append(subPath);

            current = null;

            // When the current container is used up, moves to the next child matching the first
            // step; only ContainerBox children are searched, and those whose tail search finds
            // nothing are passed over.
            if (subIterator == null || !subIterator.hasNext()) {
                while (children.hasNext()) {
                    Box next = children.nextBox();
                    if (next instanceof ContainerBox) {
                        ContainerBox cb = (ContainerBox)next;
                        subIterator = cb.iteratorAt(basePath.tail());
                        if (subIterator.hasNext()) {
                            current = subIterator.next();
                            break;
                        }
                    }
                }
            } else {
                current = subIterator.next();
            }
        }

        @Override
        public BoxPath path() {
            return path;
        }
    }
}
