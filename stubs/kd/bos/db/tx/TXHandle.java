package kd.bos.db.tx;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Stand-in host: an open transaction. While it is open, DB.getConnection on its thread answers its
 * one connection (closing that does nothing); the outermost close commits, or rolls back once
 * markRollback was called on it or on a joined (inner) handle.
 */
public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer;
    private Connection connection;
    private Connection shared;
    private boolean rollback;

    private TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    static TXHandle begin(String name) {
        TXHandle open = CURRENT.get();
        if (open != null) {
            return new TXHandle(open);
        }
        TXHandle tx = new TXHandle(null);
        try {
            tx.connection = DB.getConnection();
            tx.connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Connection real = tx.connection;
        tx.shared = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (p, m, a) -> {
                    if ("close".equals(m.getName())) {
                        return null;
                    }
                    try {
                        return m.invoke(real, a);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        CURRENT.set(tx);
        return tx;
    }

    /** The connection of the transaction open on this thread, or null. */
    public static Connection boundConnection() {
        TXHandle tx = CURRENT.get();
        return tx == null ? null : tx.shared;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        CURRENT.remove();
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
