/*
 * Declares the callback told of each test run, its variant and its first-run flag.
 */
package com.apptimize;

public class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }
}
