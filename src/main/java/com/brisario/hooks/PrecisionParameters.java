/*
 * Collects the location precision a caller asked for, from a priority, a provider, a
 * LocationRequest or a CurrentLocationRequest, starting from low-power, coarse defaults, and
 * reports whether any of it asks for high accuracy.
 */
package com.brisario.hooks;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

import hooks.StringDecoder;

class
PrecisionParameters {
    String provider = StringDecoder.decode(3101);
    boolean waitForAccurateLocation = false;
    int priority = Priority.PRIORITY_LOW_POWER;
    int granularity = Granularity.GRANULARITY_COARSE;

    /**
     * Each factory starts from the defaults and overrides only what its source gives. For example,
     * withCurrentLocationRequest leaves waitForAccurateLocation false and provider at its default.
     */
    static PrecisionParameters withPriority(int priority) {
        PrecisionParameters p = new PrecisionParameters();
        p.priority = priority;
        return p;
    }

    static PrecisionParameters withProvider(String provider) {
        PrecisionParameters p = new PrecisionParameters();
        p.provider = provider;
        return p;
    }

    static PrecisionParameters withLocationRequest(LocationRequest locationRequest) {
        PrecisionParameters p = new PrecisionParameters();
        p.priority = locationRequest.getPriority();
        p.granularity = locationRequest.getGranularity();
        p.waitForAccurateLocation = locationRequest.isWaitForAccurateLocation();
        return p;
    }

    static PrecisionParameters withCurrentLocationRequest(CurrentLocationRequest locationRequest) {
        PrecisionParameters p = new PrecisionParameters();
        p.priority = locationRequest.getPriority();
        p.granularity = locationRequest.getGranularity();
        return p;
    }

    boolean wantsHighAccuracy() {
        // True if any one field asks for precision: a provider unequal to the decoded comparison
        // string, waiting for an accurate fix, high-accuracy priority or fine granularity. For
        // example, withPriority(PRIORITY_HIGH_ACCURACY) is true through the priority check alone.
        return !StringDecoder.decode(3102).equals(provider)
                || waitForAccurateLocation
                || priority == Priority.PRIORITY_HIGH_ACCURACY
                || granularity == Granularity.GRANULARITY_FINE;
    }
}
