/*
 * Watches the bridge activity's WebView and reports load progress to native code through
 * vcwebbridge. onPageStarted and onPageFinished flip mIsPageFinished, which lets
 * doUpdateVisitedHistory count redirects and lets shouldOverrideUrlLoading tell a new navigation
 * from a redirect chain. Native triggerEvent vets each navigation: approved network URLs are
 * loaded through the MobileProtect around-advice via BridgeWebViewClientLoadUrlClosure, and
 * rejected ones close the activity. Main-frame load or HTTP errors set the shared mHasPageError
 * flag, finish the activity and report status -3, so onPageFinished then skips the success status.
 */
package com.ixvetor.util;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisario.hooks.MobileProtectWebview;

import java.net.URL;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.Factory;

import hooks.StringDecoder;

class BridgeWebViewClient extends WebViewClient
{
	/**
	 * Shared with the activity: this client reads its handler and credentials and writes
	 * mRedirectedCount and mHasPageError.
	 */
	final vcwebbridge bridge;
	/**
	 * True between onPageFinished and the next onPageStarted; it starts true so that no load
	 * counts as in progress before the first page start.
	 */
	private boolean mIsPageFinished = true;

	BridgeWebViewClient(vcwebbridge bridge)
	{
		this.bridge = bridge;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		try
		{
			mIsPageFinished = false;

			// Reports status 2 for each started load; onPageFinished later replaces it with 1
			// unless a main-frame error was flagged.
			vcwebbridge.setAsyncStatus(2);

			super.onPageStarted(view, url, favicon);
		}
		catch(Exception e)
		{

		}
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		try
		{
			super.onPageFinished(view, url);

			//--------------------------

			mIsPageFinished = true;

			// A main-frame error has already reported -3, so success is not reported over it.
			if(!bridge.mHasPageError)
			{
				vcwebbridge.setAsyncStatus(1);
			}

			// URLs containing the first decoded marker close the view only when their fragment
			// starts with a second marker; other URLs close it when they contain a third marker or
			// equal a fourth exactly. Both close paths clear the cache.
			if(url.indexOf(StringDecoder.decode(1542)) != -1)
			{
				final URL pageUrl = new URL(url);

				String refStr = pageUrl.getRef();

				if(refStr != null && refStr.startsWith(StringDecoder.decode(1543)))
				{
					bridge.cancelWebView(true);
				}
			}
            else
            if(url.indexOf(StringDecoder.decode(1544)) != -1 ||
               url.equals(StringDecoder.decode(1545)))
            {
                bridge.cancelWebView(true);
            }
		}
		catch(Exception e)
		{

		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		super.doUpdateVisitedHistory(view, url, isReload);

		// history entries added before the page finished count as redirects
		if(!mIsPageFinished)
		{
			++bridge.mRedirectedCount;
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		try
		{
			try
			{
				if(URLUtil.isNetworkUrl(url))
				{
					// A navigation that begins after the page finished starts a new chain, so
					// earlier redirects no longer count for the back button.
					if(mIsPageFinished)
					{
						bridge.mRedirectedCount = 0;
					}

					//----

					if(vcwebbridge.triggerEvent(1, url))
					{
						// loadUrl is routed through the MobileProtect around-advice
						Object[] args = {this, view, url, Factory.makeJP(loadUrlJoinPoint, this, view, url)};

						// Native code approved the URL, so it is loaded here through the closure
						// holding this client, the view, the URL and its join point; the default
						// loading is bypassed because true is returned.
						MobileProtectWebview.aspectOf().aroundLoadFunctions(new BridgeWebViewClientLoadUrlClosure(args).linkClosureAndJoinPoint(4112));
					}
					else
					{
						// Native code rejected the URL; message 1 closes the activity on the main
						// thread.
						bridge.mHandler.sendEmptyMessage(1);
					}

					return true;
				}

				// Non-network URLs are still offered to native code; only a rejection closes the
				// activity, otherwise WebView's default handling applies.
				if(!vcwebbridge.triggerEvent(1, url))
				{
					if(mIsPageFinished)
					{
						bridge.mRedirectedCount = 0;
					}

					bridge.mHandler.sendEmptyMessage(1);

					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
			catch(Exception e)
			{
				// An exception while vetting falls back to the default decision instead of
				// blocking the navigation.
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		catch(Throwable t)
		{
			throw rethrow(t);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		// The request overload funnels into the string version so both callbacks share the same
		// checks.
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}

	//--------------------------------------------------------------------------------------

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		try
		{
			super.onReceivedError(view, request, error);

			// Subresource failures are ignored; only a failure of the main document ends the
			// session.
			if(request.isForMainFrame())
			{
				bridge.mHasPageError = true;

				bridge.finish();

				vcwebbridge.setAsyncStatus(-3);
			}
		}
		catch(Exception e)
		{

		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		try
		{
			//--------------------------

			super.onReceivedHttpError(view, request, errorResponse);

			//--------------------------

			int status = errorResponse.getStatusCode();

			// Only 4xx and 5xx responses for the main document end the session; a 404 image is
			// ignored, a 404 page closes it.
			if(request.isForMainFrame() && status >= 400) //HTTP_STATUS_CODE_CLIENT_ERROR
			{
				bridge.mHasPageError = true;

				bridge.finish();

				vcwebbridge.setAsyncStatus(-3);
			}
		}
		catch(Exception e)
		{

		}
	}

	//--------------------------------------------------------------------------------------

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm)
	{
		if(handler != null)
		{
			// The request is answered only when both credentials were supplied at launch; else
			// the default handling below cancels it.
			if(bridge.mChallengeUser != null && bridge.mChallengePwd != null)
			{
				handler.proceed(bridge.mChallengeUser, bridge.mChallengePwd);
				return;
			}
		}

		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	//--------------------------------------------------------------------------------------

	private static JoinPoint.StaticPart loadUrlJoinPoint;

	static {
		initJoinPoints();
	}

	private static void initJoinPoints()
	{
		// Builds the static join point describing the loadUrl call once at class load;
		// shouldOverrideUrlLoading pairs it with runtime arguments through Factory.makeJP on each
		// call.
		Factory factory = new Factory(StringDecoder.decode(1533), BridgeWebViewClient.class);

		MethodSignature signature = factory.makeMethodSig(
			StringDecoder.decode(1534),
			StringDecoder.decode(1535),
			StringDecoder.decode(1536),
			StringDecoder.decode(1537),
			StringDecoder.decode(1538),
			StringDecoder.decode(1539),
			StringDecoder.decode(1540));

		loadUrlJoinPoint = factory.makeSJP(StringDecoder.decode(1541), signature, 428);
	}

	/**
	 * Body run by BridgeWebViewClientLoadUrlClosure when the advice proceeds; the client and join
	 * point arguments are not used here.
	 */
	static final void loadUrlAroundBody(BridgeWebViewClient client, WebView view, String url, JoinPoint joinPoint) {
		view.loadUrl(url);
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
