/*
 * Checks sha256Hex on the text abc and that elapsedMillis turns 3,500,000 minus 1,000,000
 * nanoseconds into 2.5 ms.
 */
package app.hash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilTest {
    @Test
    public void sha256HexAndElapsedMillis() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtil.sha256Hex("abc"));
        assertEquals(2.5f, HashUtil.elapsedMillis(1000000, 3500000), 0f);
    }
}
