package com.cyritra.code;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrcTestTest {
    /** Expected values from a separate Python implementation: init 0x6363, right shift, poly 0x1021. */
    @Test
    public void crc16OfKnownBuffers() {
        byte[] digits = "123456789".getBytes();
        // The second argument bounds the CRC: only the first 4 bytes are covered here, not the
        // whole array.
        assertEquals(0x0bc5, CrcTest.CRC16(digits, 9));
        assertEquals(0x1846, CrcTest.CRC16(digits, 4));
    }
}
