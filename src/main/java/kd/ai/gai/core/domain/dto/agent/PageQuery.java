package kd.ai.gai.core.domain.dto.agent;

/**
 * 分页查询：每页条数、搜索关键字、上一页最后一条的 id（0 为第一页）
 */
public class PageQuery {

    private int pageSize;
    private String searchKey;
    private long lasId;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public long getLasId() {
        return lasId;
    }

    public void setLasId(long lasId) {
        this.lasId = lasId;
    }
}
