/*
 * Keeps a map of nodes by id that outlives one request by mirroring it as JSON in the page cache.
 * The constructor rebuilds the map from the cache, and addNode, addNodes and clear rewrite the
 * whole cached array after changing the map. Each cached entry holds the id, the node's runtime
 * class name and the node's own JSON, so a Node subclass comes back as that subclass. getNode and
 * getNodes read only the in-memory map.
 */
package kd.ai.gai.plugin.flow.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.instance.Instance;

public class DeleteDataManager {

    private static final String CACHEKEY_DELETE_NODE_MAP = "delete-node-map";
    private static final String CACHEKEY_DELETE_TRANSFER_MAP = "delete-transfer-map";

    private static final String JSONKEY_NODE_ID = "nodeId";
    private static final String JSONKEY_NODE_CLASSNAME = "nodeClassName";
    private static final String JSONKEY_NODE_VALUE = "value";

    private Map<Integer, Node> mapDeleteNode;
    private IPageCache pageCache;

    public DeleteDataManager(IPageCache pageCache) {
        this.pageCache = pageCache;
        this.mapDeleteNode = new HashMap<>(1);
        init();
    }

    /**
     * A missing or empty cache value leaves the map empty. Otherwise each entry's class is loaded
     * by name and its value parsed into that class. A class that cannot be found aborts
     * construction with a RuntimeException carrying the app name.
     */
    private void init() {
        String sdeleteNodeMapCache = pageCache.get(CACHEKEY_DELETE_NODE_MAP);
        if (StringUtils.isNotEmpty(sdeleteNodeMapCache)) {
            JSONArray jsonArrayDeleteNodes = JSON.parseArray(sdeleteNodeMapCache);
            for (int i = 0; i < jsonArrayDeleteNodes.size(); i++) {
                JSONObject jsonObject = jsonArrayDeleteNodes.getJSONObject(i);

                String sClassName = jsonObject.getString(JSONKEY_NODE_CLASSNAME);
                String sValue = jsonObject.getString(JSONKEY_NODE_VALUE);

                // A missing nodeId key gives null here, and unboxing it into int throws
                // NullPointerException.
                int nodeId = jsonObject.getInteger(JSONKEY_NODE_ID);

                Class<?> clazz = null;
                try {
                    clazz = Class.forName(sClassName);
                } catch (ClassNotFoundException ex) {
                    throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), sClassName), ex);
                }
                Object node = JSON.parseObject(sValue, clazz);
                this.mapDeleteNode.put(nodeId, (Node) node);
            }
        }
    }

    /**
     * A node whose id is already present replaces the earlier one. A null node is ignored and
     * nothing is saved.
     */
    public void addNode(Node node) {
        if (node == null) {
            return;
        }
        this.mapDeleteNode.put(node.getId(), node);
        save();
    }

    /**
     * A later node with a repeated id replaces an earlier one, and the cache is written once after
     * the loop rather than once per node.
     */
    public void addNodes(List<Node> nodes) {
        if (nodes.isEmpty()) {
            return;
        }

        for (Node node : nodes) {
            if (node == null) {
                return;
            }
            this.mapDeleteNode.put(node.getId(), node);
        }
        save();
    }

    /**
     * Matches the exact node type. The returned list is new, so editing it leaves the map
     * unchanged, though it holds the same node objects.
     */
    public List<Node> getNodes(ProcessNodeType processNodeType) {
        List<Node> nodeList = new ArrayList<>(this.mapDeleteNode.size());

        for (Map.Entry<Integer, Node> entry : this.mapDeleteNode.entrySet()) {
            Node node = entry.getValue();
            if (node.getNodeType() == processNodeType) {
                nodeList.add(node);
            }
        }

        return nodeList;
    }

    /**
     * Saves an empty JSON array rather than removing the key, and init reads that as zero entries.
     */
    public void clear() {
        this.mapDeleteNode.clear();
        save();
    }

    public Node getNode(int nodeId) {
        return this.mapDeleteNode.get(nodeId);
    }

    private void save() {
        JSONArray jsonNodeArray = new JSONArray();
        for (Map.Entry<Integer, Node> entry : this.mapDeleteNode.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSONKEY_NODE_ID, entry.getKey());
            jsonObject.put(JSONKEY_NODE_CLASSNAME, entry.getValue().getClass().getName());
            // The value is a JSON string nested inside the entry object, so init parses the array
            // first and then each value on its own.
            jsonObject.put(JSONKEY_NODE_VALUE, JSON.toJSONString(entry.getValue()));

            jsonNodeArray.add(jsonObject);
        }
        this.pageCache.put(CACHEKEY_DELETE_NODE_MAP, jsonNodeArray.toJSONString());
    }
}
