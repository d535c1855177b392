package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears uploads about to start on an attachment panel.
 */
public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent e);
}
