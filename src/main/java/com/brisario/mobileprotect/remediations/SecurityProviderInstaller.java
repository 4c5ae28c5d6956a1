/*
 * Asks Google Play services to install or update the security provider and records the outcome as
 * SDK events. Flags live in a private SharedPreferences file. Whether the update prompt was
 * already shown is read once, before the asynchronous install starts, and both callbacks use that
 * captured value. On failure, a Play services dialog appears only for a user-resolvable error,
 * only if no prompt was recorded before, and only when the TLS provider prompt is enabled. Any
 * other failure, or a cancelled dialog, logs a not-available event.
 */
package com.brisario.mobileprotect.remediations;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brisario.mobileprotect.MobileProtectConfig;
import com.brisario.mobileprotect.model.SdkEvent;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import hooks.StringDecoder;

public class SecurityProviderInstaller {

    private static final String SECURITY_PROVIDER_UP_TO_DATE = null;
    private static final String SECURITY_PROVIDER_OUTDATED = null;
    private static final String SECURITY_PROVIDER_UPDATED_BY_MP = null;

    private static final int ERROR_DIALOG_REQUEST_CODE = 0;

    static {
        // Runs when the class first loads, so it always happens before initialize.
        StringDecoder.initFields(SecurityProviderInstaller.class, 91);
    }

    /**
     * This method will install a more up to date security provider on the device.
     *
     * @param activity The activity to use when attempting to install security up to date security
     *                 provider.
     */
    public static void initialize(final Activity activity, MobileProtectConfig mobileProtectConfig) {

        // A missing TLS_PROVIDER_SECURITY entry throws here, before any preference is written or
        // the install starts.
        boolean isSecurityProviderPromptEnabled = mobileProtectConfig.getIndividualConfigMap()
                .get(MobileProtectConfig.TLS_PROVIDER_SECURITY).isEnabled();

        final SharedPreferences sharedPreferences =
                activity.getSharedPreferences(StringDecoder.decode(2285), Context.MODE_PRIVATE);
        //Reset this flag
        sharedPreferences.edit()
                .putBoolean(StringDecoder.decode(2286), false)
                .apply();

        // Whether the update prompt was shown before.
        final boolean updateSecProviderPromptShownOnce = sharedPreferences.getBoolean(StringDecoder.decode(2287), false);

        // The anonymous listener captures the local flags and the preferences object. A stored
        // flag changed after this call does not reach a listener that is already waiting.
        ProviderInstaller.installIfNeededAsync(activity, new ProviderInstaller.ProviderInstallListener() {

            @Override
            public void onProviderInstalled() {

                // The provider was installed after the prompt was shown.
                if (updateSecProviderPromptShownOnce) {
                    // The install succeeded after an earlier prompt, so a separate event is logged
                    // and the prompt flag is cleared. Without a prompt, the plain success event is
                    // logged instead.
                    SdkEvent.logNewEvent(StringDecoder.decode(2282), null, activity);
                    //Resetting this flag
                    sharedPreferences.edit()
                            .putBoolean(StringDecoder.decode(2283), false)
                            .apply();
                } else {
                    SdkEvent.logNewEvent(StringDecoder.decode(2284), null, activity);
                }
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {

                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                // A resolvable error on a later run, with the prompt flag already true, falls
                // through to the not-available event rather than prompting again.
                if (googleApiAvailability.isUserResolvableError(errorCode) && !updateSecProviderPromptShownOnce && isSecurityProviderPromptEnabled) {
                    promptUserToUpdatePlayServices(errorCode, googleApiAvailability);
                } else {
                    onProviderInstallerNotAvailable();
                }
            }

            private void promptUserToUpdatePlayServices(int errorCode, GoogleApiAvailability googleApiAvailability) {

                // Recoverable error. Show a dialog prompting the user to update Security Provider
                sharedPreferences.edit()
                        .putBoolean(StringDecoder.decode(2281), true)
                        .apply();

                // The dialog uses request code 1. Only cancelling it is handled, so accepting the
                // update logs nothing from this call.
                googleApiAvailability.showErrorDialogFragment(
                        activity,
                        errorCode,
                        1,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user chose not to take the recovery action
                                onProviderInstallerNotAvailable();
                            }
                        });
            }

            private void onProviderInstallerNotAvailable() {

                SdkEvent.logNewEvent(StringDecoder.decode(2280), null, activity);
            }
        });
    }
}
