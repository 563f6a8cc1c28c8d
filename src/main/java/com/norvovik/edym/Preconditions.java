/*
 * Returns its argument unchanged, or throws NullPointerException when it is null.
 */
package com.norvovik.edym;

final class Preconditions {

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException("Object was null");
        }
        return obj;
    }

}
