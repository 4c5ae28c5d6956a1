/*
 * Turns a list of stored SDK events into one JSON report: each event becomes an entry in an array,
 * and device, app and user fields are added around that array. Event context comes from
 * EventContext.getEventContextJson, which builds a fresh JSONObject on every call, so the key
 * rewrite done here never changes the stored event. All steps share one try block, and the report
 * is returned even when a step throws, holding whatever was put before the failure.
 */
package com.brisario.mobileprotect.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brisario.android.trustkit.utils.VendorIdentifier;
import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import hooks.StringDecoder;

public class JsonReportGenerator {

    /**
     * This method creates the Json representing all the SDK events.
     *
     * @param sdkEvents The list of sdkEvents to send.
     * @param context   The application context.
     * @return the sdkEvents report that will be sent to the server.
     */
    public static JSONObject getEventsReportJson(List<SdkEvent> sdkEvents, Context context) {

        String contextKey = StringDecoder.decode(3076);

        JSONArray event_json_array = new JSONArray();
        JSONObject event_report = new JSONObject();
        try {
            // build all events json object
            for (SdkEvent event : sdkEvents) {

                JSONObject jsonEvent = new JSONObject();
                jsonEvent.put(StringDecoder.decode(3077), event.getEventId());
                jsonEvent.put(StringDecoder.decode(3078), event.getEventType());
                jsonEvent.put(StringDecoder.decode(3079), event.getEventTimeStamp());
                JSONObject jsonObjectEventContext = event.getEventContext().getEventContextJson();
                // When the context holds this key, its string value moves to the key from
                // StringDecoder.decode(3080) as a one-element array, so {contextKey: "v"} becomes
                // {that key: ["v"]}. Contexts without the key pass through unchanged.
                if (jsonObjectEventContext.has(contextKey)) {
                    String contextValue = jsonObjectEventContext.getString(contextKey);
                    jsonObjectEventContext.remove(contextKey);
                    jsonObjectEventContext.put(StringDecoder.decode(3080), new JSONArray(Collections.singletonList(contextValue)));
                }
                jsonEvent.put(StringDecoder.decode(3081), jsonObjectEventContext);

                event_json_array.put(jsonEvent);
            }

            // The event array goes in before any metadata. A later failure, such as getPackageInfo
            // throwing, still leaves the events in the report, while a failure inside the loop
            // leaves the array out.
            event_report.put(StringDecoder.decode(3082), event_json_array);
            event_report.put(StringDecoder.decode(3083), VendorIdentifier.getOrCreate(context));
            event_report.put(StringDecoder.decode(3084), context.getPackageName());
            event_report.put(StringDecoder.decode(3085), StringDecoder.decode(3086));
            event_report.put(StringDecoder.decode(3087), Build.VERSION.RELEASE);
            event_report.put(StringDecoder.decode(3088), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            // Integer division turns milliseconds into whole seconds, so 1700000000999 becomes
            // 1700000000.
            event_report.put(StringDecoder.decode(3089), new Date().getTime() / 1000);
            event_report.put(StringDecoder.decode(3090), StringDecoder.decode(3091));
            // A new random UUID on each call, so two reports built from the same events still
            // differ here.
            event_report.put(StringDecoder.decode(3092), UUID.randomUUID().toString());
            event_report.put(StringDecoder.decode(3093), MobileProtect.INSTANCE.getUserData().getUserIdentifier());
            event_report.put(StringDecoder.decode(3094), MobileProtect.INSTANCE.isAntiFraudEnabled());
        } catch (Exception e) {
            Log.d(StringDecoder.decode(3095), e.getMessage());
        }

        return event_report;
    }
}
