/*
 * Three entry points each build a FlowDesigner from the view, call one method on it and release it
 * in finally, so the designer is freed even when the call throws. Binding initialises the flow,
 * events from the flow control are handed on by name with their arguments, and a successful enable
 * or disable locks the flow.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.plugin.flow.FlowDesigner;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;

/**
 * 流程（gai_process）单据插件：打开时初始化流程模型，将流程设计器控件的事件交给 FlowDesigner 处理，
 * 启用、禁用后锁定或解锁设计器。每次请求结束释放编辑上下文。
 */
public class GaiProcessPlugin extends AbstractBillPlugIn {

    private static final String KEY_FLOW_CONTROL = "ai_gai_gpt_flow";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FlowDesigner flowDesigner = new FlowDesigner(this.getView());
        try {
            flowDesigner.initFlow();
        } finally {
            flowDesigner.release();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Events from any other control stop here after the base handling.
        if (!KEY_FLOW_CONTROL.equals(e.getKey())) {
            return;
        }
        FlowDesigner flowDesigner = new FlowDesigner(this.getView());
        try {
            flowDesigner.handleFlowEvent(e.getEventName(), e.getEventArgs());
        } finally {
            flowDesigner.release();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only a successful enable or disable reaches lockFlow; a failed operation leaves the
        // designer as it was.
        if (("enable".equals(operateKey) || "disable".equals(operateKey)) && e.getOperationResult().isSuccess()) {
            FlowDesigner flowDesigner = new FlowDesigner(this.getView());
            try {
                flowDesigner.lockFlow();
            } finally {
                flowDesigner.release();
            }
        }
    }
}
