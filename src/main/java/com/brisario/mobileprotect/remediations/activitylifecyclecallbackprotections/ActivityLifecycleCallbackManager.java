/*
 * Registers one application-wide lifecycle listener that starts the per-activity protections. Each
 * created activity gets tapjacking, screencast and coverage-metric setup one second later. Each
 * resumed activity is handed to CrashHelper and may re-run the security provider installer. All
 * other lifecycle events are ignored.
 */
package com.brisario.mobileprotect.remediations.activitylifecyclecallbackprotections;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.protection.CrashHelper;
import com.brisario.mobileprotect.remediations.SecurityProviderInstaller;

import hooks.StringDecoder;

public class ActivityLifecycleCallbackManager {

    public static void initialize(Application hostApplication, MobileProtectConfig mobileProtectConfig) {
        registerActivityLifeCycleCallBacks(hostApplication, mobileProtectConfig);
    }

    private static void registerActivityLifeCycleCallBacks(final Application hostApplication, final MobileProtectConfig mobileProtectConfig) {

        hostApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                // A Handler built with no Looper binds to the calling thread's Looper. Lifecycle
                // callbacks arrive on the main thread, so the delayed setup touches the window
                // from the main thread.
                Handler handler = new Handler();
                // The delay lets the checks see window flags and views that the activity sets up
                // after this callback. The three calls run in order, and each catches its own
                // exceptions, so one failing does not stop the others.
                handler.postDelayed(() -> {
                    // Initialize Tapjacking protection
                    TapJackingProtection.initialize(activity, mobileProtectConfig);

                    // Initialize screencast protection
                    ScreenCastProtection.initialize(activity, mobileProtectConfig);

                    // Initialize activity tracking metrics
                    ActivityTrackingMetrics.initialize(activity, mobileProtectConfig);

                }, 1000);
            }

            @Override
            public void onActivityResumed(final Activity activity) {
                CrashHelper.INSTANCE.getHasActivity().complete(activity);

                SharedPreferences sharedPreferences = hostApplication.getSharedPreferences(StringDecoder.decode(2642), Context.MODE_PRIVATE);
                boolean flagDefaultFalse = sharedPreferences.getBoolean(StringDecoder.decode(2643), false);
                boolean flagDefaultTrue = sharedPreferences.getBoolean(StringDecoder.decode(2644), true);

                // With neither key stored, the default-true flag makes the installer run. It is
                // skipped only when the first flag is stored as false and the second is false or
                // missing.
                if (flagDefaultTrue || flagDefaultFalse) {
                    SecurityProviderInstaller.initialize(activity, mobileProtectConfig);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
