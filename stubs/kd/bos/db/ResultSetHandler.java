package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in host: reads the rows of a raw SQL query. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
