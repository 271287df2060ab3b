/*
 * Pairs a string key with an int array; equality and hashing use the key alone.
 */
package com.melbera.storeplugin.model2;

public class KeyedValues implements Keyed {
	private String key;
	private int[] values;

	public KeyedValues(String key,int[] values){
		this.key = key;
		this.values = values;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o){
		if (!(o instanceof KeyedValues)) {
			return false;
		}
		String key = ((KeyedValues)o).getKey();
		return this.key.equals(key);
	}

	@Override
	public int hashCode(){
		return this.key.hashCode();
	}
}
