package kd.bos.db;

/** Stand-in host: a database route; every route reaches the one stand-in database. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
