/*
 * Turns on touch filtering for an activity's root view when tapjacking protection is enabled, so
 * the view drops touches that arrive while another visible window covers it. It also logs which
 * case applied: an initialization event plus one outcome, either already filtering, filtering
 * added here, or left unfiltered.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.util.Log;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.SdkEvent;

import hooks.StringDecoder;

public class TapJackingProtection {

    private static final String ACTIVITY_INITIALIZED = null;
    private static final String ACTIVITY_WITHOUT_TAP_JACKING_PROTECTION = null;
    private static final String ACTIVITY_WITH_TAP_JACKING_PROTECTION_ADDED_BY_MP = null;
    private static final String ACTIVITY_WITH_APP_SCREEN_PROTECTION = null;

    static {
        StringDecoder.initFields(TapJackingProtection.class, 7);
    }

    public static void initialize(Activity activity, MobileProtectConfig mobileProtectConfig) {
        try {

            boolean isTapJackingProtectionEnabled = mobileProtectConfig.getIndividualConfigMap().get(MobileProtectConfig.TAPJACKING_PROTECTION).isEnabled();

            // Exceptions match the canonical class name. They only stop filtering from being added
            // and never turn off filtering the activity set itself.
            boolean isTapJackingProtectionException = mobileProtectConfig.getIndividualConfigMap().get(MobileProtectConfig.TAPJACKING_PROTECTION).getExceptionList().contains(activity.getClass().getCanonicalName());

            if (isTapJackingProtectionException) {
                isTapJackingProtectionEnabled = false;
            }

            SdkEvent.logNewEvent(StringDecoder.decode(2092), null, activity);

            // Only the root view's setting is read and changed; child views keep their own.
            if (activity.getWindow().getDecorView().getRootView().getFilterTouchesWhenObscured()) {

                SdkEvent.logNewEvent(StringDecoder.decode(2093), null, activity);

            } else if (isTapJackingProtectionEnabled) {

                activity.getWindow().getDecorView().getRootView().setFilterTouchesWhenObscured(true);

                SdkEvent.logNewEvent(StringDecoder.decode(2094), null, activity);
            } else {

                SdkEvent.logNewEvent(StringDecoder.decode(2095), null, activity);
            }

        } catch (Exception e) {
            // Any failure, such as a missing config entry, skips every remaining event for this
            // activity.
            Log.d(StringDecoder.decode(2096), e.getMessage());
        }
    }
}
