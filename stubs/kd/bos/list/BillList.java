package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;

/**
 * Stand-in for the host platform: a list of an entity's rows. Binding it (when the form binds, or on updateView)
 * raises beforeBindData, lets listeners give a data provider, asks it for the current page under the query
 * filters, and sends the rows (their non-empty values; an entry's rows are left out) and the total count. A
 * hyperlink click selects its row and goes to the hyperlink listeners; rows the client checks are the selected rows.
 */
public class BillList extends Control {
    private static final int PAGE_SIZE = 20;
    private String billFormId;
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();
    private final EntryState entryState = new EntryState();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRow selectedRow;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public void setQueryFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void clearSelection() {
        selectedRow = null;
        selectedRows.clear();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRow;
    }

    /** The rows checked in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The client checked these rows of the current page, and unchecked the others. */
    public void check(int[] rowIndexes) {
        selectedRows.clear();
        for (int row : rowIndexes) {
            selectedRows.add(new ListSelectedRow(rows.get(row).getPkValue()));
        }
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    @Override
    public void bindData() {
        BeforeBindDataEvent event = new BeforeBindDataEvent(this);
        new ArrayList<>(beforeBindDataListeners).forEach(listener -> listener.beforeBindData(event));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        createListDataProviderListeners.forEach(listener -> listener.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setQuery(billFormId, filterParameter.getQFilters());
        int page = Math.max(entryState.getCurrentPageIndex(), 1);
        rows = provider.getData((page - 1) * PAGE_SIZE, PAGE_SIZE);
        JSONArray sent = new JSONArray();
        for (DynamicObject row : rows) {
            JSONObject values = new JSONObject(true);
            for (String key : row.getDynamicObjectType().getFields().keySet()) {
                Object value = row.get(key);
                if (value instanceof DynamicObject) {
                    values.put(key, ((DynamicObject) value).get("name"));
                } else if (value != null && !"".equals(value) && !(value instanceof DynamicObjectCollection)) {
                    values.put(key, value);
                }
            }
            sent.add(values);
        }
        host.FormView.of(view).send("listData", key, new JSONObject(true)
                .fluentPut("dataCount", provider.getQueryResult().getDataCount()).fluentPut("rows", sent));
    }

    /** The client clicked a hyperlink cell: the row becomes the selected one. */
    public void clickHyperLink(int row, String fieldName) {
        selectedRow = new ListSelectedRow(rows.get(row).getPkValue());
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldName, selectedRow);
        hyperLinkClickListeners.forEach(listener -> listener.hyperLinkClick(event));
    }

    /** The list's paging state. */
    public static class EntryState {
        private int currentPageIndex = 1;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }
}
