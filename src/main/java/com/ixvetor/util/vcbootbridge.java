package com.ixvetor.util;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.res.AssetManager;

import java.util.Locale;

import hooks.StringDecoder;

/**
 * Bridge between the Java side and the native game: loads the native libraries and
 * declares the native entry points.
 */

public class vcbootbridge
{
	private static boolean mInited = false;
	
	private static vcbootbridge mInstance = new vcbootbridge();
	private static Activity mActivity;
	private static AssetManager mAssetManager; // cache the asset manager

	/**
	 * Runs once on first use of the class, so the libraries are loaded before any native method
	 * below is called.
	 */
	static
	{
		System.loadLibrary(StringDecoder.decode(2195));
		System.loadLibrary(StringDecoder.decode(2196));
	}
		
	private vcbootbridge()
	{
	}
	
	public static vcbootbridge getInstance()
	{
		return mInstance;
	}

	/**
	 * Initializes this bridge with the given activity, passes the system language
	 * and any cached asset manager to the native side.
	 * @param activity The activity this bridge keeps a reference to.
	 */
	public static void initialize(NativeActivity activity)
	{
		mActivity = activity;
		// Passes the bare language and country codes, for example "en" and "US".
		setSystemLanguage(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
		// The asset manager may arrive before or after initialize(). Whichever call comes second
		// forwards it, so the native side gets it in either order.
		if(mAssetManager!=null)
		{
			setAssetManager(mAssetManager);
		}
		mInited = true;
	}
	
	public static void setGlobalAssetManager(AssetManager am)
	{
		mAssetManager = am;
		// Before initialize(), the asset manager is only cached.
		if(mInited)
		{
			setAssetManager(mAssetManager);
		}
	}
	
	// Defines JNI methods
	public static native void setAssetManager(AssetManager assetManager);
	
	public static native void onUpdateDeviceDetail(final int keyCount, final int dpadAxis, final int otherAxis);
	
	public static native void onInputDeviceAdded(final int inputID, final String captureName);
	
	public static native void onInputDeviceChanged(final int inputID, final String captureName);
	
	public static native void onInputDeviceRemoved(final int inputID);

	public static native void	vcLog(String input);
	
	public static native void onConfigurationChanged(final int orientation, final int keyboardHidden, final int navigationHidden);
	
	public static native void setSystemLanguage(String language, String region);
}
