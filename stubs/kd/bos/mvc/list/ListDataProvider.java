package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: gives a list its rows, a page at a time: by default the stored entities of the
 * list's entity that meet its filters, with the total count in the query result.
 */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    /** Set by the list before it asks for data. */
    public void setQuery(String entityId, List<QFilter> qFilters) {
        this.entityId = entityId;
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = Store.find(entityId, qFilters.toArray(new QFilter[0]));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(found.subList(Math.min(start, found.size()), Math.min(start + limit, found.size())));
        queryResult.setCollection(rows);
        queryResult.setDataCount(found.size());
        return rows;
    }

    /** The rows and the total count of a list query. */
    public static class QueryResult {
        private DynamicObjectCollection collection;
        private long dataCount;

        public void setNumberFormatProvider(NumberFormatProvider provider) {
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public long getDataCount() {
            return dataCount;
        }

        public void setDataCount(long dataCount) {
            this.dataCount = dataCount;
        }
    }
}
