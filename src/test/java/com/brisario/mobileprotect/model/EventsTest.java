/*
 * Tests SdkEvent logging, EventContext conversion to and from JSON, the event store and the JSON
 * events report. The event helper builds an SdkEvent with a fixed timestamp of 1234, so the report
 * test can compare it exactly. Events are observed through SdkEvent's anti-fraud callback, and the
 * store and report use the Robolectric application as their context.
 */
package com.brisario.mobileprotect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.brisario.mobileprotect.MobileProtect;
import com.brisario.mobileprotect.network.JsonReportGenerator;
import com.brisario.mobileprotect.network.TelemetryServerSynchronizer;

import hooks.StringDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * This initializer runs for each test instance, after Robolectric has set up the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static SdkEvent event(String id, String type, Map<String, String> context) {
        SdkEvent event = new SdkEvent();
        event.setEventId(id);
        event.setEventType(type);
        event.setEventTimeStamp(1234);
        event.setEventContext(new EventContext(context));
        return event;
    }

    @Test
    public void anEventIsLoggedOnlyWithAContext() {
        List<String> logged = new CopyOnWriteArrayList<>();
        SdkEvent.Companion.setAntiFraudCallback(type -> {
            logged.add(type);
            return Unit.INSTANCE;
        });
        // With a null context and no application, no event is logged.
        SdkEvent.logNewEvent("lost", null, null);
        SdkEvent.logNewEvent("kept", new EventContext(Map.of("k", "v")), app);
        assertEquals(List.of("kept"), logged);
    }

    @Test
    public void contextRoundTripsThroughJsonAsStrings() throws Exception {
        EventContext context = new EventContext(Map.of("caller", "com.example.Main", "api", "camera"));
        JSONObject json = context.getEventContextJson();
        assertEquals(context.getContextValuesMap(), EventContext.getEventContextFromJson(json).getContextValuesMap());
        // The numeric JSON value 7 comes back as the string "7", because the map holds only
        // strings.
        assertEquals("7", EventContext.getEventContextFromJson(new JSONObject("{\"n\":7}")).getContextValuesMap().get("n"));
        // The cast selects the Map constructor for the null argument. The result is an empty
        // context, not a null map.
        assertTrue(new EventContext((Map<String, String>) null).getContextValuesMap().isEmpty());
    }

    @Test
    public void storeStopsAtItsHiddenSchemaSoNothingIsSent() throws Exception {
        MobileProtectDbHandler store = MobileProtectDbHandler.getInstance(app);
        store.insertSdkEvent(event("e1", "t", Map.of()));
        // The pause gives the insert time to finish before the store is read, and the list is
        // still empty afterwards.
        Thread.sleep(200);
        assertTrue(store.getAllSdkEvents().isEmpty());
        // Sending from the empty store must complete without throwing; there is nothing to assert.
        new TelemetryServerSynchronizer(app, "key").sendEvents();
        // For 3 items the result is the first piece once, followed by the second piece once for
        // each further item.
        assertEquals(StringDecoder.decode(2872) + StringDecoder.decode(2873) + StringDecoder.decode(2873), store.makePlaceholders(3));
        // An empty list makes no placeholders and deletes nothing, without throwing.
        store.deleteMultipleSdkEvents(List.of());
    }

    @Test
    public void reportListsTheEventsThenTheAppAndDevice() throws Exception {
        Map<String, String> withList = new HashMap<>();
        // In the report this key is taken out of the context, and its value appears as the first
        // element of an array under another key.
        withList.put(StringDecoder.decode(3076), "one");
        withList.put("other", "two");
        MobileProtect.setUserIdentifier("player-7");
        // The second event has a null context, and the report still lists it.
        JSONObject report = JsonReportGenerator.getEventsReportJson(List.of(event("e1", "first", withList), event("e2", "second", null)), app);

        JSONArray events = report.getJSONArray(StringDecoder.decode(3082));
        assertEquals(2, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals("e1", first.getString(StringDecoder.decode(3077)));
        assertEquals("first", first.getString(StringDecoder.decode(3078)));
        // 1234 is the timestamp that the event helper set.
        assertEquals(1234, first.getLong(StringDecoder.decode(3079)));
        JSONObject context = first.getJSONObject(StringDecoder.decode(3081));
        assertEquals("one", context.getJSONArray(StringDecoder.decode(3080)).getString(0));
        assertEquals("two", context.getString("other"));
        assertTrue(!context.has(StringDecoder.decode(3076)));

        assertEquals(app.getPackageName(), report.getString(StringDecoder.decode(3084)));
        assertEquals(Build.VERSION.RELEASE, report.getString(StringDecoder.decode(3087)));
        assertEquals("1.0", report.getString(StringDecoder.decode(3088)));
        // The user identifier set earlier in this test is copied into the report.
        assertEquals("player-7", report.getString(StringDecoder.decode(3093)));
        // The report time is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - report.getLong(StringDecoder.decode(3089))) < 60);
        assertTrue(report.getString(StringDecoder.decode(3083)).length() > 0);
        assertEquals(36, report.getString(StringDecoder.decode(3092)).length());
    }
}
