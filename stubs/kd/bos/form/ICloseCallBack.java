package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Stand-in for the host platform: a class, named in a call back, that a child form calls when it closes; the
 * event's source is the controller of the page that opened the child.
 */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
