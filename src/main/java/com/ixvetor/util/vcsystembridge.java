/*
 * Static bridge between a native activity and Android services, called by the native side and
 * reporting back through the three native methods at the end. Initialize stores the activity and
 * calls Attach, and Deinitialize calls Detach. Every method that reads mGameActivity without a
 * null check needs Initialize to have run first. The class also offers disk space queries,
 * directory and proxy lookups, app restart and quit, store links and review requests, a persisted
 * user id, locale and device info, refresh rate control, vibration broadcasts and modal dialogs
 * whose choice is returned asynchronously through SetDialogResult.
 */
package com.ixvetor.util;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import hooks.StringDecoder;

public class vcsystembridge
{
    // Broadcast identifiers
	public static final String BROADCAST_FILTER = null;
	public static final String BROADCAST_INVOKE_VIBRATION = null;

	// Unique ID
	private static final String PREF_UNIQUE_ID = null;

	// Main Activity
	private static NativeActivity mGameActivity;

	private static String extStorage;

	/**
     * Prepare the encoded strings of this class
     */
    static
    {
		StringDecoder.init(vcsystembridge.class, 81);
    }

	//----------------------------------------------------------------------//
	// Initialize()
	//----------------------------------------------------------------------//
	public static void Initialize(NativeActivity gameActivity)
	{
		// This field is shared by every later call, so it must be set before Attach lets the
		// native side start calling back in.
		mGameActivity = gameActivity;
		
		Attach();
	}

	//----------------------------------------------------------------------//
	// Deinitialize()
	//----------------------------------------------------------------------//
	public static void Deinitialize()
	{
		Detach();
	}

	//----------------------------------------------------------------------//
	// GetAvailableDiskSpace()
	//----------------------------------------------------------------------//
	public static long GetAvailableDiskSpace(String path)
	{
		// The result is bytes, found by multiplying block size by the count of blocks free to the
		// app. For example, 4096-byte blocks with 1000 available give 4096000.
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}

	//----------------------------------------------------------------------//
	// GetTotalDiskSpace()
	//----------------------------------------------------------------------//
	public static long GetTotalDiskSpace(String path)
	{
		// The result is the size of the whole filesystem holding the path, counting all blocks
		// whether used or free.
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		return totalBlocks * blockSize;
	}

	//----------------------------------------------------------------------//
	// GetExternalCacheDir()
	//----------------------------------------------------------------------//
	public static String GetExternalCacheDir()
	{
		// Get a context
		Context context = mGameActivity.getApplicationContext();

		// Get cache directory
		File cacheDirs = context.getExternalCacheDir();
		// Each null check falls through to the next directory in turn: external cache, internal
		// cache, external files, then internal files. The first non-null one wins.
		if (cacheDirs == null)
			cacheDirs = context.getCacheDir();
		if (cacheDirs == null)
			cacheDirs = context.getExternalFilesDir(null);
		if (cacheDirs == null)
			cacheDirs = context.getFilesDir();
		// If all four lookups return null, a fixed decoded string is returned instead of a path,
		// so callers always get a non-null result.
		if (cacheDirs != null)
			return cacheDirs.getAbsolutePath();
		else
			return StringDecoder.decode(2311);
	}

	//----------------------------------------------------------------------//
	// GetExternalStorageDir()
	//----------------------------------------------------------------------//
	public static String GetExternalStorageDir()
	{
		String state = Environment.getExternalStorageState();

		// The storage root is returned only when the reported state equals the decoded value. In
		// any other state the decoded fallback on the return below is used.
		if (StringDecoder.decode(2312).equals(state))
		{
	        return Environment.getExternalStorageDirectory().getAbsolutePath();
	    }

		return StringDecoder.decode(2313);
	}

	//----------------------------------------------------------------------//
	// GetNetworkProxy()
	//----------------------------------------------------------------------//
	public static String GetNetworkProxy()
	{
		String separator = StringDecoder.decode(2314);
		String defaultValue = StringDecoder.decode(2315);

		// Check the first proxy setting
		String proxyHost = defaultValue;
		String proxyPort = defaultValue;
		// Each property pair is read inside its own try, so a failure reading the first pair still
		// lets the second pair be checked.
		try
		{
			proxyHost = System.getProperty(StringDecoder.decode(2316), defaultValue);
			proxyPort = System.getProperty(StringDecoder.decode(2317), defaultValue);
			// Both host and port must be non-empty. A host with an empty port falls through to the
			// next pair rather than returning a partial value.
			if ((proxyHost.length() > 0) && (proxyPort.length() > 0))
			{
		    	return proxyHost + separator + proxyPort;
			}
		}
		catch (Exception ignored)
		{
		}

		// Check the fallback proxy setting
		String fallbackProxyHost = defaultValue;
		String fallbackProxyPort = defaultValue;
		try
		{
			fallbackProxyHost = System.getProperty(StringDecoder.decode(2318), defaultValue);
			fallbackProxyPort = System.getProperty(StringDecoder.decode(2319), defaultValue);
			if ((fallbackProxyHost.length() > 0) && (fallbackProxyPort.length() > 0))
			{
		    	return fallbackProxyHost + separator + fallbackProxyPort;
			}
		}
		catch (Exception ignored)
		{
		}

		// Reached when neither pair had both parts set; callers get the same default used as the
		// property fallback.
		return defaultValue;
	}

	//----------------------------------------------------------------------//
	// RestartApp()
	//----------------------------------------------------------------------//
	public static void RestartApp()
	{
		Context context = mGameActivity.getApplicationContext();

		// Get the package manager intent
		PackageManager packageManager = context.getPackageManager();
		// The launch intent for this package supplies the main component. makeRestartActivityTask
		// then builds an intent that starts it in a fresh task.
		Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		ComponentName componentName = intent.getComponent();
		Intent mainIntent = Intent.makeRestartActivityTask(componentName);
		context.startActivity(mainIntent);

		// Force the app to close
		Runtime.getRuntime().exit(0);
	}

	//----------------------------------------------------------------------//
	// QuitApp()
	//----------------------------------------------------------------------//
	public static void QuitApp()
	{
		// finishAffinity closes this activity and those below it in the task before the process
		// exits. The null check lets this run even before Initialize.
		if (mGameActivity != null)
			mGameActivity.finishAffinity();
		System.exit(0);
	}

	//----------------------------------------------------------------------//
	// GotoAppStore()
	//----------------------------------------------------------------------//
	public static void GotoAppStore(String StoreAppUrl)
	{
		String primaryPrefix = StringDecoder.decode(2324);
		String fallbackPrefix = StringDecoder.decode(2326);

		try
		{
			// Try the primary link
			Intent intent = new Intent(StringDecoder.decode(2325));
			// The primary link is tried first. If no activity resolves it, or starting it throws,
			// the code falls back to the second prefix with the same argument.
			intent.setData(Uri.parse(primaryPrefix + StoreAppUrl));
			ComponentName cn = intent.resolveActivity(mGameActivity.getPackageManager());
			if (cn != null)
			{
				try
				{
					mGameActivity.startActivity(intent);
					return;
				}
				catch (Exception ignored)
				{
				}
			}

			// Fall back to the second link
			intent.setData(Uri.parse(fallbackPrefix + StoreAppUrl));
			// The fallback is started only if something can handle it. If not, or on any
			// exception, nothing happens and the caller gets no signal.
			if (intent.resolveActivity(mGameActivity.getPackageManager()) != null)
				mGameActivity.startActivity(intent);
		}
		catch (Exception ignored)
		{
		}
	}

	//----------------------------------------------------------------------//
	// RequestAppReview()
	//----------------------------------------------------------------------//
	public static void RequestAppReview()
	{
		Context context = mGameActivity.getApplicationContext();
		ReviewManager manager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		// The review flow is asynchronous: the first task fetches ReviewInfo, and only if it
		// succeeds is the flow launched on the activity. Failure at either stage is silently
		// dropped.
		request.addOnCompleteListener(task1 ->
		{
			if (task1.isSuccessful())
			{
				ReviewInfo reviewInfo = task1.getResult();
				Task<Void> flow = manager.launchReviewFlow(mGameActivity, reviewInfo);
				flow.addOnCompleteListener(task2 -> {});
			}
		});
	}

	//----------------------------------------------------------------------//
	// GetUniqueUserId()
	//----------------------------------------------------------------------//
	private static String uniqueID = null;
	/**
	 * Synchronized so two first-time callers cannot each create and store a different id. After
	 * the first call, the cached field is returned without touching preferences.
	 */
	synchronized public static String GetUniqueUserId()
	{
		if (uniqueID == null)
		{
			Context context = mGameActivity.getApplicationContext();
			SharedPreferences sharedPrefs = context.getSharedPreferences(StringDecoder.decode(2321), Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(StringDecoder.decode(2322), null);
			if (uniqueID == null)
			{
				// When no stored id is found, a random UUID is created and written with commit,
				// which saves before returning, so later launches read it back.
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(StringDecoder.decode(2323), uniqueID);
				editor.commit();
			}
		}

		return uniqueID;
	}

	//----------------------------------------------------------------------//
	// GetPreferedLanguages()
	//----------------------------------------------------------------------//
	public static String GetPreferedLanguages()
	{
		Locale primaryLocale = Locale.getDefault();
		// Only the language of the default locale is returned, such as "en" for an English US
		// locale, not a list of languages.
		return primaryLocale.getLanguage();
	}

	//----------------------------------------------------------------------//
	// IsRefreshRateSupported()
	//----------------------------------------------------------------------//
	public static boolean IsRefreshRateSupported(float RefreshRate)
	{
		Context context = mGameActivity.getApplicationContext();
		WindowManager wm = (WindowManager)context.getSystemService(StringDecoder.decode(2330));
		Display d = wm.getDefaultDisplay();
		Display.Mode[] modes = d.getSupportedModes();
		for (Display.Mode mode : modes)
		{
			// Rates are truncated to int before comparing. A 59.94 Hz mode therefore matches a
			// request of 59.5 but not one of 60.
			if ((int)mode.getRefreshRate() == (int)RefreshRate)
				return true;
		}

		return false;
	}

	//----------------------------------------------------------------------//
	// GetRefreshRate()
	//----------------------------------------------------------------------//
	public static float GetRefreshRate()
	{
 		Context context = mGameActivity.getApplicationContext();
		WindowManager wm = (WindowManager)context.getSystemService(StringDecoder.decode(2320));
		Display d = wm.getDefaultDisplay();
        return d.getRefreshRate();
	}

	//----------------------------------------------------------------------//
	// SetRefreshRate()
	//----------------------------------------------------------------------//
	private static void SetRefreshRate(final int ModeId)
	{
		mGameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Window w = mGameActivity.getWindow();
				WindowManager.LayoutParams layoutParams = w.getAttributes();
				layoutParams.preferredDisplayModeId = ModeId;
				w.setAttributes(layoutParams);
			}
		});
	}

	//----------------------------------------------------------------------//
	// SetRefreshRate()
	//----------------------------------------------------------------------//
	public static float SetRefreshRate(float RefreshRate)
	{
 		Context context = mGameActivity.getApplicationContext();
		WindowManager wm = (WindowManager)context.getSystemService(StringDecoder.decode(2331));
		Display d = wm.getDefaultDisplay();
		Display.Mode[] modes = d.getSupportedModes();

		// Look for specific display mode
		for (Display.Mode mode : modes)
		{
			// An exact match on the truncated rate is tried first, and the mode's real rate is
			// returned rather than the requested one.
			if ((int)mode.getRefreshRate() == (int)RefreshRate)
			{
				SetRefreshRate(mode.getModeId());
				return mode.getRefreshRate();
			}
		}

		// Find best mode
		int bestHighestRateId = -1;
		float bestHighestRate = -1.0f;
		int bestHigherRateId = -1;
		float bestHigherRate = Float.MAX_VALUE;
		for (Display.Mode mode : modes)
		{
			if (mode.getRefreshRate() > bestHighestRate)
			{
				bestHighestRate = mode.getRefreshRate();
				bestHighestRateId = mode.getModeId();
			}
			if (mode.getRefreshRate() > RefreshRate)
			{
				if (mode.getRefreshRate() < bestHigherRate)
				{
					bestHigherRate = mode.getRefreshRate();
					bestHigherRateId = mode.getModeId();
				}
			}
		}
		if (bestHigherRate != Float.MAX_VALUE)
		{
			SetRefreshRate(bestHigherRateId);
			return bestHigherRate;
		}
		if (bestHighestRate != -1.0f)
		{
			SetRefreshRate(bestHighestRateId);
			return bestHighestRate;
		}

		// Only reached when the display reports no modes, so 0 tells the caller nothing was
		// applied.
		return 0.0f;
	}

	//----------------------------------------------------------------------//
	// GetDeviceName()
	//----------------------------------------------------------------------//
	public static String GetDeviceName()
	{
		return android.os.Build.MODEL;
	}

    //----------------------------------------------------------------------//
	// InvokeVibration()
	//----------------------------------------------------------------------//
 	public static void InvokeVibration(int Delay, float Strength)
	{
		Context context = mGameActivity.getApplicationContext();
		// Delay and Strength are sent as extras on a broadcast, so the vibration happens only if a
		// receiver for this action is registered.
		Intent intent = new Intent(StringDecoder.decode(2327));
		intent.putExtra(StringDecoder.decode(2328), Delay);
		intent.putExtra(StringDecoder.decode(2329), Strength);
		context.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------//
	// ShowSystemDialogInternal()
	//----------------------------------------------------------------------//
	public static void ShowSystemDialogInternal(final String title, final String Message, final String PositiveButtonText, final String NegativeButtonText)
	{
		// Must run on the UI thread, as ShowSystemDialog arranges. NegativeButtonText must not be
		// null, and an empty string leaves out the negative button.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mGameActivity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(Message);
		alertDialogBuilder.setPositiveButton(PositiveButtonText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The button's own label is passed back, so the native side tells the buttons
				// apart by their text.
				SetDialogResult(PositiveButtonText);
			}
		});
		if (!NegativeButtonText.isEmpty())
		{
			alertDialogBuilder.setNegativeButton(NegativeButtonText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					SetDialogResult(NegativeButtonText);
				}
			});
		}
		// The dialog cannot be cancelled, so it closes only through a button and a result is
		// always sent back.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.show();
	}
    
	//----------------------------------------------------------------------//
	// ShowSystemDialog()
	//----------------------------------------------------------------------//
	public static void ShowSystemDialog(final String Title, final String Message, final String PositiveButtonText, final String NegativeButtonText)
	{
		// Without an activity, a fixed decoded result is reported at once, so the native caller
		// waiting for a result is not left hanging.
		if (mGameActivity == null)
		{
			SetDialogResult(StringDecoder.decode(2332));
			return;
		}
		// The worker thread only posts the dialog to the UI thread and then ends. The method
		// returns right away and the choice arrives later through SetDialogResult.
		Thread DialogThread = new Thread(new Runnable()
		{
			public void run()
			{
				mGameActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						ShowSystemDialogInternal(Title, Message, PositiveButtonText, NegativeButtonText);
					}
				});
			}
		});
		DialogThread.start();
	}

	//----------------------------------------------------------------------//
	// JNI functions
	//----------------------------------------------------------------------//
	private static native boolean Attach();
	private static native void Detach();
	/**
	 * Native callback that receives the label of the pressed button, or the fixed value used when
	 * there is no activity.
	 */
	private static native void SetDialogResult(String buttonPressed);
	
}
