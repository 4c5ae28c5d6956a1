/*
 * Lets the around-advice run vcwebbridge.loadUrlAroundBody for the first page; run casts the state
 * array built in onCreate in the order activity, WebView, URL, join point.
 */
package com.ixvetor.util;

import android.webkit.WebView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class VcWebBridgeLoadUrlClosure extends AroundClosure {
    public VcWebBridgeLoadUrlClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        vcwebbridge.loadUrlAroundBody((vcwebbridge) state[0], (WebView) state[1], (String) state[2], (JoinPoint) state[3]);
        return null;
    }
}
