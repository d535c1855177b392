/*
 * Immutable page of results of any element type, with the last row's id as text for the next
 * request and a flag telling whether more rows follow.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * 分页结果：本页数据、本页最后一条的 id（取下一页用）、是否还有下一页
 */
public class PageResult<T> {

    private final List<T> list;
    /**
     * Text here, while PageQuery takes the last id as a long, so callers must convert it for the
     * next request.
     */
    private final String lastId;
    private final boolean hasMore;

    public PageResult(List<T> list, String lastId, boolean hasMore) {
        this.list = list;
        this.lastId = lastId;
        this.hasMore = hasMore;
    }

    public List<T> getList() {
        return list;
    }

    public String getLastId() {
        return lastId;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
