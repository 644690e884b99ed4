package com.bradedex.zzplay.module.zzv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A proxy cache reading cached bytes from memory from a given position on.
 */
public class ByteArraySourceTest {

    @Test
    public void readsFromTheSoughtPosition() throws Exception {
        ByteArraySource source = new ByteArraySource(new byte[]{1, 2, 3, 4, 5});
        assertEquals(5, source.available());
        source.seek(3);
        byte[] buffer = new byte[4];
        assertEquals(2, source.read(buffer));
        assertArrayEquals(new byte[]{4, 5, 0, 0}, buffer);
        assertEquals(-1, source.read(buffer));
    }
}
