package com.dramevel.exigua;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
