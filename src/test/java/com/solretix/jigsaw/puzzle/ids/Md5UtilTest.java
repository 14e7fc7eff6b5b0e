/*
 * Checks that Md5Util.md5 returns all 32 hex digits, leading zeros included.
 */
package com.solretix.jigsaw.puzzle.ids;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5UtilTest {
    @Test
    public void md5KeepsLeadingZeros() {
        assertEquals("003792ce301d7ef51698802417e2da2d", Md5Util.md5("id-15"));
    }
}
