/*
 * Read-only view of a test's assigned variant. The package-private participated flag starts false
 * and is set by TestStore on a test's first run.
 */
package com.apptimize;

public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;
    boolean participated;

    ApptimizeTestInfo(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }

    public boolean hasParticipated() {
        return participated;
    }
}
