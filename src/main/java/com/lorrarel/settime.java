/*
 * Supplies one fixed date-time string, the same on every call.
 */
package com.lorrarel;

public class settime {
    public String getsettime() {
        return "2020-01-18 17:00:00";
    }
}
