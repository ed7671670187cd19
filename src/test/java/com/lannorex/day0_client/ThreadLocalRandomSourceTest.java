/*
 * Checks that the default random source is this thread's ThreadLocalRandom and that
 * ValueSupplier(3) draws values of at least 65536.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import random.RandomSource;

public class ThreadLocalRandomSourceTest {
    @Test
    public void defaultSourceIsTheThreadsRandom() {
        assertSame(ThreadLocalRandom.current(), RandomSource.defaultSource.generator());
        // A thousand draws make an out-of-range value likely to show up.
        for (int i = 0; i < 1000; i++) {
            int value = (Integer) new ValueSupplier(3).produce();
            assertTrue(String.valueOf(value), value >= 65536);
        }
    }
}
