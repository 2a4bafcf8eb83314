/*
 * Event payload type with no fields; it is stored as an event's data.
 */
package com.apptimize;

class EventInfo {
}
