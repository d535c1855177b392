package kd.bos.algo;

/**
 * Stand-in for the host platform: the columns of a data set.
 */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }
}
