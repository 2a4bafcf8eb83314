/*
 * Runs one blocking HTTP exchange and passes its status and body to the handler. When connecting
 * or streaming fails, it passes the wrapped IOException instead.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class RequestDispatcher {
    // Sends the app key to the task's url followed by path
    static void send(RequestMethod method, ConfigFetchHandler handler, String path) {
        ConfigFetchTask task = handler.task;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url + path).openConnection();
            connection.setRequestMethod(method.name());
            // Must precede getOutputStream, which carries the app key as the request body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(task.fetcher.appKey.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only a 200 body is read, because getInputStream throws on error codes; a 404 passes
            // null text on to onResponse.
            String text = status == HttpURLConnection.HTTP_OK
                    ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
            connection.disconnect();
            handler.onResponse(status, text);
        } catch (IOException e) {
            handler.onFailure(ExceptionWrapper.wrap(e));
        }
    }
}
