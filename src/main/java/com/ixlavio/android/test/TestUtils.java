/*
 * Offers setUp and tearDown hooks whose empty bodies make both calls no-ops.
 */
package com.ixlavio.android.test;

/**
 * Test hooks.
 */
public class TestUtils {

    private static final String TAG = TestUtils.class.getSimpleName();

    public static void setUp() {
    }

    public static void tearDown() {
    }

}
