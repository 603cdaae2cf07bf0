/*
 * Declares an empty interface that adds no methods or constants to any class implementing it.
 */
package com.ixvonix.lib;

public interface AdMarker{
}
