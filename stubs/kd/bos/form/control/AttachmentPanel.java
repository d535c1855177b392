package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * Stand-in for the host platform: an attachment panel. An upload from the client is offered to the before-upload
 * listeners, held in the temp file cache, offered to the upload listeners, and kept in the panel's attachment
 * data (name, type, size, createdate, url) unless a listener cancels it.
 */
public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** The client uploads a file. */
    public void upload(String name, String type, byte[] content) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", name);
        attachment.put("type", type);
        attachment.put("size", content.length);
        attachment.put("createdate", System.currentTimeMillis());
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this, Collections.singletonList(attachment));
        beforeUploadListeners.forEach(listener -> listener.beforeAttachmentUpload(before));
        if (before.isCancel()) {
            host.FormView.of(view).send("uploadCancelled", key, before.getMsg());
            return;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        attachment.put("url", cache.saveAsUrl(name, content, 7200));
        UploadEvent event = new UploadEvent(this, new Object[]{attachment});
        uploadListeners.forEach(listener -> listener.upload(event));
        if (event.isCancel()) {
            cache.remove((String) attachment.get("url"));
            host.FormView.of(view).send("uploadCancelled", key, event.getCancelMsg());
            return;
        }
        attachments.add(attachment);
        host.FormView.of(view).send("upload", key, attachment);
    }
}
