package com.ixvetor.util;

import android.app.NativeActivity;

/**
 * Keeps the game activity for the native side while the game screen exists.
 */
public class vcgoogleactivity
{
	private static NativeActivity mGameActivity;

	public static void initialize(NativeActivity activity)
	{
		mGameActivity = activity;
	}

	public static void deinitalize()
	{
		mGameActivity = null;
	}
}
