/*
 * Single-method listener that hands one value of type T back.
 */
package com.dalrovex.android;

public interface Callback<T> {
	void callback(T t);
}
