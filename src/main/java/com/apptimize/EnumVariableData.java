/*
 * Test data for an enum variable, adding the enum type name read from the config.
 */
package com.apptimize;

class EnumVariableData extends TestData {
    private final String enumType;

    EnumVariableData(boolean usesDefault, String type, Object value, String enumType) {
        super(usesDefault, type, value);
        this.enumType = enumType;
    }

    String getEnumType() {
        return enumType;
    }
}
