/*
 * Marker interface for objects holding a value of type T.
 */
package com.melbera.storeplugin.model2;

public interface Holder<T>{
}
