/*
 * Stand-in for the protection library's check natives: each call is printed (NativeSide).
 * nativeReadProp hands on to Android's system properties; nativeIsRooted answers false, the
 * Java-side checks decide; nativeInitialize starts nothing, there is no native protection here.
 */
package host;

import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ShadowProtectionNatives {
    private ShadowProtectionNatives() {
    }

    @Implements(className = "com.brisario.mobileprotect.ProcessHelperKt")
    public static class ShadowProcessHelperKt {
        @Implementation
        protected static String nativeReadProp(String propertyName) {
            return NativeSide.call(SystemProperties.get(propertyName), "ProcessHelper", "nativeReadProp", propertyName);
        }
    }

    @Implements(className = "com.brisario.mobileprotect.statuschecks.IntegrityChecks")
    public static class ShadowIntegrityChecks {
        @Implementation
        protected boolean nativeIsRooted() {
            return NativeSide.call(false, "IntegrityChecks", "nativeIsRooted");
        }
    }

    @Implements(className = "com.brisario.mobileprotect.protection.DynamicObfuscation")
    public static class ShadowDynamicObfuscation {
        @Implementation
        protected void nativeInitialize(boolean shouldBlock) {
            NativeSide.call(null, "DynamicObfuscation", "nativeInitialize", shouldBlock);
        }
    }
}
