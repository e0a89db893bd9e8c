package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in host: named thread pools. */
public class ThreadPools {
    public static ExecutorService newCachedExecutorService(String poolName) {
        AtomicInteger n = new AtomicInteger();
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, poolName + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }
}
