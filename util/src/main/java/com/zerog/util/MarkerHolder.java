/*
 * Shares one static character, initialized to 'm', through a static getter.
 */
package com.zerog.util;

public class MarkerHolder {

    private static char marker = 'm';

    public static char getMarker() {
        return marker;
    }
}
