/*
 * Converts OkHttp requests and HttpURLConnection objects into RequestData with the query string
 * removed, and maps Volley's integer method codes to method-name strings.
 */
@file:JvmName("NetworkCaptureServiceKt")

package com.brisario.mobileprotect.coverage.network

import android.net.Uri
import hooks.StringDecoder
import java.net.HttpURLConnection
import okhttp3.Request

fun Request.toRequestData(): RequestData {
    return RequestData(urlWithoutQueryParameters(url().toString()), method())
}

fun HttpURLConnection.toRequestData(): RequestData {
    // Unlike the OkHttp path, this reads the content type from the connection itself, with a
    // decoded fallback when it is null.
    return RequestData(urlWithoutQueryParameters(url.toString()), requestMethod, contentType ?: StringDecoder.decode(2662))
}

/**
 * Clearing the query means calls that differ only in query values give equal RequestData and are
 * deduplicated together.
 */
fun urlWithoutQueryParameters(url: String): String {
    return Uri.parse(url).buildUpon().clearQuery().build().toString()
}

/**
 * Keyed by Volley's Request.Method constants; a code missing from the map gives null from get.
 */
val volleyMethodMap: Map<Int, String> = mapOf(
    com.android.volley.Request.Method.DEPRECATED_GET_OR_POST to StringDecoder.decode(2650),
    com.android.volley.Request.Method.GET to StringDecoder.decode(2651),
    com.android.volley.Request.Method.POST to StringDecoder.decode(2652),
    com.android.volley.Request.Method.PUT to StringDecoder.decode(2653),
    com.android.volley.Request.Method.DELETE to StringDecoder.decode(2654),
    com.android.volley.Request.Method.HEAD to StringDecoder.decode(2655),
    com.android.volley.Request.Method.OPTIONS to StringDecoder.decode(2656),
    com.android.volley.Request.Method.TRACE to StringDecoder.decode(2657),
    com.android.volley.Request.Method.PATCH to StringDecoder.decode(2658)
)
