/*
 * Periodically uploads stored SDK events. Each run reads every event from MobileProtectDbHandler
 * and turns them into a JSON report with JsonReportGenerator. It sends the report over
 * HttpURLConnection with the API key in a request header. The events are deleted only on a status
 * below 400; otherwise they stay in the database for the next run.
 */
package com.brisario.mobileprotect.network

import android.content.Context
import android.util.Log
import com.brisario.mobileprotect.model.MobileProtectDbHandler
import org.json.JSONObject
import hooks.X
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class TelemetryServerSynchronizer(
    private val context: Context,
    private val mobileProtectApiKey: String
) : TimerTask() {
    override fun run() {
        sendEvents()
    }

    /**
     * Deletes the exact list that was sent rather than querying again, so events inserted during
     * the upload remain for the next run.
     */
    fun sendEvents() {
        val mobileProtectDbHandler = MobileProtectDbHandler.getInstance(context)
        val sdkEvents = mobileProtectDbHandler.allSdkEvents
        if (sdkEvents.isNotEmpty()) {
            val eventsReportJson = JsonReportGenerator.getEventsReportJson(sdkEvents, context)
            val httpStatus = sendEventListToServer(eventsReportJson, X.a(1956), mobileProtectApiKey)
            // -1 means sendEventListToServer caught an exception. For example, 201 deletes the
            // events, while 500 or -1 keeps them.
            if (httpStatus != -1 && httpStatus < 400) {
                Log.d(X.a(1958), "${X.a(1957)}$httpStatus${X.a(1959)}")
                mobileProtectDbHandler.deleteMultipleSdkEvents(sdkEvents)
            } else {
                Log.d(X.a(1958), "${X.a(1957)}$httpStatus${X.a(1960)}")
            }
        }
    }

    /**
     * Each call creates a new single-thread executor. The first run comes after 30 s, and each
     * later run starts 30 s after the previous one ends, so runs from one executor never overlap.
     */
    fun scheduleExecution() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        executor.scheduleWithFixedDelay(this, 30, 30, TimeUnit.SECONDS)
    }

    private fun sendEventListToServer(
        sdkEventsJson: JSONObject,
        reportUrl: String,
        mobileProtectApiKey: String
    ): Int {
        return try {
            val url = URL(reportUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = X.a(1947)
            conn.setRequestProperty(
                X.a(1948),
                X.a(1945) + mobileProtectApiKey
            )
            conn.setRequestProperty(
                X.a(1949),
                X.a(1950)
            )
            // Enables a request body, which the writer below fills with the report as UTF-8.
            conn.doOutput = true

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).buffered().use {
                it.write(sdkEventsJson.toString())
                it.flush()
            }

            // Reading responseCode completes the exchange; the connection is then closed and the
            // status returned.
            conn.responseCode.also { conn.disconnect() }
        } catch (e: Throwable) {
            Log.d(X.a(1953), e.message ?: X.a(1952))
            -1
        }
    }
}
