package kd.bos.algo;

/** Stand-in host: how long a cached DataSet is kept (milliseconds). */
public class CacheHint {
    private long timeout;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
