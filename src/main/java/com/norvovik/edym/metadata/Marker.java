/*
 * Declares a type with no methods; implementing it adds no behaviour.
 */
package com.norvovik.edym.metadata;

public interface Marker {
}
