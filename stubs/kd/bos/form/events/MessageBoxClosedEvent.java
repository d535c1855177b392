package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * Stand-in for the host platform: the answer to a confirm box, given to the plug-in that asked.
 */
public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
