/*
 * Hands out ids that are unique and increasing within the process, from one shared counter.
 */
package kd.ai.nova.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 进程内ID生成器
 */
public class IdGenerator {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private IdGenerator() {

    }

    /**
     * 获取下一个ID
     */
    public static long getNextId() {
        return SEQUENCE.incrementAndGet();
    }
}
