/*
 * Declares the SDK's server, endpoint, storage and Play Integrity project settings as interface
 * constants, each written as null, false or zero in the source.
 */
package com.brisario.mobileprotect;

import hooks.StringDecoder;

public interface MobileProtectConstants {
    long PLAY_INTEGRITY_PROJECT_NUMBER_DEV = 0L;
    long PLAY_INTEGRITY_PROJECT_NUMBER_PROD = 0L;

    String SERVER_URL_DEV = null;
    String SERVER_URL_PROD = null;
    String OS_PLATFORM_NAME = null;
    String SDK_EVENTS_REPORTS_ENDPOINT = null;
    String TRUSTKIT_REPORTS_ENDPOINT = null;
    String MOBILEPROTECT_SHARED_PREFERENCES_FILE_NAME = null;
    String MOBILEPROTECT_LOG = null;
    String MOBILEPROTECT_VERSION = null;
    String MOBILEPROTECT_DB_NAME = null;
    boolean BUILD_TYPE_IS_PROD = false;

    String SERVER_URL = null;
    String SDK_EVENTS_REPORTS_URL = null;
    String TRUSTKIT_REPORTS_URL = null;
    long PLAY_INTEGRITY_PROJECT_NUMBER = 0L;

    /**
     * Reading this field or any other non-constant field here initializes the interface, which
     * calls initialize(); the field itself only holds true.
     */
    boolean initialized = initialize();

    // Initializes the constants of this interface; runs after the fields above are assigned
    static boolean initialize() {
        StringDecoder.initFields(MobileProtectConstants.class, 52);
        return true;
    }
}
