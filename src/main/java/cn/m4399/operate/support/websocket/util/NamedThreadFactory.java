/*
 * Creates threads through the JDK default factory and only renames each one prefix-N, with N
 * counting from 1 separately for each factory instance.
 */
package cn.m4399.operate.support.websocket.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final AtomicInteger threadCount = new AtomicInteger(1);

    private final String namePrefix;

    public NamedThreadFactory(String name) {
        namePrefix = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread newThread = defaultFactory.newThread(r);

        // getAndIncrement keeps numbers distinct when threads are created at the same time.
        newThread.setName(namePrefix + "-" + threadCount.getAndIncrement());
        return newThread;
    }
}
