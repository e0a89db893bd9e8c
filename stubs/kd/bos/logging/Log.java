package kd.bos.logging;

/** Stand-in host: a logger. */
public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    void error(String msg);

    void warn(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    boolean isInfoEnabled();
}
