/*
 * Receives a fetch's result: either a parsed config or the failure's IOException.
 */
package com.apptimize;

import java.io.IOException;

interface FetchCallback {
    void onFetched(JsonDataSource source);

    void onFailure(IOException e);
}
