/*
 * Test data for a code-block experiment, carrying the variant method name and the test name it was
 * fetched under.
 */
package com.apptimize;

class ExperimentData extends TestData {
    private final String methodName;
    final String describingName;

    ExperimentData(String methodName, String describingName, boolean usesDefault, String type, Object value) {
        super(usesDefault, type, value);
        this.methodName = methodName;
        this.describingName = describingName;
    }

    String getMethodName() {
        return methodName;
    }
}
