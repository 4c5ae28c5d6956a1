package com.brisario.mobileprotect.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import hooks.StringDecoder;

/**
 * Holds an event's context as string key/value pairs and converts it to and from the JSON text
 * kept in the events table.
 */
public class EventContext {

    private final Map<String, String> contextValuesMap;

    /**
     * Event context constructor.
     *
     * @param eventContextMap a map representing the event context values as key/value pairs.
     */
    public EventContext(Map<String, String> eventContextMap) {

        // A null map becomes an empty one, so getContextValuesMap and getEventContextJson never
        // see null. A non-null map is stored as given, not copied, so later changes by the caller
        // show through.
        this.contextValuesMap = eventContextMap != null ? eventContextMap : new HashMap<>();
    }

    /**
     * Event context constructor.
     *
     * @param eventContextMap a map representing the event context values as key/value pairs.
     */
    public EventContext(HashMap<String, String> eventContextMap) {

        // The cast picks the Map overload; without it this constructor would call itself.
        this((Map<String, String>) eventContextMap);
    }

    /**
     * This method generates an {@link EventContext} instance from a json object retrieved from
     * DB.
     *
     * @param jsonEventContext a json representation of the event context.
     * @return an instance of {@link EventContext}.
     */
    public static EventContext getEventContextFromJson(JSONObject jsonEventContext) {

        // A null argument throws here. Every value goes through optString, so non-string JSON
        // values are kept as their string form.
        Map<String, String> contextValuesMap = new HashMap<>();
        Iterator<String> contextValuesIterator = jsonEventContext.keys();
        while (contextValuesIterator.hasNext()) {
            String key = contextValuesIterator.next();
            contextValuesMap.put(key, jsonEventContext.optString(key));
        }
        return new EventContext(contextValuesMap);
    }

    /**
     * This method returns an {@link SdkEvent}'s context as JSONObject.
     *
     * @return returns an {@link SdkEvent}'s context as JSONObject.
     */
    public JSONObject getEventContextJson() {

        // Builds a new object on each call, so callers may edit the result without touching the
        // stored map. Key order follows the HashMap and is not fixed.
        JSONObject eventContextJson = new JSONObject();
        for (String key : contextValuesMap.keySet()) {
            // An entry that fails is logged and skipped; the remaining entries are still returned.
            try {
                eventContextJson.put(key, contextValuesMap.get(key));
            } catch (JSONException e) {
                Log.d(StringDecoder.decode(2444), e.getMessage());
            }
        }

        return eventContextJson;
    }

    /**
     * @return the map containing the context values.
     */
    public Map<String, String> getContextValuesMap() {
        return contextValuesMap;
    }
}
