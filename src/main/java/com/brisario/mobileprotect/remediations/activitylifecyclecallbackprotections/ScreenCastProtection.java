/*
 * Marks an activity's window FLAG_SECURE when config asks for it, blocking screenshots and screen
 * capture, and logs which case applied. Each call logs an initialization event, then exactly one
 * outcome: already secure, secured here, or left unsecured.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.SdkEvent;

import hooks.StringDecoder;

public class ScreenCastProtection {

    private static final String ACTIVITY_INITIALIZED = null;
    private static final String ACTIVITY_WITHOUT_APP_SCREEN_PROTECTION = null;
    private static final String ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP = null;
    private static final String ACTIVITY_WITH_APP_SCREEN_PROTECTION = null;

    static {
        StringDecoder.initFields(ScreenCastProtection.class, 70);
    }

    public static void initialize(Activity activity, MobileProtectConfig mobileProtectConfig) {
        try {

            boolean isAppScreenShotProtectionEnabled = mobileProtectConfig.getIndividualConfigMap().get(MobileProtectConfig.SCREENCAST_PROTECTION).isEnabled();
            // The exception list is matched against the canonical name, so a nested class must be
            // listed as Outer.Inner, not Outer$Inner.
            boolean isAppScreenShotProtectionException = mobileProtectConfig.getIndividualConfigMap().get(MobileProtectConfig.SCREENCAST_PROTECTION).getExceptionList().contains(activity.getClass().getCanonicalName());

            if (isAppScreenShotProtectionException) {
                isAppScreenShotProtectionEnabled = false;
            }

            SdkEvent.logNewEvent(StringDecoder.decode(1713), null, activity);

            // A window that already carries FLAG_SECURE is reported as protected even when the
            // activity is in the exception list. The flag is never cleared here.
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                SdkEvent.logNewEvent(StringDecoder.decode(1714), null, activity);
            } else if (isAppScreenShotProtectionEnabled) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

                SdkEvent.logNewEvent(StringDecoder.decode(1715), null, activity);
            } else {
                SdkEvent.logNewEvent(StringDecoder.decode(1716), null, activity);
            }

        } catch (Exception e) {
            Log.d(StringDecoder.decode(1717), e.getMessage());
        }
    }
}
