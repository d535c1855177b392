package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the search button of a filter container was clicked, with the common filter
 * chosen ({"FieldName": [...], "Value": [...]}) and the fast search's filters.
 */
public class SearchClickEvent extends EventObject {
    private final Map<String, List<Object>> currentCommonFilter;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, Map<String, List<Object>> currentCommonFilter, List<QFilter> fastQFilters) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.fastQFilters = fastQFilters;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
