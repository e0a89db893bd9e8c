package kd.bos.db;

/** Stand-in host: a database route; every route reaches the one stand-in database. */
public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
