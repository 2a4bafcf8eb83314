/*
 * For example, compose("variable", null, "mode") gives "variable:null:mode". describe splits into
 * at most three parts, so a name that contains colons survives whole.
 */
package com.apptimize;

// A key is kind, scope and name joined; the name is its last part
class Keys {
    private static final String SEPARATOR = ":";

    static String compose(String kind, String scope, String name) {
        return kind + SEPARATOR + scope + SEPARATOR + name;
    }

    static String describe(String key) {
        return key.split(SEPARATOR, 3)[2];
    }
}
