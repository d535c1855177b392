/*
 * A reference handler for transfer nodes that exposes no output parameters and reports no input
 * problems. It implements the interface directly instead of the abstract base used by the other
 * node types, and keeps its transfer node and model service through setters.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.ai.gai.plugin.flow.services.ModelService;

public class TransferRefrence implements  INodeRefrence{

    private ModelService modelService;

    private Transfer transfer;

    public Transfer getTransfer() {
        return transfer;
    }

    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
    }

    protected ModelService getModelService() {
        return modelService;
    }

    public void setModelService(ModelService modelService) {
        this.modelService = modelService;
    }

    /**
     * An empty list means no downstream node can pick a value from a transfer.
     */
    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        return Collections.emptyList();
    }

    /**
     * An empty string is the same no-problem result the other handlers return.
     */
    @Override
    public String validateInRefrenceParams() {
        return "";
    }
}
