/*
 * Describes a variable a caller reads, with the default returned when the config lacks it or its
 * types differ.
 */
package com.apptimize;

// type is the config's type name; enumType is null for a plain variable
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String enumType;
    final T defaultValue;

    public ApptimizeVar(String name, String type, String enumType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.enumType = enumType;
        this.defaultValue = defaultValue;
    }
}
