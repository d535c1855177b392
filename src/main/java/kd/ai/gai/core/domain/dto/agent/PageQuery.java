/*
 * Mutable bean for keyset-style paging. It holds the page size (-1 means no paging), an optional
 * search key, the id of the previous page's last row (0 for the first page) and an optional id
 * filter.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * 分页查询：每页条数（-1 为不分页）、搜索关键字、上一页最后一条的 id（0 为第一页），以及只查的 id
 */
public class PageQuery {

    private int pageSize;
    private String searchKey;
    /**
     * Primitive long, so an unset value reads 0 and asks for the first page.
     */
    private long lasId;
    private List<Long> idList;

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

    /**
     * 只查这些 id，为空时不限
     */
    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public long getLasId() {
        return lasId;
    }

    public void setLasId(long lasId) {
        this.lasId = lasId;
    }
}
