/*
 * Lets the around-advice run BridgeWebViewClient.loadUrlAroundBody; run casts the state array in
 * the order shouldOverrideUrlLoading builds it: client, WebView, URL, join point.
 */
package com.ixvetor.util;

import android.webkit.WebView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BridgeWebViewClientLoadUrlClosure extends AroundClosure {
    public BridgeWebViewClientLoadUrlClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        BridgeWebViewClient.loadUrlAroundBody((BridgeWebViewClient) state[0], (WebView) state[1], (String) state[2], (JoinPoint) state[3]);
        return null;
    }
}
