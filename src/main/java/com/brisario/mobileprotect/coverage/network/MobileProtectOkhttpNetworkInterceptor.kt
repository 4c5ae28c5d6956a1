/*
 * Records each OkHttp call as a RequestData (query-free URL and method), runs the call, sets the
 * content type from the response body, then passes it to NetworkCaptureService.logRequest; failed
 * calls are logged with the default content type.
 */
package com.brisario.mobileprotect.coverage.network

import hooks.StringDecoder
import okhttp3.Interceptor
import okhttp3.Response

class MobileProtectOkhttpNetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestData = originalRequest.toRequestData()
        try {
            val response = chain.proceed(originalRequest)
            // A null body makes the !! throw, which goes to the catch block, so the request is
            // still logged and the error rethrown.
            requestData.contentType = response.body()!!.contentType()?.toString() ?: StringDecoder.decode(2170)
            NetworkCaptureService.logRequest(requestData)
            return response
        } catch (e: Throwable) {
            // Log the request even when the call fails, then rethrow.
            NetworkCaptureService.logRequest(requestData)
            throw e
        }
    }
}
