/*
 * Shows gai_log records as a bill list of sessions, where each row groups all log rows that share
 * a sessionid, cloudid, appid, org and creator. initialize and registerListener wire the filter
 * container, the toolbar and the list to this plugin. beforeBindData swaps in
 * BillListDataProvider, whose getData does the grouping, paging and permission filtering.
 * filterContainerInit trims the filters down to creation time, adds a session ID fast filter and
 * preloads today's rows; click turns the chosen time option into QFilters and reloads the list. A
 * click on a session ID reads the primary key that getData stored and opens gai_log_view for that
 * session in a new tab.
 */
package kd.ai.gai.plugin.session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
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

import org.apache.commons.lang3.math.NumberUtils;

public class GaiSessionTabPlugin extends AbstractFormPlugin
		implements BeforeBindDataListener, FilterContainerInitListener, SearchClickListener, HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(GaiSessionTabPlugin.class);
	/**
	 * Control keys for the list, the filter container and the refresh toolbar item; they are
	 * looked up through getControl or compared with the clicked item key.
	 */
	private String SESSION_BILL_LIST = "sessionbilllist";
	private String SESSION_FILTER_CONTROL = "sessionfiltercontainerap";
	private String ITEM_CLICK_REFRESH = "sessionrefresh";

	@Override
	public void initialize() {
		super.initialize();
		// The filter container is looked up by key and skipped if absent; setBillFormId ties its
		// fields to the gai_log entity, and this plugin then handles both its init and search
		// events.
		FilterContainer filterContainer = this.getControl(SESSION_FILTER_CONTROL);
		if (filterContainer != null) {
			filterContainer.setBillFormId("gai_log");
			filterContainer.addFilterContainerInitListener(this);
			filterContainer.addSearchClickListener(this); // 绑定查询事件
		}
		// Unlike the filter container, the list is not null-checked; registering beforeBindData
		// here lets the custom data provider be installed before the list binds.
		BillList billList = this.getControl(SESSION_BILL_LIST);
		billList.addBeforeBindDataListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = this.getControl(SESSION_BILL_LIST);
		billList.addHyperClickListener(this); // 为会话列表添加超链接点击事件

		// Routes toolbar clicks from sessiontoolbarap to itemClick.
		this.addItemClickListeners("sessiontoolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String keyName = evt.getItemKey();
		// Only the refresh item is handled; updateView reloads the list, which runs
		// BillListDataProvider.getData again with the current filters.
		if (keyName.equals(ITEM_CLICK_REFRESH)) {
			BillList billList = this.getControl(SESSION_BILL_LIST);
			this.getView().updateView(billList.getKey());
		}
	}

	@Override
	public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
		super.beforeBindData(beforeBindDataEvent);
		BillList billList = this.getControl(SESSION_BILL_LIST);
		// Every later list load goes through BillListDataProvider instead of the default provider,
		// so rows are sessions rather than single gai_log records.
		billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
			@Override
			public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
				args.setListDataProvider(new BillListDataProvider());
			}
		});
	}

	@Override
	public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
		// 常用过滤条件中仅保留创建时间
		List<FilterColumn> commonFilterColumn = filterContainerInitEvent.getCommonFilterColumns();

		// 创建快速过滤条件中的会话ID字段：filtercolumnap2
		List<FilterColumn> fastFilterColumn = filterContainerInitEvent.getFastFilterColumns();
		// Reads the entity type from the first fast filter column before clearing, so that list
		// must hold at least one column here; the new session ID column reuses this type.
		MainEntityType mainEntityType = fastFilterColumn.get(0).getEntityType(); // 取默认过滤条件主实体
		fastFilterColumn.clear();

		List<FilterColumn> deleteFilters = new ArrayList<>();
		List<QFilter> listFilter = new ArrayList<>();
		// Marks every common column except createtime for removal; the removal happens after the
		// loop so the list is not changed while it is being streamed.
		commonFilterColumn.stream().forEach(new Consumer<FilterColumn>() {
			@Override
			public void accept(FilterColumn filterColumn) {
				if (!filterColumn.getFieldName().equals("createtime")) {
					deleteFilters.add(filterColumn);
				} else {// 过滤条件还需要准备默认的当天查询条件
					// Builds the span from midnight today up to, but not including, midnight
					// tomorrow, so the list opens on today's sessions.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					QFilter toDayQFilter = new QFilter("createtime", ">=", calendar.getTime());
					calendar.add(Calendar.DATE, 1);
					QFilter toDayEndQFilter = new QFilter("createtime", "<", calendar.getTime());
					QFilter andToDayFilter = toDayQFilter.and(toDayEndQFilter);
					listFilter.add(andToDayFilter);
				}
			}
		});

		commonFilterColumn.removeAll(deleteFilters);

		// java添加快速过滤条件
		FilterColumn sessionFastFilterColumn = new FilterColumn();
		sessionFastFilterColumn.setCaption(new LocaleString("会话ID"));
		sessionFastFilterColumn.setParentViewKey("fastsearchgridview");
		sessionFastFilterColumn.setEntityType(mainEntityType);
		// getData finds the session ID fast filter by its property and rewrites it into a
		// sessionid equality filter.
		sessionFastFilterColumn.setKey("filtercolumnap2");
		sessionFastFilterColumn.setFieldName("sessionid");
		fastFilterColumn.add(sessionFastFilterColumn);
		// If no createtime column was present, listFilter is empty and the list loads with only
		// the permission filter that getData adds.
		refreshSessionMetricListByFilters(listFilter);
	}

	/**
	 * Replaces the list's query filters, reloads it and clears the selection so no row chosen
	 * under the old filters stays selected.
	 */
	public void refreshSessionMetricListByFilters(List<QFilter> filters) {
		BillList billList = this.getControl(SESSION_BILL_LIST);
		FilterParameter filterParameter = new FilterParameter();
		filterParameter.setQFilters(filters);
		billList.setQueryFilterParameter(filterParameter);
		this.getView().updateView(billList.getKey());
		billList.clearSelection();
	}

	@Override
	public void click(SearchClickEvent searchClickEvent) {
		BillList billList = this.getControl(SESSION_BILL_LIST);
		Map<String, List<Object>> data = searchClickEvent.getCurrentCommonFilter();
		// Value holds one entry for a preset time option and two for a custom start and end, which
		// decides the branch below.
		int size = data.get("Value").size();
		// Fast filters such as the session ID are kept, and the time filter is appended to this
		// same list.
		List<QFilter> qFilters = searchClickEvent.getFastQFilters(); // 获取快速过滤条件
		// 若size小于2则说明不是自定义条件，则按照默认条件查询：创建时间
		if (size < 2) {
			if (data != null && !data.isEmpty()) {
				String fieldName = (String) data.get("FieldName").get(0);
				String value = "";
				// 说明普通过滤条件中，用户选的是创建时间
				if (fieldName.equals("createtime") && size == 1) {
					value = (String) data.get("Value").get(0);
					Calendar calendar = Calendar.getInstance();
					// Options not listed add nothing, so only the fast filters apply.
					switch (value) {
					case "13": // 时间过滤条件中的“当天”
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
					case "63": // 本月
						// Starts on the first day of this month at midnight and ends, exclusively,
						// on the first day of the next month, since add rolls the month and year
						// over.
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
					case "24": // 最近3月
						// Lower bound only: the moment three months before today, with no upper
						// limit on createtime.
						calendar.setTime(KDDateUtils.today());
						calendar.add(Calendar.MONTH, -3);
						QFilter lastThreeMonthQFilter = new QFilter(fieldName, ">=", calendar.getTime());
						qFilters.add(lastThreeMonthQFilter);
						break;
					default:
						break;
					}
				}
			}
		} else {
			// 自定义的时间区间过滤规则
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fieldName = (String) data.get("FieldName").get(0);
			List<Object> valueList = data.get("Value");
			String value1 = valueList.get(0).toString();
			// An empty first value means the range is incomplete, so no time filter is added.
			if (value1.equals("")) {
				// 说明只有一个时间，不进行任何动作
			} else {
				String value2 = valueList.get(1).toString();
				try {
					Date date1 = sdf.parse(value1);
					Date date2 = sdf.parse(value2);
					// 谁大作为上限，小的作为下限
					if (date1.compareTo(date2) > 0) {
						QFilter minFilter = new QFilter(fieldName, ">", date2);
						QFilter maxFilter = new QFilter(fieldName, "<", date1);
						QFilter resultQfilter = minFilter.and(maxFilter);
						qFilters.add(resultQfilter);
					} else {
						QFilter minFilter = new QFilter(fieldName, ">", date1);
						QFilter maxFilter = new QFilter(fieldName, "<", date2);
						QFilter resultQfilter = minFilter.and(maxFilter);
						qFilters.add(resultQfilter);
					}
				} catch (ParseException e) {
					// A value that does not fit yyyy-MM-dd HH:mm:ss is logged, and the search goes
					// on with the fast filters alone.
					logger.error("自定义日期过滤器异常...");
				}
			}
		}
		// The list is reloaded with the combined filters, and getData adds the permission rule on
		// top.
		FilterParameter filterParameter = new FilterParameter(qFilters, "desc");
		billList.setQueryFilterParameter(filterParameter);
		this.getView().updateView(billList.getKey());
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		if (StringUtils.equals(fieldName, "sessionid")) {
			BillList billList = (BillList) hyperLinkClickEvent.getSource();
			ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
			// The selected row's text form is stripped of brackets and double quotes to leave the
			// primary key, which getData set from a gai_log id.
			String pkId = selectedRow.toString().replace("[", "").replace("]", "").replaceAll("\"", "");
			DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "gai_log");
			// The session ID is read from the loaded record and passed to gai_log_view as id, with
			// origin marking that the view was opened from the session list.
			long sessionId = rowData.getLong("sessionid");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("gai_log_view");
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("id", sessionId);
			showParameter.setCustomParam("origin", "session");
			showParameter.setCaption(String.format("会话详情-%s", sessionId));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Produces the list's rows by grouping gai_log records into sessions; getData receives the
	 * pager's start offset and page size.
	 */
	public class BillListDataProvider extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			List<QFilter> qFilters = super.getQFilters();
			// 当前用户对gai_log的view权限过滤条件
			QFilter dataQFilter = PermissionServiceHelper.getOperationRuleFilter("gai", "gai_log", "view",
					new StringBuilder("无权限访问"));
			QFilter[] filters = null;
			int filterSize = qFilters.size();
			// Each case appends the view permission filter last, so the current user's data rule
			// applies on top of the list filters, however many there are.
			switch (filterSize) {
			case 0:
				filters = new QFilter[] { dataQFilter };
				break;
			case 1:
				// 快速过滤中的会话ID条件转换为sessionid过滤条件
				QFilter oneFilter = qFilters.get(0);
				String fieldName = oneFilter.getProperty();
				if (fieldName.equals("1")) { // 快速过滤条件中的“会话ID”
					String beforeValue = oneFilter.getValue().toString();
					// Keeps the text after the first '#', or the whole text if there is none, and
					// parses it as a long. For example, "x#42" gives 42. Text that is not numeric
					// gives 0, which matches no session.
					String value = beforeValue.substring(beforeValue.indexOf("#") + 1);
					QFilter sessionFilter = new QFilter("sessionid", "=", NumberUtils.toLong(value));
					filters = new QFilter[] { sessionFilter, dataQFilter };
				} else {
					filters = new QFilter[] { oneFilter, dataQFilter };
				}
				break;
			case 2:
				// 快速过滤中的会话ID条件转换为sessionid过滤条件
				List<QFilter> newQFilter = new ArrayList<>();
				// Same rewrite as the single-filter case, applied to each of the two filters while
				// keeping their order.
				for (int i = 0; i < qFilters.size(); i++) {
					fieldName = qFilters.get(i).getProperty();
					if (fieldName.equals("1")) {
						String beforeValue = qFilters.get(i).getValue().toString();
						String value = beforeValue.substring(beforeValue.indexOf("#") + 1);
						QFilter sessionFilter = new QFilter("sessionid", "=", NumberUtils.toLong(value));
						newQFilter.add(sessionFilter);
					} else {
						newQFilter.add(qFilters.get(i));
					}
				}
				filters = new QFilter[] { newQFilter.get(0), newQFilter.get(1), dataQFilter };
				break;
			case 3:
			default:
				// 快速过滤中的会话ID条件转换为sessionid过滤条件
				List<QFilter> threeQFilter = new ArrayList<>();
				// For three or more filters the rewrite runs over all of them, and the permission
				// filter is appended after them.
				for (int i = 0; i < filterSize; i++) {
					String threeFieldName = qFilters.get(i).getProperty();
					if (threeFieldName.equals("1")) {
						String beforeValue = qFilters.get(i).getValue().toString();
						String value = beforeValue.substring(beforeValue.indexOf("#") + 1);
						QFilter sessionFilter = new QFilter("sessionid", "=", NumberUtils.toLong(value));
						threeQFilter.add(sessionFilter);
					} else {
						threeQFilter.add(qFilters.get(i));
					}
				}
				threeQFilter.add(dataQFilter);
				filters = threeQFilter.toArray(new QFilter[0]);
				break;
			}

			// 创建要转换的数据集的dataset
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_log",
					"sessionid, cloudid, appid,createtime,createorg.name,creator.name ", filters,
					"createtime desc");
			// Groups rows by session, cloud, app, org and creator; tracenum counts the log rows in
			// each group and createtime becomes the earliest one, which orders sessions newest
			// first.
			String sql = "select sessionid, cloudid, appid,createorg.name,creator.name,count(1) as tracenum,min(createtime) as createtime  group by sessionid, cloudid, appid,createorg.name,creator.name org order by createtime desc";
			// 按会话聚合链路数据
			DataSet metricDataSet = dataSet.executeSql(sql).orderBy(new String[] { "createtime desc" });
			// Counting runs on a copy, and metricDataSet is read afterwards for the page rows;
			// totalSize is the number of sessions, not of log rows.
			DataSet countDataset = metricDataSet.copy();
			int totalSize = countDataset.count("sessionid", false);

			// If start lies at or past the end, the list jumps to the last page. For example,
			// with totalSize 25 and limit 10, page is 2, start becomes 20 and page index 3 shows
			// sessions 21 to 25; with totalSize 20, page is 1 and sessions 11 to 20 are shown.
			if (start >= totalSize) {
				// 输入页码大于总页码时，刷新为最后一页
				double pageHandle = (totalSize - 1) / limit;
				// Since (totalSize - 1) / limit is integer division, page is the zero-based index
				// of the last page; with totalSize 0 it is 0 and start becomes 0.
				int page = (int) Math.ceil(pageHandle);
				// 页码只与会话数据有关，为新的起始计数
				start = page * limit;
				BillList billList = GaiSessionTabPlugin.this.getControl(SESSION_BILL_LIST);
				// The pager index is one-based, hence page + 1.
				billList.getEntryState().setCurrentPageIndex(page + 1);
			}

			// dataset转换为dynamicObjectCollection
			DynamicObjectCollection resultCollection = datasetToDynamicObjectCollection(metricDataSet, start, limit);
			// The data sets are closed only after the page rows have been copied out into
			// resultCollection.
			countDataset.close();
			metricDataSet.close();
			dataSet.close();
			// Each session row gets the id of one gai_log record with its sessionid, and
			// hyperLinkClick loads that record to find the session again.
			for (DynamicObject dynamicObject : resultCollection) {
				long sessionid = (Long) dynamicObject.get("sessionid");
				QFilter qFilter = new QFilter("sessionid", "=", sessionid);
				DynamicObject newObject = QueryServiceHelper.queryOne("gai_log", "id", qFilter.toArray());
				long pkId = (Long) newObject.get("id");
				dynamicObject.set("id", pkId); // 为会话ID的超链接准备真正的主键值
			}
			// With an empty page, the collection is replaced by a direct query for sessionid 1111,
			// while the data count stays totalSize.
			if (resultCollection.size() == 0) {
				// 无数据时按固定会话ID查询默认结果
				QFilter nullFilter = new QFilter("sessionid", "=", 1111);
				resultCollection = QueryServiceHelper.query("gai_log", "sessionid, cloudid, appid",
						nullFilter.toArray());
			}
			getQueryResult().setNumberFormatProvider(new NumberFormatProvider(new ArrayList<>(), resultCollection));
			getQueryResult().setCollection(resultCollection);
			// The data count is the session total, so the pager counts pages of sessions.
			getQueryResult().setDataCount(totalSize);// 会话总数

			return resultCollection;
		}

		/**
		 * Copies one page of rows: rows are numbered from 1, those up to start are skipped and at
		 * most limit are taken, so start 20 and limit 10 give rows 21 to 30.
		 */
		public DynamicObjectCollection datasetToDynamicObjectCollection(DataSet dataSet, int start, int limit) {
			Field[] fields = dataSet.getRowMeta().getFields();
			// 创建一个行数据集合
			DynamicObjectCollection collection = new DynamicObjectCollection();

			DynamicObject dynamicObject;
			// 获取行数据，转为动态实体
			int fieldLength = fields.length;
			// 当前查到第几条值了，用于判断是否可以放进collection
			int index = 0;
			int dataCount = 0;
			for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
				index++;
				Row rowData = iterator.next();
				if (index <= start) {
					continue;
				}
				// The limit check comes after the skip, so the loop stops on the first row past
				// the page without reading further.
				if (dataCount >= limit) {
					break;
				}
				// 将各列中数据对应放入dynamicObject
				dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_log");
				for (int i = 0; i < fieldLength; i++) {
					String key = fields[i].getName(); // dataset定义内每一列的字段名称
					// Org and creator names are stored in tracetoken and traceinput; other
					// columns, such as sessionid, tracenum and createtime, go to fields of the
					// same name.
					if (key.equals("createorg.name")) {
						dynamicObject.set("tracetoken", rowData.get(key));
					} else if (key.equals("creator.name")) {
						dynamicObject.set("traceinput", rowData.get(key));
					} else {
						Object value = rowData.get(key); // 得到key字段对应的值
						dynamicObject.set(key, value);
					}
				}
				collection.add(dynamicObject);
				dataCount++;
			}

			return collection;
		}

	}
}
