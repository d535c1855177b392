package host;

import kd.bos.ext.form.control.CustomControl;

/**
 * Stand-in for the host platform's WebSocket push: the server sends data to a custom control of an open page
 * outside of a request (the answer of a background task). It reaches the client log as the control's setData; a
 * page that has closed gets nothing.
 */
public class Push {
    public void pushToControl(String pageId, String controlKey, Object data) {
        FormView view = Host.view(pageId);
        if (view != null && view.isOpen()) {
            CustomControl control = view.getControl(controlKey);
            control.setData(data);
        }
    }
}
