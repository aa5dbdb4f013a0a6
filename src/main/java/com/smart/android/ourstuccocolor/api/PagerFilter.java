/*
 * Paging and filter settings for list queries, which fastjson serializes through the getters into
 * the request body. By default a query asks for page 1 of 20 rows with no condition and no sort
 * field.
 */
package com.smart.android.ourstuccocolor.api;

/**
 * 列表查询条件：strWhere 为服务器的条件语句（# 作字符串引号，引号内 ## 为一个 #），sortDirection 0 升序 / 1 降序，pageIndex 从 1 开始
 */
public class PagerFilter {
    /**
     * An empty string means no condition; GetDeviceListActivity puts a condition such as
     * OrgNum=#02# and ClientNum=#<user number># here.
     */
    private String strWhere = "";
    private String sortField = "";
    private int sortDirection = 0;
    private int pageSize = 20;
    private int pageIndex = 1;

    public String getStrWhere() {
        return strWhere;
    }

    public void setStrWhere(String strWhere) {
        this.strWhere = strWhere;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public int getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
