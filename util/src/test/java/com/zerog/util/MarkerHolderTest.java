/*
 * Checks that MarkerHolder.getMarker returns the character 'm'.
 */
package com.zerog.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarkerHolderTest {

    @Test
    public void getMarkerReturnsTheMarker() {
        assertEquals('m', MarkerHolder.getMarker());
    }
}
