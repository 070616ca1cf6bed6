package com.dalrovex.android;

/**
 * A stream whose url is found by running func (JavaScript) over the text of site.
 */
public class DynamicStream {
	public long id;
	String site;
	String func;

	public long getId() {
		return id;
	}

	public String getSite() {
		return site;
	}

	public String getFunc() {
		return func;
	}
}
