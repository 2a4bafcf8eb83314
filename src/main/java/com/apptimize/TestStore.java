/*
 * Holds one app's fetched tests and attributes, plus the user's tracking state. onFetched merges a
 * JsonDataSource into the maps and ends with an attribute snapshot. lookup and recordParticipation
 * reduce full keys to test names. Each attribute change stores a full copy under its millisecond
 * in trackedAttributes.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// One app's fetched tests and what its user does; filled by the config fetch
class TestStore implements FetchCallback {
    private static final String TAG = TestStore.class.getSimpleName();
    private final EventStore eventStore;
    private final Map<String, TestData> tests = new HashMap<>();
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * The TreeMap keeps snapshots in time order; two changes in the same millisecond leave only
     * the later copy.
     */
    private final Map<Long, Map<String, Object>> trackedAttributes = new TreeMap<>();
    /**
     * UserIdentity compares by id, so separate instances with the same id share one inner map.
     */
    private final Map<UserIdentity, Map<String, Object>> userAttributes = new HashMap<>();
    private final List<Apptimize.OnExperimentRunListener> listeners = new ArrayList<>();
    private UserIdentity user;

    TestStore(EventStore eventStore) {
        this.eventStore = eventStore;
    }

    @Override
    public void onFetched(JsonDataSource source) {
        JSONArray tests = source.getTestsJson(null);
        for (int i = 0; i < tests.length(); i++) {
            // Each element must be a JSON object; optJSONObject gives null for anything else.
            JSONObject test = tests.optJSONObject(i);
            String name = test.optString("name");
            String variant = test.optString("variant");
            boolean usesDefault = test.optBoolean("usesDefault");
            // Passing null keeps a missing type null instead of optString's usual fallback.
            String type = test.optString("type", null);
            Object value = test.opt("value");
            TestData data;
            // method is checked first, so an entry with both method and enumType becomes
            // ExperimentData.
            if (test.has("method")) {
                data = new ExperimentData(test.optString("method"), name, usesDefault, type, value);
            } else if (test.has("enumType")) {
                data = new EnumVariableData(usesDefault, type, value, test.optString("enumType"));
            } else {
                data = new TestData(usesDefault, type, value);
            }
            // The maps are never cleared. A refetch replaces tests of the same name, resetting
            // participation through a new ApptimizeTestInfo, and keeps all other tests.
            this.tests.put(name, data);
            testInfos.put(name, new ApptimizeTestInfo(name, variant));
        }
        JSONArray fetched = source.getAttributesJson(null);
        for (int i = 0; i < fetched.length(); i++) {
            JSONObject attribute = fetched.optJSONObject(i);
            // Fetched attributes merge into the existing ones, overwriting any with the same name.
            attributes.put(attribute.optString("name"), attribute.opt("value"));
        }
        Long timestamp = source.getTimestamp();
        trackAttributes(timestamp == null ? System.currentTimeMillis() : timestamp);
    }

    @Override
    public void onFailure(IOException e) {
        SdkLog.error(TAG, "config fetch failed", e);
    }

    /**
     * Takes a full key: "variable:null:buttonColor" looks up "buttonColor", and an unknown name
     * gives null.
     */
    TestData lookup(String key) {
        return tests.get(Keys.describe(key));
    }

    void recordParticipation(String key) {
        String name = Keys.describe(key);
        ApptimizeTestInfo info = testInfos.get(name);
        // An unknown test returns quietly, with no listener call.
        if (info == null) {
            return;
        }
        // The flag is read before it is set, so the first run reports true and every later run
        // false, until a refetch replaces the info.
        boolean firstRun = !info.participated;
        info.participated = true;
        for (Apptimize.OnExperimentRunListener listener : listeners) {
            listener.onExperimentRun(name, info.getVariantName(), firstRun);
        }
    }

    void setAttribute(String key, Object value) {
        attributes.put(key, value);
        trackAttributes(System.currentTimeMillis());
    }

    void setDouble(String key, double value) {
        setAttribute(key, value);
    }

    void removeAttribute(String key) {
        attributes.remove(key);
        trackAttributes(System.currentTimeMillis());
    }

    private void trackAttributes(long time) {
        // Copies the map so that later changes leave this snapshot as it was.
        trackedAttributes.put(time, new HashMap<>(attributes));
    }

    void trackEvent(String name, EventInfo info, Map<String, Object> attributes) {
        eventStore.add(name, info, attributes);
    }

    void trackDouble(String name, double value) {
        eventStore.add(name, value, Collections.emptyMap());
    }

    void setUserAttribute(UserIdentity user, String name, Object value) {
        // Creates the user's map on first use; a repeated name overwrites its earlier value.
        userAttributes.computeIfAbsent(user, u -> new HashMap<>()).put(name, value);
    }

    void setUserAttributes(UserIdentity user, Map<String, Object> attributes) {
        userAttributes.computeIfAbsent(user, u -> new HashMap<>()).putAll(attributes);
    }

    Map<String, Object> getUserAttributes(UserIdentity user) {
        // A known user gets the live inner map; an unknown user gets an immutable empty map.
        return userAttributes.getOrDefault(user, Collections.emptyMap());
    }

    void trackUser(UserIdentity user) {
        this.user = user;
    }

    String getUserId() {
        return user == null ? null : user.getId();
    }

    Map<String, ApptimizeTestInfo> getTestInfos() {
        return testInfos;
    }

    Map<Long, Map<String, Object>> getTrackedAttributes() {
        return trackedAttributes;
    }

    /**
     * Listeners run in the order added on each recordParticipation; a listener added twice is
     * called twice.
     */
    void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
        listeners.add(listener);
    }
}
