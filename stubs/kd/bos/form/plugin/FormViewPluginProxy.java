package kd.bos.form.plugin;

import java.util.List;

/**
 * Stand-in for the host platform: a form's service that holds its plug-ins.
 */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
