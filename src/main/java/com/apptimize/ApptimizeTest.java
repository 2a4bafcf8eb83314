/*
 * Every subclass must supply baseline, the one variant method each test is sure to have.
 */
package com.apptimize;

// Subclassed with public no-argument variant methods, found by name
public abstract class ApptimizeTest {
    public abstract void baseline();
}
