/*
 * End node of a flow, holding the flow's output variables and the mapping from each output to an
 * upstream node's variable.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 结束节点：流程的输出参数，及输出参数取自哪个上游节点的哪个参数
 */
public class End extends Node {

    private List<Var> outputVars = new ArrayList<>();
    private List<VarMapper> outParamMap = new ArrayList<>();

    public End() {
        // Sets the type text to the text form of ProcessNodeType.End's value, so a new End reports
        // its type without further setup.
        setType(String.valueOf(ProcessNodeType.End.getValue()));
    }

    public List<Var> getOutputVars() {
        return outputVars;
    }

    public void setOutputVars(List<Var> outputVars) {
        this.outputVars = outputVars;
    }

    public List<VarMapper> getOutParamMap() {
        return outParamMap;
    }

    public void setOutParamMap(List<VarMapper> outParamMap) {
        this.outParamMap = outParamMap;
    }
}
