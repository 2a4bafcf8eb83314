/*
 * Logs each reported error kind as a warning tagged ErrorReporter.
 */
package com.apptimize;

class ErrorReporter {
    void report(ErrorKind kind) {
        SdkLog.warn(ErrorReporter.class.getSimpleName(), kind.name());
    }
}
