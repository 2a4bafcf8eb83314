/*
 * Settings type with no members; one goes into each SdkConfig.
 */
package com.apptimize;

class Settings {
}
