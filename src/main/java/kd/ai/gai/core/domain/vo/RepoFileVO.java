/*
 * Immutable view of one document in a knowledge base: the owning repository id, document id, name,
 * type, size, processing status and storage path, all fixed at construction.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 知识库的文档：所属知识库、文档 id、名称、类型、大小、处理状态、文件服务中的路径
 */
public class RepoFileVO {

    private final long repoId;
    private final long fileId;
    private final String fileName;
    private final String fileType;
    /**
     * Held as an int, so it ranges up to Integer.MAX_VALUE, whereas the upload beans carry sizes
     * as long.
     */
    private final int fileSize;
    /**
     * Free text; no status values are checked here.
     */
    private final String fileStatus;
    private final String filePath;

    public RepoFileVO(long repoId, long fileId, String fileName, String fileType, int fileSize, String fileStatus, String filePath) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.fileStatus = fileStatus;
        this.filePath = filePath;
    }

    public long getRepoId() {
        return repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public String getFilePath() {
        return filePath;
    }
}
