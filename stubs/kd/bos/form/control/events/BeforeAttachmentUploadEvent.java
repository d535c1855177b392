package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform: files are about to be uploaded to an attachment panel; a listener may cancel
 * some or all of them, with a message.
 */
public class BeforeAttachmentUploadEvent extends EventObject {
    private final List<Map<String, Object>> sourceAttachments;
    private final List<Map<String, Object>> cancelAttachments = new ArrayList<>();
    private boolean cancel;
    private String msg;

    public BeforeAttachmentUploadEvent(Object source, List<Map<String, Object>> sourceAttachments) {
        super(source);
        this.sourceAttachments = sourceAttachments;
    }

    public List<Map<String, Object>> getSourceAttachments() {
        return sourceAttachments;
    }

    public List<Map<String, Object>> getCancelAttachments() {
        return cancelAttachments;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
