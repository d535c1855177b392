/*
 * Backs a list of gai_log records: it sets up a bill list and its filter container, turns filter
 * choices into QFilters, and supplies its own data provider for the rows. initialize registers
 * this plugin for the before-bind event. beforeBindData then installs TraceBillListDataProvider,
 * so every later updateView of the list ends in its getData. filterContainerInit keeps only the
 * createtime column and adds session and trace ID fast filters, then loads today's rows. Search
 * clicks rebuild the filter parameter, and clicking a traceid or sessionid link opens that
 * record's detail form in a new main tab. The provider loads every matching record with a
 * view-permission filter, derives token, latency and input values from each record's step entries,
 * and pages the result in memory.
 */
package kd.ai.gai.plugin.session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class GaiTraceTabPlugin extends AbstractFormPlugin
        implements BeforeBindDataListener, FilterContainerInitListener, SearchClickListener, HyperLinkClickListener {
    /**
     * Only used when a custom date range cannot be parsed.
     */
    private final static Log logger = LogFactory.getLog(GaiTraceTabPlugin.class);

    /**
     * Keys passed to getControl and compared with the clicked toolbar item's key; they must match
     * the control keys on the form.
     */
    private String TRACE_BILL_LIST = "tracebilllistap";
    private String TRACE_FILTER_CONTAINER = "tracefiltercontainerap";
    private String ITEM_CLICK_REFRESH = "tracerefresh";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(TRACE_BILL_LIST);
        billList.addBeforeBindDataListener(this);
        FilterContainer filterContainer = this.getControl(TRACE_FILTER_CONTAINER);
        if (filterContainer != null) {
            filterContainer.setBillFormId("gai_log");
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addSearchClickListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(TRACE_BILL_LIST);
        billList.addHyperClickListener(this);
        this.addItemClickListeners("tracetoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals(ITEM_CLICK_REFRESH)){
            BillList billList= this.getControl(TRACE_BILL_LIST);
            this.getView().updateView(billList.getKey());
        }
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList billList = this.getControl(TRACE_BILL_LIST);
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                beforeCreateListDataProviderArgs.setListDataProvider(new TraceBillListDataProvider());
            }
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        List<FilterColumn> commonFilterColumn = filterContainerInitEvent.getCommonFilterColumns();
        List<FilterColumn> fastFilterColumn = filterContainerInitEvent.getFastFilterColumns();
        MainEntityType mainEntityType = fastFilterColumn.get(0).getEntityType();
        fastFilterColumn.clear();
        List<FilterColumn> deleteFilters = new ArrayList<>();
        List<QFilter> listFilter = new ArrayList<>();
        // Columns to drop are gathered in a separate list and removed after the loop, because
        // removing them from commonFilterColumn during the stream would throw
        // ConcurrentModificationException.
        commonFilterColumn.stream().forEach(new Consumer<FilterColumn>() {
            @Override
            public void accept(FilterColumn filterColumn) {
                if (!filterColumn.getFieldName().equals("createtime")) {
                    deleteFilters.add(filterColumn);
                } else {
                    // 创建 Calendar 对象并设置到今天的0点0分0秒0毫秒
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // This builds a half-open range for the current day. At 15:30 on some day it
                    // keeps rows where createtime is at or after that day's 00:00 and before the
                    // next day's 00:00.
                    QFilter toDayQFilter = new QFilter("createtime", ">=", calendar.getTime());

                    calendar.add(Calendar.DATE, 1);
                    QFilter toDayEndQFilter = new QFilter("createtime", "<", calendar.getTime());
                    QFilter andToDayFilter = toDayQFilter.and(toDayEndQFilter);
                    listFilter.add(andToDayFilter);
                }
            }
        });

        commonFilterColumn.removeAll(deleteFilters);

        // Both added columns go into the fast search grid and filter on sessionid and traceid of
        // the same entity as the removed columns.
        FilterColumn sessionFastFilterColumn = new FilterColumn();
        sessionFastFilterColumn.setCaption(new LocaleString("会话ID"));
        sessionFastFilterColumn.setParentViewKey("fastsearchgridview");
        sessionFastFilterColumn.setEntityType(mainEntityType);
        sessionFastFilterColumn.setKey("filtercolumnap2");
        sessionFastFilterColumn.setFieldName("sessionid");
        fastFilterColumn.add(sessionFastFilterColumn);

        FilterColumn traceFastFilterColumn = new FilterColumn();
        traceFastFilterColumn.setCaption(new LocaleString("TraceID"));
        traceFastFilterColumn.setParentViewKey("fastsearchgridview");
        traceFastFilterColumn.setEntityType(mainEntityType);
        traceFastFilterColumn.setKey("filtercolumnap3");
        traceFastFilterColumn.setFieldName("traceid");
        fastFilterColumn.add(traceFastFilterColumn);


        // If there is no createtime column, listFilter stays empty and the first load carries only
        // the permission filter that getData adds.
        this.refreshSessionMetricListByFilters(listFilter);

    }

    // 按给定过滤条件刷新列表，并清空选中行
    public void refreshSessionMetricListByFilters(List<QFilter> filters) {
        BillList billList = this.getControl(TRACE_BILL_LIST);
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setQFilters(filters);
        billList.setQueryFilterParameter(filterParameter);
        this.getView().updateView(billList.getKey());
        billList.clearSelection();
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        BillList billList = this.getControl(TRACE_BILL_LIST);
        Map<String, List<Object>> data = searchClickEvent.getCurrentCommonFilter();
        List<QFilter> qFilters = searchClickEvent.getFastQFilters();
        int size = data.get("Value").size();

        if (size < 2) {
            if (data != null && !data.isEmpty()) {
                String fieldName = (String) data.get("FieldName").get(0);
                String value = (String) data.get("Value").get(0);
                Calendar calendar = Calendar.getInstance();
                // Codes other than the three handled here add no date filter, so only the fast
                // filters apply.
                switch (value) {
                    case "13": //今天
                        // 将 Calendar 设置到今天的0点0分0秒0毫秒
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        QFilter toDayQFilter = new QFilter(fieldName, ">=", calendar.getTime());

                        calendar.add(Calendar.DATE, 1);
                        QFilter toDayEndQFilter = new QFilter(fieldName, "<", calendar.getTime());
                        QFilter andToDayFilter = toDayQFilter.and(toDayEndQFilter);
                        qFilters.add(andToDayFilter);
                        break;
                    case "24": //最近3个月
                        // Only a lower bound is set: the start of today moved back three months.
                        // Calendar clamps the day, so from the 31st of a month it lands on the
                        // last day of a shorter month.
                        calendar.setTime(KDDateUtils.today());
                        calendar.add(Calendar.MONTH, -3);
                        QFilter lastThreeMonthQFilter = new QFilter(fieldName, ">=", calendar.getTime());
                        qFilters.add(lastThreeMonthQFilter);
                        break;
                    case "63": // 本月
                        // 将 Calendar 设置到本月的第一天0点0分0秒0毫秒
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        QFilter monthStartQFilter = new QFilter(fieldName, ">=", calendar.getTime());

                        calendar.add(Calendar.MONTH, 1);
                        QFilter monthEndQFilter = new QFilter(fieldName, "<", calendar.getTime());

                        QFilter andFilter = monthStartQFilter.and(monthEndQFilter);
                        qFilters.add(andFilter);
                        break;
                }
            }
            FilterParameter filterParameter = new FilterParameter(qFilters, "desc");
            billList.setQueryFilterParameter(filterParameter);
            this.getView().updateView(billList.getKey());

        }

        else {
            // Custom range values are strings in this pattern. An empty first value adds no range,
            // so the search then uses only the fast filters.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fieldName = (String) data.get("FieldName").get(0);
            List<Object> valueList = data.get("Value");
            String value1 = valueList.get(0).toString();
            if (value1.equals("")){
            }
            else{
                String value2 = valueList.get(1).toString();

                try {
                    Date date1 = sdf.parse(value1);
                    Date date2 = sdf.parse(value2);
                    // Whichever date is earlier becomes the lower bound, so picking the dates in
                    // reverse order gives the same range. Both bounds are exclusive, so rows at
                    // exactly either instant are left out.
                    if (date1.compareTo(date2)>0){
                        QFilter minFilter = new QFilter(fieldName, ">", date2);
                        QFilter maxFilter = new QFilter(fieldName, "<", date1);
                        QFilter resultQfilter = minFilter.and(maxFilter);
                        qFilters.add(resultQfilter);
                    }
                    else{
                        QFilter minFilter = new QFilter(fieldName, ">", date1);
                        QFilter maxFilter = new QFilter(fieldName, "<", date2);
                        QFilter resultQfilter = minFilter.and(maxFilter);
                        qFilters.add(resultQfilter);
                    }
                } catch (ParseException e) {
                    // On a parse failure only a log line is written. The search still runs with
                    // the filters gathered so far.
                    logger.error("自定义日期过滤器异常...");
                }

            }

        }
        // The collected filters are applied with the order argument desc, and the list is redrawn.
        FilterParameter filterParameter = new FilterParameter(qFilters, "desc");
        billList.setQueryFilterParameter(filterParameter);
        this.getView().updateView(billList.getKey());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (StringUtils.equals(fieldName, "traceid") || StringUtils.equals(fieldName, "sessionid")) {
            BillList traceBillList = (BillList) hyperLinkClickEvent.getSource();

            ListSelectedRow selectedRow = traceBillList.getCurrentSelectedRowInfo();
            // The primary key comes from the selected row's string form with brackets and double
            // quotes stripped, so this relies on that exact toString layout.
            String pkId = selectedRow.toString().replace("[", "").replace("]", "").replaceAll("\"","");

            // The full record is loaded so that the clicked field's value, the session or trace
            // ID, can be read as a long and passed to the detail form as id.
            DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "gai_log");

            long id = rowData.getLong(fieldName);

            // 在新页签中以查看状态打开对应的日志详情
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_log_view");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("id", id);


            switch (fieldName) {
                case ("traceid"):
                    // origin tells gai_log_view whether the id is a trace or a session, and the
                    // tab caption shows the same id.
                    showParameter.setCustomParam("origin", "trace");
                    showParameter.setCaption(String.format("Trace详情-%s", id));
                    break;
                case ("sessionid"):
                    showParameter.setCustomParam("origin", "session");
                    showParameter.setCaption(String.format("会话详情-%s", id));
                    break;
                default:
                    break;
            }


            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            this.getView().showForm(showParameter);


        }
    }

    /**
     * Replaces the list's normal query. Its getData loads all matching records, enriches them and
     * returns just the page the list asked for.
     */
    public class TraceBillListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 查询数据源
            String properties = this.buildProperties();
            List<QFilter> qFilters = super.getQFilters();
            DynamicObject[] tracesObjects;
            // The view-permission filter for gai_log is always added as the last filter, whatever
            // the search filters are.
            QFilter dataQFilter = PermissionServiceHelper.getOperationRuleFilter("gai", "gai_log", "view", new StringBuilder("无权限访问"));

            QFilter [] filters=null ;
            // The branches differ only in size. Case 2 assumes exactly two filters, while 3 and up
            // handle any number the same way, each turning a property-1 filter into the
            // sessionid-or-traceid match.
            int filterSize = qFilters.size();
            switch (filterSize){
                case 0:
                    filters = new QFilter[]{dataQFilter};
                    break;
                case 1:
                    QFilter oneFilter = qFilters.get(0);
                    String fieldName = oneFilter.getProperty();
                    // A filter on property "1" is turned into a match on either sessionid or
                    // traceid. The number is taken after the first '#', so "x#123" gives 123, and
                    // a value with no '#' is used whole. Non-numeric text gives 0, which matches no
                    // session or trace.
                    if (fieldName.equals("1")){
                        String beforeValue = oneFilter.getValue().toString();
                        String value = beforeValue.substring(beforeValue.indexOf("#") + 1);

                        QFilter sessionFilter = new QFilter("sessionid", "=", NumberUtils.toLong(value));
                        QFilter traceFilter = new QFilter("traceid", "=", NumberUtils.toLong(value));
                        QFilter orFilter = sessionFilter.or(traceFilter);
                        filters = new QFilter[]{orFilter, dataQFilter};

                    } else {
                        filters = new QFilter[]{oneFilter, dataQFilter};
                    }
                    break;
                case 2:
                    List<QFilter> newQFilter = new ArrayList<>() ;
                    for (int i = 0; i < qFilters.size(); i++) {
                        String filterFieldName = qFilters.get(i).getProperty();
                        if (filterFieldName.equals("1")) {
                            String beforeValue = qFilters.get(i).getValue().toString();
                            String value = beforeValue.substring(beforeValue.indexOf("#") + 1);

                            QFilter sessionFilter = new QFilter("sessionid", "=", NumberUtils.toLong(value));
                            QFilter traceFilter = new QFilter("traceid", "=", NumberUtils.toLong(value));
                            QFilter orFilter = sessionFilter.or(traceFilter);
                            newQFilter.add(orFilter);
                        } else {
                            newQFilter.add(qFilters.get(i));
                        }
                    }
                    filters = new QFilter[]{newQFilter.get(0), newQFilter.get(1), dataQFilter};
                    break;
                case 3:
                default:
                    List<QFilter> threeQFilter = new ArrayList<>() ;
                    for (int i = 0; i < filterSize; i++) {
                        String threeFieldName = qFilters.get(i).getProperty();
                        if (threeFieldName.equals("1")) {
                            String beforeValue = qFilters.get(i).getValue().toString();
                            String value = beforeValue.substring(beforeValue.indexOf("#") + 1);

                            QFilter sessionFilter = new QFilter("sessionid", "=", NumberUtils.toLong(value));
                            QFilter traceFilter = new QFilter("traceid", "=", NumberUtils.toLong(value));
                            QFilter orFilter = sessionFilter.or(traceFilter);
                            threeQFilter.add(orFilter);
                        } else {
                            threeQFilter.add(qFilters.get(i));
                        }
                    }
                    threeQFilter.add(dataQFilter);
                    filters = threeQFilter.toArray(new QFilter[0]);
                    break;
            }

            // Every matching record is loaded in one call, newest createtime first. Paging then
            // happens in memory, so cost grows with the total match count, not with the page size.
            tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters, "createtime desc");


            // 根据start和limit实现自定义分页
            int totalSize = tracesObjects.length;
            // If start lies at or past the end, it moves to the last page's start and the 1-based
            // page index is synced. For example, with 45 rows and a limit of 20, start becomes 40
            // and the page index becomes 3; with 40 rows, 20 and 2. The limit must be non-zero or
            // the division throws ArithmeticException.
            if (start >= totalSize) {
                // (totalSize - 1) / limit is integer division, so the value is already whole
                // before ceil. With no rows, -1 / limit truncates to 0, giving start 0 and page
                // index 1.
                double pageHandle = (totalSize - 1) / limit;
                int page = (int) Math.ceil(pageHandle);
                start = page * limit;
                BillList billList = GaiTraceTabPlugin.this.getControl(TRACE_BILL_LIST);
                billList.getEntryState().setCurrentPageIndex(page + 1);
            }

            DynamicObjectCollection dynamicObjects = CustomPageByDynamicObjectCollection(tracesObjects, start, limit);
            // An empty page is replaced by a query on sessionid 1111 that returns only sessionid,
            // cloudid and appid.
            if (dynamicObjects.size()==0){
                QFilter nullFilter = new QFilter("sessionid","=", 1111);
                dynamicObjects = QueryServiceHelper.query("gai_log", "sessionid, cloudid, appid", nullFilter.toArray());
            }

            // The data count is the total number of matches, not the page size, so the list's
            // pager can work out the page count.
            super.getQueryResult().setNumberFormatProvider(new NumberFormatProvider(new ArrayList<>(), dynamicObjects));
            super.getQueryResult().setCollection(dynamicObjects);
            super.getQueryResult().setDataCount(totalSize);
            return dynamicObjects;
        }

        // 根据TraceData的实体的total条数，根据start，limit, 返回自定义动态
        public DynamicObjectCollection CustomPageByDynamicObjectCollection(DynamicObject[] tracesObjects, int start, int limit) {
            int index = 0, dataCount = 0;

            DynamicObjectCollection newCollection = new DynamicObjectCollection();

            for (DynamicObject dynamicObject : tracesObjects) {
                DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("entryentity");
                if (++index > start) {
                    if (dataCount >= limit){
                        return newCollection;
                    } else{
                        String inputContent = "";
                        Date tmpMinTime = null;
                        Date tmpMaxTime = null;
                        int totalToken = 0;
                        long tracelatency = 0;

                        // Tokens are summed over all steps. Only steps with both begin and finish
                        // times count toward the time span and the input text.
                        for (DynamicObject subObject : collection) {
                            int childToken = (int) subObject.get("totaltoken");
                            totalToken = totalToken + childToken;

                            Date beginDate = (Date) subObject.get("stepbegintime");
                            Date finishDate = (Date) subObject.get("stepfinishtime");

                            if (beginDate != null && finishDate != null) {
                                if (tmpMinTime == null || beginDate.compareTo(tmpMinTime) < 0) {
                                    tmpMinTime = beginDate;
                                    // The input text comes from the step with the earliest begin
                                    // time. When two steps share that time, the first one met is
                                    // kept.
                                    inputContent = subObject.get("stepinput_tag").toString();
                                }
                                if (tmpMaxTime == null || finishDate.compareTo(tmpMaxTime) > 0) {
                                    tmpMaxTime = finishDate;
                                }
                            }
                        }

                        if (tmpMaxTime != null && tmpMinTime != null) {
                            // Latency is the span from the earliest step begin to the latest step
                            // finish, cut down to whole seconds. A span of 2900 ms gives 2. It
                            // stays 0 when no step has both times.
                            tracelatency = TimeUnit.MILLISECONDS.toSeconds(tmpMaxTime.getTime() - tmpMinTime.getTime());
                        }
                        dynamicObject.set("tracetoken", totalToken);
                        dynamicObject.set("tracelatency", tracelatency);
                        dynamicObject.set("traceinput", inputContent);

                        // 设置父字段
                        dynamicObject.set("name", dynamicObject.get("createorg.name"));
                        dynamicObject.set("chatsessionid", dynamicObject.get("creator.name"));

                        newCollection.add(dynamicObject);
                        dataCount++;
                    }


                }
            }
            return newCollection;
        }

        public String buildProperties() {
            // Besides the stored trace fields, this includes the derived fields set in
            // CustomPageByDynamicObjectCollection and the related-name fields read there. Any
            // field getData reads or sets must be listed here or the loaded objects will not carry
            // it.
            String traceProperties = StringUtils.join(new String[] {
                    "traceid", "sessionid", "appid", "cloudid", "userid", "createtime", "tracetoken", "tracelatency", "traceinput",
                    "name", "chatsessionid", "createorg.name", "creator.name"
            }, ",");
            // The step fields are loaded through entryentity so each record's step collection
            // holds the tokens, inputs and times used for the derived values.
            String stepProperties = StringUtils.join(new String[] {
                    String.format("%s.%s", "entryentity", "totaltoken"),
                    String.format("%s.%s", "entryentity", "stepinput_tag"),
                    String.format("%s.%s", "entryentity", "stepinput"),
                    String.format("%s.%s", "entryentity", "stepbegintime"),
                    String.format("%s.%s", "entryentity", "stepfinishtime")
            }, ",");
            return StringUtils.join(new String[]{
                    traceProperties, stepProperties
            }, ",");

        }


    }

}
