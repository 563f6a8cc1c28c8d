package com.norvovik.edym.box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Path to a {@link Box} in an MP4 file. This path allows indexing of boxes
 * that occur more than once per parent. A negative index indicates any box
 * of the type rather than a specific one.
 *
 */
class BoxPath {

    /**
     * Types and indices are parallel lists of the same length.
     */
    private final List<AtomType> types;
    private final List<Integer> indices;

    /**
     * Builds a list of all -1 entries, meaning any index at each level.
     */
    private static List<Integer> nullIndices(final int size) {
        List<Integer> list = new LinkedList<Integer>();
        for (int i = 0; i < size; i++) {
            list.add(-1);
        }
        return list;
    }

    /**
     * Creates a path.
     *
     * @param types box types
     */
    BoxPath(final AtomType... types) {
        this(Arrays.asList(types), null);
    }

    BoxPath(final AtomType type, final int index) {
        // Index 0 is the first box of the type; a negative value means any.
        this(Collections.singletonList(type), Collections.singletonList(index));
    }

    /**
     * Creates a path from the given path and indices lists. If the indices are
     * <code>null</code>, every index is <code>-1</code>. Otherwise, the length
     * of the types and indices lists must match.
     *
     * @param types types of boxes
     * @param indices indices where <code>-1</code> indicates any index should
     * be used
     */
    BoxPath(final List<AtomType> types, final List<Integer> indices) {
        this.types = new LinkedList<AtomType>(types);
        // Both lists are copied so the path cannot change once it exists.
        this.indices = indices == null ? nullIndices(types.size()) :
                new LinkedList<Integer>(indices);
    }

    /**
     * Returns the type at the given index in the path.
     *
     * @param pos position
     * @return type
     */
    AtomType typeAt(final int pos) {
        return types.get(pos);
    }

    /**
     * Returns the index at the given position in the path. Any index is
     * represented by a value less than zero.
     *
     * @param pos position
     * @return index at position, or -1 for any index
     */
    int indexAt(final int pos) {
        return indices.get(pos);
    }

    /**
     * Returns the number of items in this path.
     */
    int size() {
        return types.size();
    }

    boolean isEmpty() {
        return types.isEmpty();
    }

    /**
     * Returns this path followed by the given one.
     *
     * @param otherPath the path to append
     * @return the combined path
     */
    BoxPath append(final BoxPath otherPath) {
        List<AtomType> newPath = new ArrayList<AtomType>(types);
        newPath.addAll(otherPath.types);

        List<Integer> newIndices = new ArrayList<Integer>(indices);
        newIndices.addAll(otherPath.indices);

        return new BoxPath(newPath, newIndices);
    }

    /**
     * Returns this path with the top level removed.
     */
    BoxPath tail() {
        List<AtomType> newPath = new ArrayList<AtomType>(types);
        // Throws IndexOutOfBoundsException on an empty path.
        newPath.remove(0);

        List<Integer> newIndices = new ArrayList<Integer>(indices);
        newIndices.remove(0);

        return new BoxPath(newPath, newIndices);
    }

    @Override
    public int hashCode() {
        // Every negative index hashes as -1, since equals treats all negative indices as the same.
        int hash = (types.hashCode() + 129) * 43;
        for (int index : indices) {
            hash = 31 * hash + Math.max(-1, index);
        }
        return hash;
    }

    /**
     * Returns true if both paths are the same. Two paths must be the same
     * length. If an index is negative in both or both are equal, then the
     * item matches.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = false;

        if (o instanceof BoxPath) {
            BoxPath p2 = (BoxPath)o;
            if (types.equals(p2.types)) {
                // Walks this path's indices only; equal type lists guarantee the other path has
                // the same length.
                for (int i = 0; i < indices.size(); i++) {
                    int i1 = indices.get(i);
                    int i2 = p2.indices.get(i);
                    // Negative indices on both sides count as a match; a negative index against a
                    // set one does not.
                    if (i1 >= 0 || i2 >= 0) {
                        if (i1 != i2) {
                            return false;
                        }
                    }
                }
                result = true;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(types.get(i).getText());
            int value = indices.get(i);
            // Any-index positions are printed without parentheses, for example "moov/trak(1)".
            if (value >= 0) {
                sb.append('(').append(value).append(')');
            }
        }
        return sb.toString();
    }
}
