/*
 * Wraps any Throwable as the cause of a new IOException.
 */
package com.apptimize;

import java.io.IOException;

class ExceptionWrapper {
    public static IOException wrap(Throwable ex) {
        return new IOException(ex);
    }
}
