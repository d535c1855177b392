package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears uploads to an attachment panel.
 */
public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
