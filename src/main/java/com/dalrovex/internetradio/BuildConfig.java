package com.dalrovex.internetradio;

public final class BuildConfig {
	public static final String FLAVOR = "rustore";
}
