package kd.bos.algo;

/**
 * Stand-in for the host platform: a column of a data set.
 */
public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
