/*
 * Mutable bean for a file uploaded in a chat after it has been saved: a numeric id, name, size,
 * type, storage URL and preview URL.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 对话中上传的文件：保存后有 id、文件服务中的地址与预览地址
 */
public class FileInfo {

    /**
     * Boxed, so it stays null until set, unlike fileSize.
     */
    private Long id;
    private String name;
    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long fileSize;
    private String fileType;
    private String fileUrl;
    private String previewUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
