package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: a custom (script) control: the server sends it data; the events it sends back
 * reach the form's plug-ins as customEvent.
 */
public class CustomControl extends Control {
    public void setData(Object data) {
        host.FormView.of(view).send("setData", key, data);
    }
}
