/*
 * Serves a fetched config's arrays, using an empty one when a key is absent or not an array, and
 * ignores the query context.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

// A fetched config: {"timestamp": ms, "tests": [...], "attributes": [...]}
class JsonConfig implements JsonDataSource {
    private final JSONObject json;

    JsonConfig(JSONObject json) {
        this.json = json;
    }

    public JSONArray getTestsJson(QueryContext context) {
        return array("tests");
    }

    public JSONArray getAttributesJson(QueryContext context) {
        return array("attributes");
    }

    public Long getTimestamp() {
        // A missing timestamp gives null rather than optLong's 0, so TestStore falls back to the
        // current time.
        return json.has("timestamp") ? json.optLong("timestamp") : null;
    }

    private JSONArray array(String name) {
        JSONArray array = json.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }
}
