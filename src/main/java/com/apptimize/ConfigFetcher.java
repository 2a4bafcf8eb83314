/*
 * Queues a ConfigFetchTask for each fetch on the executor; with Runnable::run the fetch finishes
 * before fetch returns.
 */
package com.apptimize;

import java.util.concurrent.Executor;

class ConfigFetcher {
    final String appKey;
    private final Executor executor;

    ConfigFetcher(String appKey, Executor executor) {
        this.appKey = appKey;
        this.executor = executor;
    }

    void fetch(String url, FetchCallback callback) {
        executor.execute(new ConfigFetchTask(this, url, callback));
    }
}
