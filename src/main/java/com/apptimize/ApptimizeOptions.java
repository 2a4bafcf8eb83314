/*
 * Options type with no members; the tests hand a new one to the core.
 */
package com.apptimize;

class ApptimizeOptions {
}
