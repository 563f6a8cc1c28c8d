package com.norvovik.edym.box;

import java.util.Iterator;

/**
 * Container box.
 *
 */
interface BoxContainer extends Iterable<Box> {

    /**
     * Returns an iterator over the box at and below the given path. The
     * returned iterator will iterate over the contents of this list via a depth
     * first search.
     *
     * @param path
     * @return iterator
     */
    BoxPathIterator iteratorAt(BoxPath path);

    /**
     * Returns a copy of this container with the box at the given path
     * replaced by the given box.
     *
     * @param path path of the box to replace
     * @param box the new box
     * @return the new container
     */
    BoxContainer replaceAt(final BoxPath path, final Box box);

    /**
     * Predicate for boxes.
     *
     */
    static interface BoxPredicate {

        /**
         * Returns <code>true</code> if this predicate evaluates to true for the
         * given box.
         *
         * @param box box
         * @return <code>true</code> if the predicate matches
         */
        boolean matches(Box box);
    }

    /**
     * Iterator for boxes with an indication of their path.
     *
     */
    static interface BoxPathIterator extends Iterator<Box> {

        /**
         * Returns the current path. The returned path may be <code>null</code>
         * if it isn't known.
         *
         * @return current path
         */
        BoxPath path();
    }
}
