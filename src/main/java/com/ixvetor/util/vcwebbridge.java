/*
 * Shows a full-screen WebView activity on top of a NativeActivity game and reports to native code
 * in a library loaded at class init. The game calls initialize, then openWebView, which closes any
 * open bridge and starts this activity with the URL, cache flag and HTTP auth credentials as
 * extras; onCreate loads that URL through the MobileProtect advice. Close and go-back requests
 * from the buttons, the back key, BridgeWebViewClient and the static API all become messages on
 * mHandler, whose close case clears state and finishes. The static mBridgeAcivity tracks the open
 * instance so the static calls can reach it.
 */
package com.ixvetor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brisario.hooks.MobileProtectWebview;
import com.ixvetor.myteam2k25.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.Factory;

import hooks.StringDecoder;

public class vcwebbridge extends Activity
{
	//	For WebView Event
	private static final int 	WEBVIEW_EVENT_CLOSE     = 0;
	private static final int    WEBVIEW_EVENT_REDIRECT  = 0;

	//	For Asynchronous Functions
	private static final int	ASYNC_STATUS_NONE       = 0;
	private static final int    ASYNC_STATUS_PENDING    = 0;
	private static final int    ASYNC_STATUS_SUCCESS    = 0;
	private static final int    ASYNC_STATUS_FAILED     = 0;
	private static final int    ASYNC_STATUS_CANCELED   = 0;
	private static final int    ASYNC_STATUS_NOT_AVAILABLE   = 0;

	//	Message Handler
	private static final int WEBVIEW_MESSAGE_GO_BACK = 0;
	private static final int WEBVIEW_MESSAGE_CLOSE   = 0;

	/**
	 * Main-looper handler: message 0 goes back one page and message 1 closes the activity.
	 */
	Handler 	mHandler		 = null;
	private WebView 	mWebView 	 = null;

	/**
	 * History entries added by redirects during the current load; the back button pops this many
	 * entries at once.
	 */
	int 	mRedirectedCount = 0;
	/**
	 * Set only when both extras are non-empty, so BridgeWebViewClient answers HTTP auth only with
	 * a full pair.
	 */
	String  mChallengeUser   = null;
	String  mChallengePwd    = null;
	/**
	 * Set by BridgeWebViewClient on main-frame errors and never reset in this class, so later page
	 * finishes in this activity do not report success.
	 */
	boolean mHasPageError    = false;

	/**
	 * Request to wipe caches, consumed and reset by the next go-back or close message.
	 */
	private boolean  mClearCache = false;

	private static JoinPoint.StaticPart loadUrlJoinPoint;

	static {
		// Static initializers run in source order, so the decoder is set up before initJoinPoints,
		// TAG and the library name below decode their strings.
		StringDecoder.init(vcwebbridge.class, 56);

		initJoinPoints();
	}

	private static final String TAG = StringDecoder.decode(3262);


	static {
		// Provides the native methods declared at the end of the class; any static call on this
		// class loads it first.
		System.loadLibrary(StringDecoder.decode(3263));
	}

	private static NativeActivity mGameActivity = null;
	/**
	 * The open bridge activity, or null; set in onCreate and cleared by the close message.
	 */
	private static vcwebbridge   mBridgeAcivity = null;

	private static void initJoinPoints()
	{
		Factory factory = new Factory(StringDecoder.decode(3264), vcwebbridge.class);

		MethodSignature signature = factory.makeMethodSig(
			StringDecoder.decode(3265),
			StringDecoder.decode(3266),
			StringDecoder.decode(3267),
			StringDecoder.decode(3268),
			StringDecoder.decode(3269),
			StringDecoder.decode(3270),
			StringDecoder.decode(3271));

		loadUrlJoinPoint = factory.makeSJP(StringDecoder.decode(3272), signature, 173);
	}

	/**
	 * Must run before openWebView or openURLWithBrowser, which start activities from the stored
	 * game activity; exceptions are swallowed and the result of initBridge is ignored.
	 */
	public static void initialize(NativeActivity activity)
	{
		try
		{
			mGameActivity = activity;

			initBridge();
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Shuts down the native side first, then asks any open bridge to close, then drops the game
	 * activity.
	 */
	public static void deinitalize()
	{
		try
		{
			deinitBridge();
			closeWebView();
			mGameActivity = null;
		}
		catch(Exception e)
		{

		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_layout);

		mBridgeAcivity = this;

		mWebView = findViewById(R.id.webview);

		//---------------------------------------------------------------

		mHandler = createHandler();

		boolean isFixedURL = false;

		if(mWebView != null)
		{
			// API 30 and later hide the bars through WindowInsetsController; older versions use
			// the deprecated immersive flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				final WindowInsetsController insetsController = mWebView.getWindowInsetsController();
				insetsController.hide(WindowInsets.Type.statusBars());
				insetsController.hide(WindowInsets.Type.navigationBars());
				insetsController.hide(WindowInsets.Type.systemBars());
			} else {
				int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE;
				if (uiOptions != 0) {
					mWebView.setSystemUiVisibility(uiOptions);
				}
			}

			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);

			mWebView.setWebChromeClient(createWebChromeClient());
			// mHandler was created above so this client and the listeners can post messages from
			// their first callback.
			mWebView.setWebViewClient(createWebViewClient());

			mWebView.setOnKeyListener(createKeyListener());

			//-----------------------------------------------------------

			Bundle bundle = getIntent().getExtras();

			String strURL  = bundle.getString(StringDecoder.decode(3278));
			// The cache flag travels as a byte; any non-zero value means clear.
			boolean clearCache = (bundle.getByte(StringDecoder.decode(3279), (byte)0) != 0);

			String challengeUserID = bundle.getString(StringDecoder.decode(3280), StringDecoder.decode(3281));
			String challengePWD    = bundle.getString(StringDecoder.decode(3282), StringDecoder.decode(3281));

			// Credentials are kept only as a pair; if either is empty both stay null and auth
			// requests get the default handling.
			if(challengeUserID.length() > 0 && challengePWD.length() > 0)
			{
				mChallengeUser = challengeUserID;
				mChallengePwd  = challengePWD;
			}

			if(clearCache)
			{
				// Clearing happens before the first load, so the page starts without stored
				// cookies or web storage.
				clearFullCache();
			}

			// URLs containing either decoded marker are fixed: their back and cancel buttons get
			// no listeners below.
			if(strURL.indexOf(StringDecoder.decode(3283)) != -1 || strURL.indexOf(StringDecoder.decode(3284)) != -1)
			{
				isFixedURL = true;
			}

			// loadUrl is routed through the MobileProtect around-advice
			try
			{
				// The join point records this activity, the WebView and the URL;
				// VcWebBridgeLoadUrlClosure replays loadUrl when the advice proceeds.
				Object[] args = {this, mWebView, strURL, Factory.makeJP(loadUrlJoinPoint, this, mWebView, strURL)};

				MobileProtectWebview.aspectOf().aroundLoadFunctions(new VcWebBridgeLoadUrlClosure(args).linkClosureAndJoinPoint(4112));
			}
			catch(Throwable t)
			{
				throw rethrow(t);
			}
		}

		//---------------------------------------------------------------

		if(!isFixedURL)
		{
			Button btGoback = findViewById(R.id.button_back);

			btGoback.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(mWebView != null && mHandler != null)
					{
						// With redirects recorded, one go-back message is queued per redirect, so
						// a count of 3 posts three goBack calls that skip the whole chain; with
						// none, or no history, the button closes and clears the cache.
						if(mRedirectedCount > 0 && mWebView.canGoBack())
						{
							while(mRedirectedCount > 0)
							{
								mHandler.sendEmptyMessage(WEBVIEW_MESSAGE_GO_BACK);
								--mRedirectedCount;
							}

							mRedirectedCount = 0;
						}
						else
						{
							cancelWebView(true);
						}
					}
				}
			});

			//---------------------------------------------------------------

			Button btCancel = findViewById(R.id.button_cancel);

			btCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					cancelWebView(true);
				}
			});
		}
	}

	/**
	 * Target of VcWebBridgeLoadUrlClosure; only the view and URL are used.
	 */
	static final void loadUrlAroundBody(vcwebbridge bridge, WebView view, String url, JoinPoint joinPoint)
	{
		view.loadUrl(url);
	}

	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Unlike the buttons and the key listener, this closes without clearing the cache.
		cancelWebView(false);
		super.onBackPressed();
	}

	private WebViewClient createWebViewClient()
	{
		return new BridgeWebViewClient(this);
	}

	private WebChromeClient createWebChromeClient()
	{
		return new WebChromeClient()
		{
			private boolean mIsPageFinished = true;

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());

				b.setMessage(message).setPositiveButton(StringDecoder.decode(1527), null);
				b.setCancelable(false);

				AlertDialog dialog = b.create();

				dialog.show();

				// The alert is confirmed right after show, so page script resumes without waiting
				// for the dialog to be dismissed.
				result.confirm();

				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
			}
		};
	}

	private Handler createHandler()
	{
		return new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 0: // go back
						// The handler already runs on the main looper, so runOnUiThread executes
						// the body immediately.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if(mWebView != null)
								{
									mWebView.goBack();

									if(mClearCache)
									{
										mClearCache = false;
										clearFullCache();
									}
								}
							}
						});
						break;

					case 1: // close
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The first close message nulls mWebView, so later close messages
								// do nothing; it also clears the static instance and credentials
								// before finishing.
								if(mWebView != null)
								{
									if(mClearCache)
									{
										mClearCache = false;
										clearFullCache();
									}

									mBridgeAcivity = null;

									mChallengeUser = null;
									mChallengePwd  = null;

									mWebView = null;

									finish();
								}
							}
						});
						break;
				}
			}
		};
	}

	private View.OnKeyListener createKeyListener()
	{
		return new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Acting on key-up only means one press closes once, not on both down and up.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					vcwebbridge.this.cancelWebView(true);
					return true;
				}

				return false;
			}
		};
	}

	//-------------------------------------------------------------------

	public static void clearCache()
	{
		// Wipes Web Storage data and every cookie for the whole app process, not just this
		// WebView; flush persists the cookie removal.
		final WebStorage webStorage = WebStorage.getInstance();

		webStorage.deleteAllData();

		final CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeAllCookies(null);

		cookieManager.flush();
	}

	/**
	 * Adds the two named databases and this WebView's cache, history, form data and SSL choices to
	 * clearCache; does nothing once mWebView is null, as after a close message.
	 */
	private void clearFullCache()
	{
		if(mWebView == null)
		{
			return;
		}

		//-------------------------------------

		clearCache();

		//-------------------------------------

		mWebView.getContext().deleteDatabase(StringDecoder.decode(3274));
		mWebView.getContext().deleteDatabase(StringDecoder.decode(3275));

		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.clearFormData();

		mWebView.clearSslPreferences();
	}

	/**
	 * Does nothing without a WebView and handler, so once the close message has run, a second
	 * cancel neither notifies native code nor changes the status; otherwise it stores the cache
	 * flag for the close message, sends the close event and reports -2.
	 */
	final void cancelWebView(boolean clearCache)
	{
		try
		{
			if(mWebView != null && mHandler != null)
			{
				mClearCache = clearCache;

				mHandler.sendEmptyMessage(1);

				triggerEvent(WEBVIEW_EVENT_CLOSE, StringDecoder.decode(3273));

				setAsyncStatus(-2);
			}
		}
		catch(Exception e)
		{

		}
	}

	//-------------------------------------------------------------------

	public static boolean openWebView(final String finalURL, final boolean finalClearCache, final String challengeUser, final String challengePassword)
	{
		try
		{
			setAsyncStatus(ASYNC_STATUS_PENDING);

			final Uri finalUri = Uri.parse(finalURL);

			//-------------------------------------

			if(mBridgeAcivity != null)
			{
				// Only one bridge is kept: the previous one is asked to close before the new
				// activity starts.
				closeWebView();
			}

			//-------------------------------------

			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Uses mGameActivity as the context, so initialize must have run; the
						// extras carry the URL, cache byte and credentials for onCreate.
						Intent webIntent = new Intent(StringDecoder.decode(194), finalUri, mGameActivity, vcwebbridge.class);

						Bundle data = new Bundle();

						data.putString(StringDecoder.decode(195),   finalURL);
						data.putByte(StringDecoder.decode(196),     (byte)(finalClearCache ? 1:0));
						data.putString(StringDecoder.decode(197), challengeUser);
						data.putString(StringDecoder.decode(198), challengePassword);

						webIntent.putExtras(data);

						mGameActivity.startActivity(webIntent);
					}
					catch(Exception e)
					{

					}
				}
			};

			//-------------------------------------

			mGameActivity.runOnUiThread(runnable);
		}
		catch(Exception e)
		{
		}

		// Returns true even when starting the activity failed, since exceptions are swallowed.
		return true;
	}

	public static void closeWebView()
	{
		try
		{
			// Works only while a bridge activity is open; it closes without clearing the cache.
			if(mBridgeAcivity != null && mBridgeAcivity.mHandler != null)
			{
				mBridgeAcivity.mHandler.sendEmptyMessage(1);

				setAsyncStatus(ASYNC_STATUS_NONE);
			}
		}
		catch(Exception e)
		{

		}
	}

	//-------------------------------------------------------------------

	public static String getCookie(String url)
	{
		final CookieManager cookieManager = CookieManager.getInstance();

		String cookieValue = cookieManager.getCookie(url);

		// A missing cookie yields the decoded fallback string rather than null.
		return (cookieValue == null) ? StringDecoder.decode(3276) : cookieValue;
	}

	public static void clearCookie()
	{
		final CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeAllCookies(null);

		cookieManager.flush();
	}

	//-------------------------------------------------------------------

	public static void openURLWithBrowser(String strURL)
	{
		 final Uri finalUri = Uri.parse(strURL);

		 Intent ubintent = new Intent(StringDecoder.decode(3277), finalUri);

		 // Needs initialize to have set mGameActivity, and catches no exceptions.
		 mGameActivity.startActivity(ubintent);
	}

	//-------------------------------------------------------------------

	public static native boolean triggerEvent(int eventID, String message);

	/**
	 * Receives the status codes used in this document: 2 on page start, 1 on finish without error,
	 * -2 on cancel, -3 on a main-frame error.
	 */
	public static native void setAsyncStatus(int asyncStatus);

	//-------------------------------------------------------------------

	private static native boolean initBridge();
	private static native void deinitBridge();

	//-------------------------------------------------------------------

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
