package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: named text variables handed to an operation's plug-ins.
 */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
