/*
 * Kinds of error the reporter logs, by constant name.
 */
package com.apptimize;

enum ErrorKind {
    VARIABLE_TYPE_MISMATCH
}
