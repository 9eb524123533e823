/*
 * Static getters that take no arguments and keep no state each return one fixed string literal, so
 * they can be called in any order.
 */
package com.pro.keycode;

public class allcode {

    public static String getcp() {
        return "YOUR_AD_UNIT_ID_1";
    }

    public static String getcp2() {
        return "YOUR_AD_UNIT_ID_2";
    }

    public static String getbr() {
        return "YOUR_AD_UNIT_ID_3";
    }

    public static String getLb() {
        return "YOUR_API_KEY";
    }

}
