/*
 * Mutable bean for an upload. It carries what the front end reports (name, size, type, temporary
 * URL) and the values filled in after saving: the stored file id, URL, preview URL, purpose and
 * owning session.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 前端上传文件的信息：名称、大小、类型、临时地址；保存后另有文件 id、地址、预览地址，以及用途与所属会话
 */
public class FileMetadata {

    /**
     * Holds the owning chat session id (see setId); the saved file's own id is kept separately in
     * fileId.
     */
    private String id;
    private String name;
    private long fileSize;
    private String fileType;
    private String fileUrl;
    private String purpose;
    /**
     * Text id of the saved file, unlike the boxed Long id in FileInfo.
     */
    private String fileId;
    /**
     * Filled only after saving; null until set.
     */
    private String previewUrl;

    public String getId() {
        return id;
    }

    /**
     * 文件所属的会话 id
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
