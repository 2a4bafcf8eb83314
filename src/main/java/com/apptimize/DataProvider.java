/*
 * Marker interface with no methods.
 */
package com.apptimize;

interface DataProvider {
}
