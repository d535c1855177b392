package kd.bos.form.control.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * Stand-in for the host platform: a filter container sets up its columns; a listener may change them.
 */
public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
