/*
 * Contract for per-node reference handlers: list the outputs other nodes may reference, and
 * validate this node's incoming references, returning an empty string on success or failure
 * messages otherwise.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

public interface INodeRefrence {

    /**
     * 获取节点的输出参数
     *
     * @param config 配置数据
     * @return 输出参数
     */
    List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config);

    /**
     * 校验引用参数是否有效（是否存被删除，节点关系是否正常等情况）
     *
     * @return 空字符串:校验通过；otherwise:校验失败时,失败的信息
     */
    String validateInRefrenceParams();
}
