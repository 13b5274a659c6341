// Stand-in for the host framework that loads the plug-in: the response to a DSRequest.
package com.belvenix.datasource;

import java.util.List;
import java.util.Map;

public class DSResponse {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_VALIDATION_ERROR = -4;

    private final DataSource dataSource;
    private int status = STATUS_FAILURE;
    private Object data;
    private Map errors;
    private long totalRows, startRow, endRow;
    private int affectedRows;
    private boolean invalidateCache;

    public DSResponse(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() { return dataSource; }

    public void setSuccess() { status = STATUS_SUCCESS; }

    public void setStatus(int status) { this.status = status; }

    public int getStatus() { return status; }

    public void setErrors(Map errors) { this.errors = errors; }

    public Map getErrors() { return errors; }

    public void setData(Object data) { this.data = data; }

    public Object getData() { return data; }

    /** The data as a list: a single record becomes a one-element list. */
    public List getDataList() {
        if (data == null || data instanceof List) return (List) data;
        List list = new java.util.ArrayList();
        list.add(data);
        return list;
    }

    public void setTotalRows(long totalRows) { this.totalRows = totalRows; }

    public long getTotalRows() { return totalRows; }

    public void setStartRow(long startRow) { this.startRow = startRow; }

    public long getStartRow() { return startRow; }

    /** Exclusive: the row after the last one returned. */
    public void setEndRow(long endRow) { this.endRow = endRow; }

    public long getEndRow() { return endRow; }

    public void setAffectedRows(int affectedRows) { this.affectedRows = affectedRows; }

    public int getAffectedRows() { return affectedRows; }

    public void setInvalidateCache(boolean invalidateCache) { this.invalidateCache = invalidateCache; }

    public boolean getInvalidateCache() { return invalidateCache; }
}
