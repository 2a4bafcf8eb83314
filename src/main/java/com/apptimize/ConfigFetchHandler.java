/*
 * Turns a fetch's HTTP answer into a JsonConfig for the task's callback. A non-200 status or an
 * unparsable body goes to the callback's failure method instead.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

class ConfigFetchHandler {
    final ConfigFetchTask task;

    ConfigFetchHandler(ConfigFetchTask task) {
        this.task = task;
    }

    void onResponse(int status, String text) {
        // A 404 arrives here with null text, so this check must come before parsing.
        if (status != HttpURLConnection.HTTP_OK) {
            onFailure(new IOException("HTTP " + status));
            return;
        }
        JsonConfig config;
        try {
            config = new JsonConfig(new JSONObject(text));
        } catch (JSONException e) {
            onFailure(ExceptionWrapper.wrap(e));
            return;
        }
        task.callback.onFetched(config);
    }

    void onFailure(IOException e) {
        task.callback.onFailure(e);
    }
}
