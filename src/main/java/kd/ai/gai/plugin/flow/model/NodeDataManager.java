/*
 * Stores each node's configuration as JSON in the page cache under its own key, for example node 7
 * under "nodecache-7". add overwrites any entry for the same id, get parses it back or returns
 * null when nothing is stored, and the remove methods and clear delete entries. The process data
 * model is only held and handed out.
 */
package kd.ai.gai.plugin.flow.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.common.NodeConfigData;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

public class NodeDataManager {

    private static final String CACHEKEY_NODECACHE_PREFIX = "nodecache";

    private IPageCache pageCache;
    private IDataModel processModel;

    public IDataModel getProcessModel() {
        return processModel;
    }

    public NodeDataManager(IPageCache pageCache, IDataModel processModel) {
        this.pageCache = pageCache;
        this.processModel = processModel;
    }

    public void add(NodeConfigData data) {
        this.pageCache.put(getNodeCacheKey(data.getNodeId()), JSON.toJSONString(data));
    }

    public void clear() {
        Map<String, String> allCache = this.pageCache.getAll();
        List<String> toRemoveKeyList = new ArrayList<>(allCache.size());

        for (Map.Entry<String, String> entry : allCache.entrySet()) {
            // The test is on "nodecache" without the dash, so any other key that starts with those
            // letters is removed as well.
            if (entry.getKey().startsWith(CACHEKEY_NODECACHE_PREFIX)) {
                toRemoveKeyList.add(entry.getKey());
            }
        }

        this.pageCache.batchRemove(toRemoveKeyList);
    }

    public void remove(List<Integer> nodeIdList) {
        for (Integer nodeId : nodeIdList) {
            // A null element in the list throws NullPointerException when it is unboxed.
            remove(nodeId.intValue());
        }
    }

    public void remove(int nodeId) {
        this.pageCache.remove(getNodeCacheKey(nodeId));
    }

    public NodeConfigData get(int nodeId) {
        String sNodeConfigData = this.pageCache.get(getNodeCacheKey(nodeId));
        if (StringUtils.isNotEmpty(sNodeConfigData)) {
            return JSON.parseObject(sNodeConfigData, NodeConfigData.class);
        }
        return null;
    }

    private static String getNodeCacheKey(int nodeId) {
        return String.format("%s-%s", CACHEKEY_NODECACHE_PREFIX, nodeId);
    }
}
