/*
 * A DataProvider that also returns tests and attributes as JSON arrays for a QueryContext, plus a
 * boxed Long timestamp.
 */
package com.apptimize;

import org.json.JSONArray;

public interface JsonDataSource extends DataProvider {

    JSONArray getTestsJson(QueryContext context);

    JSONArray getAttributesJson(QueryContext context);

    Long getTimestamp();
}
