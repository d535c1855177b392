package kd.bos.algo;

/**
 * Stand-in for the host platform: a row of a data set.
 */
public interface Row {
    Object get(String column);
}
