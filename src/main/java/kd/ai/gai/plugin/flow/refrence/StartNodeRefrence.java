/*
 * Turns the start node's input variables into references other nodes may use, letting the caller's
 * config hide the built-in system variables. Other names are offered whenever they are non-empty.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.utils.StringUtils;

public class StartNodeRefrence extends AbstractNodeRefrence {

    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        List<Var> inputVarList = ((Start) getNode()).getInputVars();
        // Sized to all input variables, but only names that pass the filters below are added, in
        // the order the start node declares them.
        List<RefrenceParam> refrenceParamList = new ArrayList<RefrenceParam>(inputVarList.size());
        for (Var item : inputVarList) {
            String name = item.getName();
            switch (name) {
                // The session id and the chat history are both gated by the same isAddChatHistory
                // flag.
                case "system.chat_sessionid":
                case "system.chat_history":
                    // Added only when the config asks for chat history; otherwise dropped without
                    // notice.
                    if (config.isAddChatHistory()) {
                        RefrenceParam param = RefrenceParam.create(getNode(), name);
                        refrenceParamList.add(param);
                    }
                    break;
                case "system.user_input":
                    // For example, with isAddUserInput false and one custom variable named city,
                    // the list holds just city.
                    if (config.isAddUserInput()) {
                        RefrenceParam param = RefrenceParam.create(getNode(), name);
                        refrenceParamList.add(param);
                    }
                    break;
                default:
                    // Any other non-empty name, system-prefixed or not, passes through unfiltered.
                    if (StringUtils.isNotEmpty(name)) {
                        refrenceParamList.add(RefrenceParam.create(getNode(), name));
                    }
                    break;
            }
        }
        return refrenceParamList;
    }

}
