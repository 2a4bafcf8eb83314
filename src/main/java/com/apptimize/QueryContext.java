/*
 * Query context type with no members; JsonConfig ignores it and TestStore passes null.
 */
package com.apptimize;

class QueryContext {
}
