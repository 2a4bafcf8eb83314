/*
 * Gives package-level access to ApptimizeVar's fields. getKey builds "variable:null:<name>"
 * because the scope is null, and TestStore.lookup reduces that key back to the name.
 */
package com.apptimize;

class VariableAccess {
    static <T> T getDefaultValue(ApptimizeVar<T> variable) {
        return variable.defaultValue;
    }

    static String getKey(ApptimizeVar<?> variable) {
        return Keys.compose("variable", null, variable.name);
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    static String getEnumType(ApptimizeVar<?> variable) {
        return variable.enumType;
    }
}
