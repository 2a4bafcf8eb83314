/*
 * Bundles the settings and the error reporter handed to the core; both are fixed at construction.
 */
package com.apptimize;

class SdkConfig {
    private final Settings settings;
    private final ErrorReporter errorReporter;

    SdkConfig(Settings settings, ErrorReporter errorReporter) {
        this.settings = settings;
        this.errorReporter = errorReporter;
    }

    Settings getSettings() {
        return settings;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
