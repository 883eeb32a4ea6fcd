/*
 * Races eight threads on the first call to ThreadPools.getSingleExecutor, 50 rounds over, and
 * requires all of them to get the same executor. Before each round the private static
 * singleExecutor field is cleared by reflection, so every round starts with no executor.
 */
package com.vivo.widget.timemanager.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;

import org.junit.Test;

public class ThreadPoolsTest {

    @Test
    public void concurrentFirstCallsShareOneSingleExecutor() throws Exception {
        Field field = ThreadPools.class.getDeclaredField("singleExecutor");
        field.setAccessible(true);
        for (int round = 0; round < 50; round++) {
            field.set(null, null); // a new process: no executor yet
            // The barrier lets all eight threads go at once, so their first calls overlap as much
            // as possible.
            CyclicBarrier start = new CyclicBarrier(8);
            Set<ExecutorService> seen = ConcurrentHashMap.newKeySet();
            Thread[] threads = new Thread[8];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        start.await();
                        seen.add(ThreadPools.getSingleExecutor());
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
                threads[i].start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
            // Every executor seen is shut down, so a round that creates several does not leave
            // pool threads running into the next round.
            seen.forEach(ExecutorService::shutdown);
            assertEquals("serial tasks would run on " + seen.size() + " threads", 1, seen.size());
        }
    }
}
