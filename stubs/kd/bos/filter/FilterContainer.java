package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the filter panel over a list. When the form binds, it sets up its common and
 * fast columns (from the entity's metadata "filters": {"common": [...], "fast": [...]}) and offers them to its
 * listeners. A search sends the common filter chosen and, for text typed in the fast search box, one filter on
 * property "1" (the fast search) with that text.
 */
public class FilterContainer extends Control {
    private String billFormId;
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    @Override
    public void bindData() {
        MainEntityType type = host.Metadata.type(billFormId);
        JSONObject filters = host.Metadata.filters(billFormId);
        FilterContainerInitEvent event = new FilterContainerInitEvent(columns(type, filters.getJSONArray("common")),
                columns(type, filters.getJSONArray("fast")));
        initListeners.forEach(listener -> listener.filterContainerInit(event));
    }

    private static List<FilterColumn> columns(MainEntityType type, JSONArray fields) {
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : fields == null ? new ArrayList<String>() : fields.toJavaList(String.class)) {
            FilterColumn column = new FilterColumn();
            column.setCaption(new LocaleString(field));
            column.setEntityType(type);
            column.setFieldName(field);
            columns.add(column);
        }
        return columns;
    }

    /** The client clicked search. */
    public void search(Map<String, List<Object>> commonFilter, String fastText) {
        List<QFilter> fastFilters = new ArrayList<>();
        if (fastText != null && !fastText.isEmpty()) {
            fastFilters.add(new QFilter("1", "=", fastText));
        }
        SearchClickEvent event = new SearchClickEvent(this, commonFilter, fastFilters);
        searchClickListeners.forEach(listener -> listener.click(event));
    }
}
