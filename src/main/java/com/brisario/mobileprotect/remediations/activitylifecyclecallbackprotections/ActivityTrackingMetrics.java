/*
 * Records which activities are opened: when coverage metrics are enabled, each call logs one event
 * whose context names the activity class.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.util.Log;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.EventContext;
import com.brisario.mobileprotect.model.SdkEvent;

import java.util.Collections;
import java.util.Map;

import hooks.StringDecoder;

public class ActivityTrackingMetrics {

    private static final String ACTIVITY_PRESENTED = null;

    static {
        StringDecoder.initFields(ActivityTrackingMetrics.class, 88);
    }

    public static void initialize(Activity activity, MobileProtectConfig mobileProtectConfig) {
        try {
            boolean isActivityMetricsEnabled = mobileProtectConfig.getIndividualConfigMap()
                    .get(MobileProtectConfig.ACTIVITY_COVERAGE_METRICS).isEnabled();
            if (isActivityMetricsEnabled) {
                // getName gives the binary name, so a nested class appears as Outer$Inner.
                // singletonMap is immutable, so this event's context map cannot be added to.
                Map<String, String> contextValuesMap = Collections.singletonMap(
                        StringDecoder.decode(2628),
                        activity.getClass().getName());

                SdkEvent.logNewEvent(StringDecoder.decode(2629), new EventContext(contextValuesMap), activity);
            }
        } catch (Exception e) {
            // Any failure, including a missing config entry, ends up here, and no event is
            // recorded.
            Log.d(StringDecoder.decode(2630), e.getMessage());
        }
    }
}
