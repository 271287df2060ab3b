/*
 * Contract for objects identified by a string key.
 */
package com.melbera.storeplugin.model2;

public interface Keyed {
	public String getKey();
}
