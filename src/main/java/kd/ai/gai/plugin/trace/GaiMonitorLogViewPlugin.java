/*
 * Shows an AI session log as a tree of session, trace and step nodes, and renders the selected
 * node's details into labels and a custom script-driven control. On open, afterCreateNewData reads
 * the origin and id parameters, resolves them to a session id, and builds a TraceNode tree from
 * SessionLogUtil query results. showTree draws that tree into the TreeView and caches each node's
 * parent, name and type in TracePageCache under "tree_node_" plus the node id. Tree clicks,
 * keyword search and events from the custom control all read that cache, so showTree must run
 * before they do. Search rebuilds the tree from the origin and id kept in the page cache. The
 * TracePageCache is created in initialize, saved in destory and released in pageRelease.
 */
package kd.ai.gai.plugin.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.trace.cache.TracePageCache;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.TraceNode;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the tree's node-click listener and the search box's enter listener in
 * registerListener, and handles events from the custom control in customEvent.
 */
public class GaiMonitorLogViewPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Holds cached node JSON for this page, keyed by the view's page id; initialize creates it and
     * showTree and addTreeNodes fill it.
     */
    private TracePageCache cache;

    public TracePageCache getCache() {
        return cache;
    }

    /**
     * 树结构对应的控件
     */
    public static final String KEY_TREEVIEW = "treeviewap";

    /**
     * 顶部按钮
     */
    public static final String TOOLBAR = "toolbarap";

    /**
     * 树结构上方搜索框
     */
    public static final String TREE_SEARCH_CONTROL = "searchap";

    /**
     * 缓存
     */
    public static final String TRACE_CACHE_KEY = "trace_cache";

    /**
     * 自定义控件,渲染trace相关信息
     */
    private static final String CUSTOM_CONTROL_TRACE ="ai_gai_monitor_trace";

    /**
     * Label control keys are built as prefix plus field suffix, for example "session_" + "latency"
     * gives "session_latency", and "trace_" + "latency" gives "trace_latency".
     */
    public static String LABEL_SESSION_PRE = "session_";
    public static String LABEL_TRACE_PRE = "trace_";
    public static String LABEL_STEP_PRE = "step_";

    public static String LABEL_SESSION_ID = "sessionid";
    public static String LABEL_TRACE_ID = "traceid";
    public static String LABEL_CLOUD_NAME = "cloudname";
    public static String LABEL_APP_NAME = "appname";
    public static String LABEL_TRACENUM = "tracenum";
    public static String LABEL_TOTAL_TOKEN = "totaltoken";
    public static String LABEL_LATENCY = "latency";
    public static String LABEL_CREATEORG = "createorg";
    public static String LABEL_USERID = "userid";
    public static String LABEL_CREATE_TIME = "createtime";

    /**
     * These step keys already carry the "step_" prefix, so showStepLabelInfo passes them to
     * getControl as they are, without String.format.
     */
    public static String LABEL_STEPID = "step_stepid";
    public static String LABEL_GPT_PROCESS = "step_gpt_process";
    public static String LABEL_GPT_PROCESS_NODE = "step_gpt_process_node";
    public static String LABEL_STEP_TYPE = "step_steptype";
    public static String LABEL_STEP_MODELNAME = "step_modelname";

    /**
     * Detail panel containers; each show*Detail method makes its own panel visible and hides the
     * other two, so only one panel shows at a time.
     */
    public static String SESSION_AP = "session_ap";
    public static String TRACE_AP = "trace_ap";
    public static String STEP_AP = "step_ap";


    /**
     * customEvent acts on an event only when it comes from the CUSTOM_CONTROL_TRACE control and
     * carries this event name.
     */
    private static final String CUSTOM_EVENT_TRACE_VIEW = "showTraceView";

    /**
     * 树节点相关信息缓存key前缀
     */
    private static final String TREE_NODE_CACHE_PRE = "tree_node_";

    /**
     * 树结构,后续操作需要在树结构的基础上进行（搜索等）
     */
    public TraceNode tree = new TraceNode();


    /**
     * Creates the cache only when the field is still null, so a repeated initialize keeps the
     * existing instance; tying it to the page id scopes the cached nodes to this view.
     */
    @Override
    public void initialize() {
        super.initialize();
        //用于缓存树结构信息
        if (this.cache == null) {
            this.cache = new TracePageCache(this.getView().getPageId());
        }
    }

    /**
     * Saves pending cache writes when the plugin is torn down, so node entries stored during this
     * request are kept for later clicks and searches.
     */
    @Override
    public void destory() {
        super.destory();
        if (this.cache != null) {
            this.cache.saveChanges();
        }
    }

    /**
     * Releases the page's cache when the page is released.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (this.cache != null) {
            this.cache.release();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The tree click events handled in treeNodeClick come from this listener.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);


        addItemClickListeners(TOOLBAR);

        // Pressing enter in the search box calls search(SearchEnterEvent).
        Search search = this.getControl(TREE_SEARCH_CONTROL);
        search.addEnterListener(this);
    }

    /**
     * Validates the origin and id parameters, builds the tree for the whole session, saves origin
     * and id for later searches, then focuses and shows the node the view was opened for.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 标记从哪里打开，是会话还是trace
        String origin = formShowParameter.getCustomParam("origin");
        // traceid或者session id
        Long id = formShowParameter.getCustomParam("id");

        // An empty origin stops the load with an error, before any tree is built or parameters are
        // cached.
        if (StringUtils.isEmpty(origin)) {
            this.getView().showErrorNotification("缺少origin参数");
            return;
        }
        // An id of 0 counts as missing, just like null.
        if (id == null || id == 0) {
            this.getView().showErrorNotification("缺少id参数");
            return;
        }

        QFilter filter = null;

        // For origin "session" the id is already the session id; the comparison ignores case, so
        // "Session" also matches.
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            filter = new QFilter("sessionid", "=", id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            // 根据traceid找到sessionid
            long sessionId = findSessionIdByTrace(id);
            filter = new QFilter("sessionid", "=", sessionId);
        } else {
            // Any other origin returns here without building a tree or caching the parameters.
            return;
        }

        // 树结构默认按sessionid，traceid，step顺序排列
        // 如果是会话ID的话，则默认居中到会话节点；如果是traceId的话，则默认居中到traceId
        initTraceTree(new QFilter[]{filter});
        //缓存traceid或者sessionid以供搜索的时候使用
        Map<String, Object> data = new HashMap<>();
        // Origin and id are saved as JSON in the page cache so getQFilterCache can rebuild the
        // same filter when a search runs.
        data.put("id", id);
        data.put("origin", origin);
        this.getView().getPageCache().put(TRACE_CACHE_KEY, JSONObject.toJSONString(data));

        // Tree node ids are the id values as strings, so the opening session or trace node can be
        // focused directly by its id.
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            focusNode(String.valueOf(id));
            // 默认展示会话的详情
            showSessionDetail(id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            // For trace origin the focused node is the trace node, which sits under the session
            // root.
            focusNode(String.valueOf(id));
            // 默认展示trace的详情
            showTraceDetail(id);
        }

    }

    /**
     * 根据traceid获取sessionid
     *
     * @param traceId
     */
    private long findSessionIdByTrace(long traceId) {
        // Looks up the trace row by traceid and returns its sessionid, or 0 when no row matches.
        QFilter qFilter = new QFilter("traceid", "=", traceId);
        DynamicObject dynamicObject = SessionLogUtil.queryTraceDetail(new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return 0;
        }
        return dynamicObject.getLong("sessionid");
    }

    /**
     * On an empty result this shows an error and returns before showTree, so the TreeView keeps
     * whatever nodes it already showed.
     */
    private void initTraceTree(QFilter[] filters) {
        // Replaces this page's tree that keyword search walks.
        tree = buildTraceTree(filters);
        if (tree == null) {
            this.getView().showErrorNotification("没有找到对应的日志");
            return;
        }
        //渲染树结构
        showTree(tree);
    }


    /**
     * 渲染树结构
     *
     * @param tree
     */
    public void showTree(TraceNode tree) {
        // Clears the TreeView, adds the root session node, then adds all descendants through
        // addTreeNodes, caching each node's JSON along the way.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        //首先要把树中原有节点全部删除，然后再重新添加
        treeView.deleteAllNodes();

        //处理根节点
        TreeNode root = new TreeNode("", tree.getNodeId(), tree.getDisplayName());
        // The root's parent id is the empty string, and its type is always SESSION, both in the
        // node data and in its cache entry.
        Map<String, String> data = new HashMap<>();
        data.put("nodeType", Constant.NodeType.SESSION.toString());
        root.setData(data);

        // This root entry lets treeNodeClick find the SESSION type when the root is clicked.
        JSONObject rootNodeData = buildTreeNode("", tree.getNodeId(), tree.getDisplayName(), Constant.NodeType.SESSION.toString());
        // 缓存根节点信息
        getCache().put(String.format("%s%s", TREE_NODE_CACHE_PRE, tree.getNodeId()), JSONObject.toJSONString(rootNodeData));


        // The root is added opened and marked expanded, so its trace children show at once.
        root.setIsOpened(Boolean.TRUE);
        treeView.addNode(root);
        treeView.setRootVisible(Boolean.TRUE);

        addTreeNodes(root, tree.getNodeId(), tree.getChilds());
        root.setExpend(Boolean.TRUE);
    }


    /**
     * 递归的方式展开树结构的组织
     *
     * @param parentTreeNode
     * @param parentNodeId
     * @param nodes
     */
    public void addTreeNodes(TreeNode parentTreeNode, String parentNodeId, List<TraceNode> nodes) {
        // Walks the children depth first; each child becomes a TreeNode under parentTreeNode, and
        // its cache entry records parentNodeId, which focusNodes later uses to expand the right
        // parent.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        //遍历节点
        nodes.stream().forEach(new Consumer<TraceNode>() {
            @Override
            public void accept(TraceNode node) {
                String nodeId = node.getNodeId();
                String nodeType = node.getNodeType();
                String displayName = node.getDisplayName();

                //指定父节点ID渲染节点
                TreeNode treeNode = new TreeNode(parentNodeId, nodeId, displayName);

                //设置树severData，记录节点类型
                Map<String, String> data = new HashMap<>();
                // The node type is stored in the TreeNode data and in the cache entry; the click,
                // search and highlight code read it from the cache.
                data.put("nodeType", nodeType);
                treeNode.setData(data);

                //属于的父节点
                parentTreeNode.addChild(treeNode);

                //缓存节点信息
                JSONObject treeNodeData = buildTreeNode(parentNodeId, nodeId, displayName, nodeType);
                //缓存节点树的相关信息
                getCache().put(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId), JSONObject.toJSONString(treeNodeData));

                //递归子节点
                List<TraceNode> subNodes = node.getChilds();
                // Recursion stops at nodes with no children, which are the steps in the trees
                // built by buildTraceTree.
                if (subNodes != null && subNodes.size() > 0) {
                    addTreeNodes(treeNode, nodeId, subNodes);
                }
            }
        });

    }

    /**
     * 树节点信息缓存
     *
     * @param parentNodeId
     * @param nodeId
     * @param nodeName
     * @param nodeType
     * @return
     */
    private JSONObject buildTreeNode(String parentNodeId, String nodeId, String nodeName, String nodeType) {
        // The four keys written here are the ones read back later: focusNodes uses nodeName and
        // parentNodeId, and search and treeNodeClick use nodeType.
        JSONObject data = new JSONObject();
        data.put("parentNodeId", parentNodeId);
        data.put("nodeId", nodeId);
        data.put("nodeName", nodeName);
        data.put("nodeType", nodeType);

        return data;
    }

    /**
     * Each trace row gives one trace node with its steps as children; trace nodes are grouped
     * under session nodes found with nodes.contains and nodes.indexOf, so the grouping follows
     * TraceNode's equals.
     */
    private TraceNode buildTraceTree(QFilter[] filters) {
        //sessionid会话id，traceid，stepid

        // 1、先加载traces；
        DynamicObject[] tracesObjects = SessionLogUtil.querySessionTraces(filters);

        List<TraceNode> nodes = new ArrayList<>();

        if (tracesObjects != null && tracesObjects.length > 0) {

            Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    // 每条记录可能是不同的sessionId、traceId的组合

                    String sessionId = String.valueOf(dynamicObject.getLong("sessionid"));
                    String traceId = String.valueOf(dynamicObject.getLong("traceid"));

                    TraceNode sessionNode = new TraceNode(sessionId, sessionId);//根节点的父ID为空
                    sessionNode.setNodeType(Constant.NodeType.SESSION.toString());
                    sessionNode.setDisplayName(String.format("会话（ID:%s）", sessionId));

                    TraceNode traceNode = new TraceNode(traceId, traceId, sessionId, Constant.NodeType.TRACE.toString());
                    traceNode.setDisplayName(String.format("Trace（ID:%s）", traceId));

                    // The first row of a session creates its session node; later rows with an
                    // equal session node only add their trace to the node already in the list.
                    if (!nodes.contains(sessionNode)) {
                        // 如果不存在会话节点
                        sessionNode.getChilds().add(traceNode);
                        nodes.add(sessionNode);
                    } else {
                        // 如果已经存在，则只更新 traceNode
                        nodes.get(nodes.indexOf(sessionNode)).getChilds().add(traceNode);
                    }

                    //2、取出traces集合中的step
                    DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");
                    //使用数据库中的id排序来替代步骤的执行顺序
                    steps.sort(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return Long.compare(o1.getLong("id"), o2.getLong("id"));
                        }
                    });
                    for (DynamicObject step : steps) {
                        // 每一个step作为子节点
                        String stepId = String.valueOf(step.getLong("stepid"));
                        String stepType = step.getString("steptype");

                        // A step node's parent is its trace id, which matches the TreeNode parent
                        // addTreeNodes builds for it.
                        TraceNode stepNode = new TraceNode(stepId, stepType, traceId, Constant.NodeType.STEP.toString());
                        // The label is the step type's readable name followed by the raw type in
                        // parentheses, which gives keyword search a match on either one.
                        stepNode.setDisplayName(String.format("%s(%s)", Constant.StepType.getStepTypeName(stepType), stepType));

                        // 每个stepNode都需要属于特定的traceNode;

                        traceNode.getChilds().add(stepNode);

                    }


                }
            });

        }

        // Only the first top-level node is returned. Every caller filters on a single sessionid,
        // so all rows share one session. If no trace row matches, there is no tree: null.
        return nodes.isEmpty() ? null : nodes.get(0);
    }


    /**
     * 搜索事件回车
     * searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 触发搜索事件
        String text = searchEnterEvent.getText();
        // An empty search text only reloads the tree, which also clears any highlight left from an
        // earlier search.
        if (StringUtils.isEmpty(text)) {
            // 直接重新加载原来的树
            QFilter filter = getQFilterCache();
            //重新加载树
            initTraceTree(new QFilter[]{filter});
            return;
        }
        // The tree is reloaded before matching so that old highlight colors are cleared and the
        // cache entries match the nodes being searched.
        QFilter filter = getQFilterCache();
        //重新加载树
        initTraceTree(new QFilter[]{filter});
        //遍历树,根据关键字模糊搜索,命中之后居中树节点
        List<String> nodes = searchTraceNodeByKeywords(text);
        // With no matching step the reloaded tree is left as it is, with nothing focused.
        if (nodes.isEmpty()) {
            return;
        }
        //居中节点
        focusNodes(nodes);
    }



    /**
     * 定位到某个树节点上
     *
     * @param nodeId
     */
    private void focusNode(String nodeId) {
        // A TreeNode carrying only the id is enough for TreeView.focusNode to find the node.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        TreeNode node = new TreeNode();
        node.setId(nodeId);
        treeView.focusNode(node);
    }

    /**
     * 定位到树节点上
     *
     * @param nodes
     */
    private void focusNodes(List<String> nodes) {
        // For each matching id it reads the cached name and parent, re-sends the node with the
        // same text in a highlight color, expands every parent so nested steps can be seen, and
        // then sends all updates at once.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        //定位节点
        if (!nodes.isEmpty()) {

            List<TreeNode> updates = new ArrayList<>(nodes.size());
            // 找到对应的节点的父节点
            List<String> parents = new ArrayList<>(nodes.size());
            for (String nodeId : nodes) {
                //从缓存中获取节点信息
                String nodeJson = getCache().get(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId));
                JSONObject nodeData = JSONObject.parseObject(nodeJson);
                String nodeName = nodeData.getString("nodeName");
                String parentNodeId = nodeData.getString("parentNodeId");

                // A parent appears once for each matching child, so a trace with two matching
                // steps is expanded twice.
                parents.add(parentNodeId);
                //修改树节点名称
                TreeNode treeNode = new TreeNode();
                treeNode.setId(nodeId);
                treeNode.setText(nodeName);

                // Only the color changes, because the text is set back to the cached name.
                treeNode.setColor("#5582F3");
                updates.add(treeNode);
            }

            // 展开节点
            parents.stream().forEach((node) -> {
                treeView.expand(node);
            });

            //高亮目录树节点
            treeView.updateNodes(updates);
        }
    }


    /**
     * @param key 搜索关键字
     */
    public List<String> searchTraceNodeByKeywords(String key) {
        // The search starts at the root's children, so the root session node itself is never
        // tested.
        List<String> res = new ArrayList<>();
        if (tree != null) {
            List<TraceNode> nodes = tree.getChilds();
            if (!nodes.isEmpty()) {
                res.addAll(searchTraceNodeByKeywords(key, nodes));
            }
        }
        return res;
    }

    /**
     * 根据关键字等信息搜索树节点
     *
     * @param key    搜索关键字
     * @param childs 遍历节点
     */
    public List<String> searchTraceNodeByKeywords(String key, List<TraceNode> childs) {
        // Preorder depth-first search: a node is tested before its children, so the ids come back
        // in tree order.
        List<String> res = new ArrayList<>();
        if (!childs.isEmpty()) {
            for (TraceNode node : childs) {
                String nodeName = node.getNodeName();
                String nodeId = node.getNodeId();
                String displayName = node.getDisplayName();

                // 只搜索step
                String nodeJson = getCache().get(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId));
                JSONObject nodeData = JSONObject.parseObject(nodeJson);
                String nodeType = nodeData.getString("nodeType");

                // Matching is a case-sensitive substring test on either the node name or the
                // display name, and only STEP nodes are added; sessions and traces are still
                // walked for their children.
                if ((nodeName.contains(key) || displayName.contains(key)) && StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.STEP.toString())) {
                    res.add(nodeId);
                }
                List<TraceNode> subs = node.getChilds();
                List<String> result = searchTraceNodeByKeywords(key, subs);
                res.addAll(result);
            }
        }
        return res;
    }

    private QFilter getQFilterCache() {
        // Reads the origin and id JSON saved by afterCreateNewData and rebuilds the same sessionid
        // filter from it.
        String filterJson = this.getView().getPageCache().get(TRACE_CACHE_KEY);
        Map data = JSONObject.parseObject(filterJson, HashMap.class);
        String origin = (String) data.get("origin");
        long id = (long) data.get("id");

        QFilter filter = null;
        if (StringUtils.equalsIgnoreCase(origin, "session")) {
            filter = new QFilter("sessionid", "=", id);
        } else if (StringUtils.equalsIgnoreCase(origin, "trace")) {
            // 根据traceid找到sessionid
            long sessionId = findSessionIdByTrace(id);
            // An origin other than session or trace leaves the filter null.
            filter = new QFilter("sessionid", "=", sessionId);
        }
        return filter;
    }

    /**
     * 树节点点击事件
     *
     * @param evt treeNodeEvent treeNode单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // The source's key is checked so that only clicks on the log tree are handled.
        TreeView treeView = (TreeView) evt.getSource();
        if (StringUtils.equals(KEY_TREEVIEW, treeView.getKey())) {
            String nodeId = (String) evt.getNodeId();
            // 查看缓存中的详情
            String nodeJson = getCache().get(String.format("%s%s", TREE_NODE_CACHE_PRE, nodeId));
            // A node with no cache entry is ignored.
            if (StringUtils.isEmpty(nodeJson)) {
                return;
            }

            JSONObject nodeData = JSONObject.parseObject(nodeJson);
            // The cached type picks the detail view; the node id is parsed as a long, since all
            // session, trace and step ids were built from longs.
            String nodeType = nodeData.getString("nodeType");
            // 渲染对应的数据
            if (StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.SESSION.toString())) {
                showSessionDetail(Long.parseLong(nodeId));
            } else if (StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.TRACE.toString())) {
                showTraceDetail(Long.parseLong(nodeId));
            } else if (StringUtils.equalsIgnoreCase(nodeType, Constant.NodeType.STEP.toString())) {
                showStepDetail(Long.parseLong(nodeId));
            }
        }
    }

    /**
     * Builds one entry per trace, each holding the trace id, its creation date and a user message
     * and bot message made from the trace input and output, then fills the session labels and
     * sends the list to the custom control.
     */
    private void showSessionDetail(long sessionId) {
        // session
        this.getView().setVisible(Boolean.TRUE, SESSION_AP);
        //隐藏不需要的容器
        this.getView().setVisible(Boolean.FALSE, TRACE_AP, STEP_AP);

        JSONObject data = SessionLogUtil.querySessionDetail(sessionId);
        JSONArray sessionData = new JSONArray();
        Date sessionBeginDate = null;
        if (data != null && data.containsKey("traces")) {
            JSONArray traces = data.getJSONArray("traces");
            for (int i = 0; i < traces.size(); i++) {
                JSONObject trace = traces.getJSONObject(i);

                // The first trace's createtime becomes the session's start time, so this depends
                // on the order of the traces returned.
                if (i == 0) {
                    sessionBeginDate = trace.getDate("createtime");
                }

                JSONObject traceControl = new JSONObject();

                String traceInput = trace.getString("traceinput");
                String traceOutput = trace.getString("traceoutput");

                traceControl.put("traceId", trace.getString("traceid"));
                traceControl.put("date", trace.getDate("createtime"));
                //trace下的消息列表
                JSONArray messages = new JSONArray();
                traceControl.put("messages", messages);

                //消息
                JSONObject user = new JSONObject();
                user.put("sender", "user");
                user.put("text", traceInput);
                // The avatar comes from the session-level data, so every user message in the
                // session uses the same one.
                user.put("avatar", data.getString("avatar"));

                JSONObject bot = new JSONObject();
                bot.put("sender", "bot");
                bot.put("text", traceOutput);

                messages.add(user);
                messages.add(bot);

                //元组信息
                sessionData.add(traceControl);
            }

            // Overwrites createtime in the session data before showSessionLabelInfo reads it for
            // the create-time label.
            data.put("createtime", sessionBeginDate);
        }
        // With null data the labels are skipped, but the custom control is still sent an empty
        // list.
        showSessionLabelInfo(data);
        //渲染自定义控件
        showCustomControl(getCustomData(sessionData, Constant.LogType.SESSION.getKey()));
    }


    /**
     * 展示trace的会话详情
     *
     * @param traceId
     */
    private void showTraceDetail(long traceId) {
        // trace
        this.getView().setVisible(Boolean.TRUE, TRACE_AP);
        //隐藏不需要的容器
        this.getView().setVisible(Boolean.FALSE, SESSION_AP, STEP_AP);

        // The query result carries a traces array; only the entry whose traceid equals traceId is
        // used.
        JSONObject data = SessionLogUtil.queryTraceDetail(traceId);

        JSONArray traceData = new JSONArray();

        if (data != null && data.containsKey("traces")) {
            JSONArray traces = data.getJSONArray("traces");
            for (int i = 0; i < traces.size(); i++) {
                JSONObject trace = traces.getJSONObject(i);
                String tid = trace.getString("traceid");

                // The long id is compared as a string, so 1001 matches "1001".
                if (StringUtils.equalsIgnoreCase(String.valueOf(traceId), tid)) {
                    // 找到对应的traceid
                    JSONObject traceInputObj = new JSONObject();
                    // The custom control receives two entries, input and then output, with role
                    // names it expects.
                    traceInputObj.put("role", "input");
                    traceInputObj.put("content", trace.getString("traceinput"));
                    JSONObject traceOutputObj = new JSONObject();
                    traceOutputObj.put("role", "output");
                    traceOutputObj.put("content", trace.getString("traceoutput"));

                    traceData.add(traceInputObj);
                    traceData.add(traceOutputObj);

                    // Labels are filled only for the matching trace; if none matches they keep
                    // their previous text while the control gets an empty list.
                    showTraceLabelInfo(data, trace);
                }
            }
        }

        //渲染自定义控件
        showCustomControl(getCustomData(traceData, Constant.LogType.TRACE.getKey()));
    }

    /**
     * 展示step的步骤详情
     *
     * @param stepId
     */
    private void showStepDetail(long stepId) {
        // step
        this.getView().setVisible(Boolean.TRUE, STEP_AP);
        //隐藏不需要的容器
        this.getView().setVisible(Boolean.FALSE, TRACE_AP, SESSION_AP);

        // Sends four entries in the order input, output, tags, metadata; the metadata content
        // comes from the metadata_tag field.
        JSONObject data = SessionLogUtil.queryStepDetail(stepId);

        JSONArray stepData = new JSONArray();

        JSONObject stepInputObj = new JSONObject();
        stepInputObj.put("role", "input");
        stepInputObj.put("content", data.getString("stepinput"));
        JSONObject stepOutputObj = new JSONObject();
        stepOutputObj.put("role", "output");
        stepOutputObj.put("content", data.getString("stepoutput"));
        JSONObject stepMetadataObj = new JSONObject();
        stepMetadataObj.put("role", "metadata");
        stepMetadataObj.put("content", data.getString("metadata_tag"));
        JSONObject tagObj = new JSONObject();
        tagObj.put("role", "tags");
        tagObj.put("content", data.getString("tags"));

        stepData.add(stepInputObj);
        stepData.add(stepOutputObj);
        stepData.add(tagObj);
        stepData.add(stepMetadataObj);

        showStepLabelInfo(data);

        //渲染自定义控件
        showCustomControl(getCustomData(stepData, Constant.LogType.STEP.getKey()));
    }

    /**
     * Wraps the entry list with its log type key, which becomes the payload sent by
     * showCustomControl.
     */
    private JSONObject getCustomData(JSONArray cdata, String type) {
        JSONObject data = new JSONObject();

        data.put("data", cdata);
        data.put("type", type);//日志类型
        return data;
    }

    /**
     * 标签渲染-会话
     *
     * @param data
     */
    public void showSessionLabelInfo(JSONObject data) {
        // Each label key is the "session_" prefix plus a field suffix, and each label gets the
        // matching field from data.
        if (data == null) {
            return;
        }

        Label sessionLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_SESSION_ID));
        Label cloudLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_CLOUD_NAME));
        Label appLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_APP_NAME));
        Label traceLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_TRACENUM));
        Label tokenLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_TOTAL_TOKEN));
        Label latencyLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_LATENCY));
        Label createOrgLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_CREATEORG));
        Label userLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_USERID));
        Label createTimeLabel = this.getControl(String.format("%s%s", LABEL_SESSION_PRE, LABEL_CREATE_TIME));

        sessionLabel.setText(data.getString("sessionid"));
        appLabel.setText(data.getString("appid"));
        cloudLabel.setText(data.getString("cloudid"));

        traceLabel.setText(data.getString("tracenum"));
        tokenLabel.setText(data.getString("totaltoken"));
        // Latency is shown in seconds through formatLatency.
        latencyLabel.setText(formatLatency(data.getBigDecimal("latency")));

        createOrgLabel.setText(data.getString("createorg_name"));
        userLabel.setText(data.getString("username"));
        createTimeLabel.setText(data.getString("createtime"));
    }

    /**
     * App, cloud, organization and user come from the trace query's top-level data; token,
     * latency, id and create time come from the matched trace.
     */
    public void showTraceLabelInfo(JSONObject data, JSONObject trace) {
        if (data != null) {
            Label cloudLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_CLOUD_NAME));
            Label appLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_APP_NAME));
            Label tokenLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_TOTAL_TOKEN));
            Label latencyLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_LATENCY));

            Label createOrgLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_CREATEORG));
            Label userLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_USERID));

            appLabel.setText(data.getString("appid"));
            cloudLabel.setText(data.getString("cloudid"));

            tokenLabel.setText(trace.getString("totaltoken"));
            // This line reads trace even though only data is checked for null above.
            latencyLabel.setText(formatLatency(trace.getBigDecimal("latency")));

            createOrgLabel.setText(data.getString("createorg_name"));
            userLabel.setText(data.getString("username"));
        }

        if (trace != null) {
            // traceid,createtime
            Label traceLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_TRACE_ID));
            Label createTimeLabel = this.getControl(String.format("%s%s", LABEL_TRACE_PRE, LABEL_CREATE_TIME));

            createTimeLabel.setText(trace.getString("createtime"));
            traceLabel.setText(trace.getString("traceid"));
        }
    }

    /**
     * 展示级别-步骤
     *
     * @param data
     */
    public void showStepLabelInfo(JSONObject data) {
        // Fills the step panel labels from the step detail data.
        if (data == null) {
            return;
        }

        Label stepIdLabel = this.getControl(LABEL_STEPID);
        Label stepTypeLabel = this.getControl(LABEL_STEP_TYPE);
        Label gptProcessLabel = this.getControl(LABEL_GPT_PROCESS);
        Label gptProcessNodeLabel = this.getControl(LABEL_GPT_PROCESS_NODE);

        Label modelNameLabel = this.getControl(LABEL_STEP_MODELNAME);
        Label tokenLabel = this.getControl(String.format("%s%s", LABEL_STEP_PRE, LABEL_TOTAL_TOKEN));
        Label latencyLabel = this.getControl(String.format("%s%s", LABEL_STEP_PRE, LABEL_LATENCY));
        Label createTimeLabel = this.getControl(String.format("%s%s", LABEL_STEP_PRE, LABEL_CREATE_TIME));

        stepIdLabel.setText(data.getString("stepid"));
        // Shows the step type name followed by the raw type code, for example "name(code)".
        stepTypeLabel.setText(String.format("%s(%s)", data.getString("steptype_name"), data.getString("steptype")));
        gptProcessLabel.setText(data.getString("gptprocessname"));

        long gptNodeId = data.getLong("gptprocessnodeid");
        String gptNodeName = data.getString("gptprocessnodename");
        // Shows the process node name if one exists, otherwise its id, or an empty string when the
        // id is 0; an empty name with id 42 gives "42".
        gptProcessNodeLabel.setText(StringUtils.isEmpty(gptNodeName) ? (gptNodeId == 0 ? "" : String.valueOf(gptNodeId)) : gptNodeName);

        modelNameLabel.setText(data.getString("modelname"));
        tokenLabel.setText(data.getString("totaltoken"));
        latencyLabel.setText(formatLatency(data.getBigDecimal("latency")));
        createTimeLabel.setText(data.getString("step_createtime"));
    }

    /**
     * 转换时间格式
     *
     * @param latency
     * @return
     */
    private String formatLatency(BigDecimal latency) {
        // Treats latency as milliseconds and turns it into seconds with three decimals: 1234 gives
        // "1.234s", 1234.5678 gives "1.235s" (HALF_UP), and null or zero gives "0s".
        if (latency == null || BigDecimal.ZERO.compareTo(latency) == 0) {
            return String.format("%s%s", 0, "s");
        }
        // Dividing by 1000 always yields a finite decimal, so divide needs no rounding mode here;
        // setScale then rounds to three places.
        return String.format("%s%s", latency.divide(new BigDecimal("1000")).setScale(3, RoundingMode.HALF_UP), "s");
    }

    /**
     * 显示自定义控件，通过js的方式渲染
     */
    private void showCustomControl(JSONObject data) {
        // Builds the control payload: the control key serves as both chartType and containerId,
        // plus the current time in milliseconds, the detail JSON, the CREATE_NEW_DATA event name
        // and the page id.
        HashMap<String, Object> customData = new HashMap<String, Object>();
        //控件标识
        customData.put("chartType", CUSTOM_CONTROL_TRACE);
        customData.put("containerId", CUSTOM_CONTROL_TRACE);

        // 时间戳
        customData.put("timestamp", new Date().getTime());
        customData.put("data", data);
        customData.put("eventName", Constant.CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("pageId", this.getView().getPageId());
        CustomControl customControl = this.getControl(CUSTOM_CONTROL_TRACE);
        // Setting the data on the CUSTOM_CONTROL_TRACE control replaces its previous payload.
        customControl.setData(customData);

    }


    /**
     * 自定义控件-事件
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles only the showTraceView event from the trace control; its JSON arguments must
        // contain a traceId, and empty arguments or an empty traceId are ignored.
        super.customEvent(e);
        String controlKey = e.getKey();
        String eventName = e.getEventName();
        if (CUSTOM_CONTROL_TRACE.equals(controlKey) && CUSTOM_EVENT_TRACE_VIEW.equals(eventName)) {
            String args = e.getEventArgs();
            if (StringUtils.isEmpty(args)) {
                return;
            }
            JSONObject info = JSONObject.parseObject(args);
            if (info != null) {
                String traceId = info.getString("traceId");
                if (StringUtils.isEmpty(traceId)) {
                    return;
                }

                // Focuses the trace's tree node and shows its details, the same as clicking that
                // trace in the tree, but without any highlight.
                focusNode(traceId);
                //展示trace详情
                showTraceDetail(Long.parseLong(traceId));
            }
        }
    }

}
