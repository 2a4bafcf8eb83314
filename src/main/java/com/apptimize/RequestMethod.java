/*
 * HTTP methods, whose names are passed to setRequestMethod.
 */
package com.apptimize;

enum RequestMethod {
    POST
}
