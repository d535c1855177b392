/*
 * Carries the outcome of resolving one input reference: the status chosen by the check, plus the
 * referenced node and parameter where the check sets them. The callers shown read the parameter
 * only for statuses other than NODE_NOTEXISTS.
 */
package kd.ai.gai.plugin.flow.refrence;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

public class RefrenceParamValidateResult {

    /**
     * Node the reference points to, as set by the validating code.
     */
    private Node refrenceNode;

    private RefrenceParam refrenceParam;

    /**
     * 错误信息:
     * 0-无错误；
     * 1-依赖节点不存在或被删除；
     * 2-依赖节点不是祖先节点；
     * 3-依赖节点的参数不存在；
     */
    private RefrenceParamValidateStatus status;

    public RefrenceParam getRefrenceParam() {
        return refrenceParam;
    }

    public RefrenceParamValidateStatus getStatus() {
        return status;
    }

    public Node getRefrenceNode() {
        return refrenceNode;
    }

    public void setRefrenceParam(RefrenceParam refrenceParam) {
        this.refrenceParam = refrenceParam;
    }

    public void setStatus(RefrenceParamValidateStatus status) {
        this.status = status;
    }

    public void setRefrenceNode(Node refrenceNode) {
        this.refrenceNode = refrenceNode;
    }
}
