package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the filters and order a list queries with.
 */
public class FilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public FilterParameter() {
    }

    public FilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
