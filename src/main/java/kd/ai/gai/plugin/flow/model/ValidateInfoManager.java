/*
 * Keeps per-node validation results for a flow across requests by storing two maps as JSON in the
 * page cache: node-level results, and results for the parameters a node references. The
 * constructor loads the stored maps, and the add methods collect fresh results into separate "new"
 * maps. getNodeValidateInfo and mergeAllValidateInfos combine a node's two kinds of result through
 * mergeOneNodeValidateInfo. mergeAllValidateInfos returns only the results that differ from the
 * stored state, then calls save, which folds the new maps into the stored ones and writes them
 * back. Callers are expected to add results first and then call mergeAllValidateInfos.
 */
package kd.ai.gai.plugin.flow.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

public class ValidateInfoManager {
    /**
     * Both keys are shared by initValidateInfos, save and clear, so changing one without the
     * others loses the stored state.
     */
    private static final String CACHEKEY_NODE_VALIDATE_INFO_MAP = "node_validate_info_map";
    private static final String CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP = "node_refrence_param_validate_info_map";
    // <节点ID，校验信息>
    private Map<Integer, NodeValidateInfo> nodeValidateInfoMap = new HashMap<>();
    // <节点ID，引用参数的校验信息>
    private Map<Integer, NodeValidateInfo> nodeRefrenceParamValidateInfoMap = new HashMap<>();
    // <节点ID，校验信息>
    private Map<Integer, NodeValidateInfo> newNodeValidateInfoMap = new HashMap<>();
    // <节点ID，引用参数的校验信息>
    private Map<Integer, NodeValidateInfo> newNodeRefrenceParamValidateInfoMap = new HashMap<>();
    // 页面缓存
    private IPageCache pageCache;

    /**
     * The cache is read at once, so state saved by an earlier instance on the same page is visible
     * before any add call.
     */
    public ValidateInfoManager(IPageCache pageCache) {
        this.pageCache = pageCache;
        this.initValidateInfos();
    }

    // 初始化信息，从缓存中读取
    private void initValidateInfos() {
        // 初始化 节点校验信息
        String sNodeValidateInfoCache = pageCache.get(CACHEKEY_NODE_VALIDATE_INFO_MAP);
        // A missing or empty cache entry leaves the map as the empty HashMap from its initializer.
        if (StringUtils.isNotEmpty(sNodeValidateInfoCache)) {
            // The TypeReference makes fastjson rebuild Integer keys from the JSON object's string
            // keys, so lookups by int node ID match.
            nodeValidateInfoMap = JSON.parseObject(sNodeValidateInfoCache, new TypeReference<Map<Integer, NodeValidateInfo>>() {
            });
        }
        // 初始化 引用参数校验信息
        String sNodeRefrenceParamValidateInfoCache = pageCache.get(CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP);
        if (StringUtils.isNotEmpty(sNodeRefrenceParamValidateInfoCache)) {
            nodeRefrenceParamValidateInfoMap = JSON.parseObject(sNodeRefrenceParamValidateInfoCache, new TypeReference<Map<Integer, NodeValidateInfo>>() {
            });
        }
    }

    // region 获取

    /**
     * 获取一个节点的的验证信息
     */
    public NodeValidateInfo getNodeValidateInfo(int nodeId) {
        // 节点信息
        NodeValidateInfo nodeValidateInfo = newNodeValidateInfoMap.getOrDefault(nodeId, null);
        // A result added in this request wins; the stored result is used only when none was added
        // for the node.
        if (nodeValidateInfo == null) {
            nodeValidateInfo = nodeValidateInfoMap.getOrDefault(nodeId, null);
        }

        // 引用参数信息
        NodeValidateInfo nodeRefrenceParamValidateInfo = nodeRefrenceParamValidateInfoMap.getOrDefault(nodeId, null);
        // Returns a copy, or null when neither map has an entry for the node.
        return mergeOneNodeValidateInfo(nodeValidateInfo, nodeRefrenceParamValidateInfo);
    }
    // endregion

    // region 添加信息
    public void addNodeValidateInfo(NodeValidateInfo newValidateInfo) {
        if (newValidateInfo == null) {
            return;
        }
        // 从老数据中获取
        NodeValidateInfo oldValidateInfo = newNodeValidateInfoMap.getOrDefault(newValidateInfo.getNodeId(), null);
        // A second result for the same node is merged with the first, using the new one as the
        // node side. If the new result passes, the earlier one is kept; if both fail, the messages
        // become "new\nold".
        if (oldValidateInfo != null) {
            newValidateInfo = mergeOneNodeValidateInfo(newValidateInfo, oldValidateInfo);
        }
        newNodeValidateInfoMap.put(newValidateInfo.getNodeId(), newValidateInfo);
    }

    public void addNodeRefrenceParamValidateInfo(NodeValidateInfo newValidateInfo) {
        if (newValidateInfo == null) {
            return;
        }
        // Unlike addNodeValidateInfo, a later result for the same node replaces the earlier one
        // outright.
        newNodeRefrenceParamValidateInfoMap.put(newValidateInfo.getNodeId(), newValidateInfo);
    }

    public void addNodeRefrenceParamValidateInfo(List<NodeValidateInfo> newValidateInfoList) {
        // Null elements are skipped by the single-item overload.
        for (NodeValidateInfo newValidateInfo : newValidateInfoList) {
            addNodeRefrenceParamValidateInfo(newValidateInfo);
        }
    }
    // endregion

    /**
     * 移除指定节点的信息 (所有包含)
     */
    public void remove(List<Integer> nodeIdList) {
        // Each ID is removed from all four maps and the state is saved after each one. An empty
        // list saves nothing.
        for (Integer nodeId : nodeIdList) {
            nodeValidateInfoMap.remove(nodeId);
            nodeRefrenceParamValidateInfoMap.remove(nodeId);
            newNodeValidateInfoMap.remove(nodeId);
            newNodeRefrenceParamValidateInfoMap.remove(nodeId);
            this.save();
        }
    }

    /**
     * 清理缓存
     */
    public void clear() {
        // Only the cache entries are removed. The in-memory maps keep their contents, so a later
        // save on this instance writes them back.
        pageCache.remove(CACHEKEY_NODE_VALIDATE_INFO_MAP);
        pageCache.remove(CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP);
    }

    /**
     * 合并所有校验信息
     */
    public List<NodeValidateInfo> mergeAllValidateInfos() {
        // Candidate list sized for the worst case, where no node appears in both new maps.
        List<NodeValidateInfo> mergeNodeValidateInfoList = new ArrayList<>(newNodeValidateInfoMap.size() + newNodeRefrenceParamValidateInfoMap.size());
        List<Integer> nodeIdList = new ArrayList<>(mergeNodeValidateInfoList.size());
        // 新中获取
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeValidateInfoMap.entrySet()) {
            NodeValidateInfo nodeValidateInfo = entry.getValue();
            int nodeId = entry.getKey();
            NodeValidateInfo nodeRefrenceParamValidateInfo = newNodeRefrenceParamValidateInfoMap.getOrDefault(nodeId, null);
            NodeValidateInfo mergeNodeValidateInfo = mergeOneNodeValidateInfo(nodeValidateInfo, nodeRefrenceParamValidateInfo);
            mergeNodeValidateInfoList.add(mergeNodeValidateInfo);
            nodeIdList.add(nodeId);
        }
        // 新的引用参数中不在整体校验结果中的
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeRefrenceParamValidateInfoMap.entrySet()) {
            NodeValidateInfo nodeRefrenceParamValidateInfo = entry.getValue();
            int nodeId = entry.getKey();
            if (nodeIdList.contains(nodeId) == false) {
                NodeValidateInfo mergeNodeValidateInfo = mergeOneNodeValidateInfo(nodeValidateInfoMap.getOrDefault(nodeId, null), nodeRefrenceParamValidateInfo);
                mergeNodeValidateInfoList.add(mergeNodeValidateInfo);
                nodeIdList.add(nodeId);
            }
        }

        ListIterator<NodeValidateInfo> listIterator = mergeNodeValidateInfoList.listIterator();
        while (listIterator.hasNext()) {
            NodeValidateInfo validateInfo = listIterator.next();
            // Rebuilds what this node's combined result was before this call, from the stored
            // maps, so only changes are reported.
            NodeValidateInfo oldMergeValidateInfo = mergeOneNodeValidateInfo(nodeValidateInfoMap.getOrDefault(validateInfo.getNodeId(), null), nodeRefrenceParamValidateInfoMap.getOrDefault(validateInfo.getNodeId(), null));

            // Nothing stored plus a passing result means nothing to report, so it is dropped. A
            // stored result is dropped when the status matches and either both pass or the
            // messages are equal. For example, a stored FAIL "x" and a new FAIL "x" are dropped,
            // but a new FAIL "y" is kept.
            if (oldMergeValidateInfo == null) {
                if (validateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                    listIterator.remove();
                }
            } else if (validateInfo.getStatus().equals(oldMergeValidateInfo.getStatus())
                    && (validateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue()) || validateInfo.getValidMessage().equals(oldMergeValidateInfo.getValidMessage()))) {
                listIterator.remove();
            }
        }
        // Saving must come after the comparison. Saving first would make every result equal to the
        // stored state and drop them all.
        this.save();
        return mergeNodeValidateInfoList;
    }

    /**
     * 合并一个节点的校验信息
     */
    private NodeValidateInfo mergeOneNodeValidateInfo(NodeValidateInfo nodeValidateInfo1, NodeValidateInfo nodeValidateInfo2) {
        // 复制防止干扰
        NodeValidateInfo nodeValidateInfo = nodeValidateInfo1 == null ? null : nodeValidateInfo1.copy();
        NodeValidateInfo nodeRefrenceParamValidateInfo = nodeValidateInfo2 == null ? null : nodeValidateInfo2.copy();

        // Either side being null returns the other, so the method returns null only when both
        // inputs are null. Copies keep callers from altering the maps' objects.
        if (nodeValidateInfo == null) {
            return nodeRefrenceParamValidateInfo;
        } else if (nodeRefrenceParamValidateInfo == null) {
            return nodeValidateInfo;
        }
        // 当前校验状态是通过的，则以引用参数检验信息为准
        if (nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            // A passing node-level result defers entirely to the reference result, whether that
            // result passes or fails.
            return nodeRefrenceParamValidateInfo;
        }
        // 节点校验和引用参数都存在不通过的情况，则合并信息
        else if (nodeRefrenceParamValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue()) == false) {
            // Both sides fail, so the messages are joined with a newline: "A" and "B" give "A\nB".
            String sValidMessage = String.format("%s\n%s", nodeValidateInfo.getValidMessage(), nodeRefrenceParamValidateInfo.getValidMessage());
            nodeValidateInfo.setValidMessage(sValidMessage);
        }
        // Reached when the node side fails and the reference side passes, or after joining; the
        // node-side copy is returned.
        return nodeValidateInfo;
    }

    // 保存状态到缓存
    private void save() {
        // 校验状态分析
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeValidateInfoMap.entrySet()) {
            // New node-level results overwrite stored ones. The new maps are not emptied, so they
            // keep accumulating for the life of this instance.
            nodeValidateInfoMap.put(entry.getKey(), entry.getValue());
        }
        // 引用参数校验状态分析
        List<Integer> removeKeyList = new ArrayList<>(newNodeRefrenceParamValidateInfoMap.size());
        // Each new reference result is copied, and those that pass are then removed. The stored
        // reference map thus holds only failures, and a passing result erases a stored failure for
        // that node.
        for (Map.Entry<Integer, NodeValidateInfo> entry : newNodeRefrenceParamValidateInfoMap.entrySet()) {
            nodeRefrenceParamValidateInfoMap.put(entry.getKey(), entry.getValue());
            // 去除全部是通过的情况
            if (entry.getValue().getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                removeKeyList.add(entry.getKey());
            }
        }
        for (Integer key : removeKeyList) {
            nodeRefrenceParamValidateInfoMap.remove(key);
        }

        // 更新到缓存
        pageCache.put(CACHEKEY_NODE_VALIDATE_INFO_MAP,JSON.toJSONString(nodeValidateInfoMap));
        // Both maps are written in full on every save.
        pageCache.put(CACHEKEY_NODE_REFRENCE_PARAM_VALIDATE_INFO_MAP,JSON.toJSONString(nodeRefrenceParamValidateInfoMap));
    }
}
