package kd.bos.entity.datamodel;

/**
 * Stand-in for the host platform: a row of an entry, by its index.
 */
public class RowDataEntity {
    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
