/*
 * Holds one fetched test's config type name, raw JSON value and usesDefault flag; EnumVariableData
 * and ExperimentData extend it.
 */
package com.apptimize;

class TestData {
    private final boolean usesDefault;
    private final String type;
    private final Object value;

    TestData(boolean usesDefault, String type, Object value) {
        this.usesDefault = usesDefault;
        this.type = type;
        this.value = value;
    }

    String getType() {
        return type;
    }

    boolean usesDefault() {
        return usesDefault;
    }

    Object getValue() {
        return value;
    }
}
