package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.threads.ThreadPools;

/**
 * Stand-in: the planning module's batch task. startTask runs a new object of the registered event
 * class for each event, in this process on a thread pool, waits for all (at most the time-out) and
 * fails if one failed.
 */
public class BatchTask {
    private final String name;
    private final String calcId = UUID.randomUUID().toString();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private Class<?> bizClass;
    private ExecutorService pool;
    private long timeOutSeconds;

    private BatchTask(String name) {
        this.name = name;
    }

    public static BatchTask create(String name) {
        return new BatchTask(name);
    }

    public String getCalcId() {
        return calcId;
    }

    /** The queue the events go to; one process here, so only a name. */
    public void setQueueName(String queueName) {
    }

    public void registBizClass(Class<?> eventClass) {
        this.bizClass = eventClass;
    }

    /** The longest the task may run, in seconds; 0 for no limit. */
    public void setTimeOut(long timeOutSeconds) {
        this.timeOutSeconds = timeOutSeconds;
    }

    public void addEvent(Map<String, Object> eventParams) {
        events.add(eventParams);
    }

    public void startTask() throws Exception {
        pool = ThreadPools.newCachedExecutorService(name + "-" + calcId);
        List<Future<Object>> results = new ArrayList<>();
        for (Map<String, Object> event : events) {
            BatchTaskEvent handler = (BatchTaskEvent) bizClass.getConstructor().newInstance();
            results.add(pool.submit(() -> {
                handler.execute(event);
                return null;
            }));
        }
        Exception failure = null;
        long deadline = System.currentTimeMillis() + timeOutSeconds * 1000L;
        for (Future<Object> result : results) {
            try {
                if (timeOutSeconds > 0) {
                    result.get(Math.max(0L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                } else {
                    result.get();
                }
            } catch (ExecutionException e) {
                failure = failure != null ? failure
                        : e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            } catch (TimeoutException e) {
                failure = failure != null ? failure : new IllegalStateException("batch task " + name + " timed out");
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void terminate() {
        if (pool != null) {
            pool.shutdownNow();
        }
    }
}
