package kd.bos.algo;

/**
 * Stand-in for the host platform: rows in memory, with SQL-like steps on them.
 */
public interface DataSet extends Iterable<Row> {
    RowMeta getRowMeta();

    /** Runs "select ... [group by ...] [order by ...]" on the rows (the set is the table). */
    DataSet executeSql(String sql);

    DataSet orderBy(String[] orderBys);

    DataSet copy();

    /** The number of rows (with distinct, of distinct values of the column). */
    int count(String column, boolean distinct);

    /** Releases the set; the rows here are in memory, so there is nothing to release. */
    default void close() {
    }
}
