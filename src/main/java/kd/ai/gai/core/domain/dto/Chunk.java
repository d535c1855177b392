/*
 * Immutable record of one stored document segment, set once through the constructor. pageId and
 * order together place a chunk within its file: page first, then its position on that page.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 知识库文档的分段：id、所属知识库与文档、页码、页内顺序、全文
 */
public class Chunk {

    private final long id;
    private final long repoId;
    private final long fileId;
    private final int pageId;
    private final int order;
    private final String content;

    public Chunk(long id, long repoId, long fileId, int pageId, int order, String content) {
        this.id = id;
        this.repoId = repoId;
        this.fileId = fileId;
        this.pageId = pageId;
        this.order = order;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public long getRepoId() {
        return repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public int getPageId() {
        return pageId;
    }

    public int getOrder() {
        return order;
    }

    public String getContent() {
        return content;
    }
}
