/*
 * Argument checks that fail fast with an IllegalArgumentException carrying the caller's message.
 */
package kd.ai.nova.util;

/**
 * 断言工具类
 */
public class Assert {

    private Assert() {

    }

    /**
     * 断言对象不为空，为空时抛出IllegalArgumentException
     */
    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
