package kd.bos.db;

/**
 * Stand-in for the host platform: the database a statement goes to; there is one store here.
 */
public class DBRoute {
    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
