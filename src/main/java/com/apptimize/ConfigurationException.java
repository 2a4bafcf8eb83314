/*
 * Checked exception the tests expect for unknown or non-numeric properties.
 */
package com.apptimize;

class ConfigurationException extends Exception {
    ConfigurationException(String message) {
        super(message);
    }
}
