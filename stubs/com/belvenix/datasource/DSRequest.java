// Stand-in for the host framework that loads the plug-in: one request to a DataSource.
package com.belvenix.datasource;

import com.belvenix.rpc.RPCManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSRequest {

    /** The queue this request runs in, or null. Same object as getRPCManager(). */
    public RPCManager rpc;

    private final String dataSourceName;
    private final String operationType;
    private String operationId;
    private DataSource dataSource;
    private Map criteria;
    private List valueSets = new ArrayList();
    private List sortBy = new ArrayList();
    private String textMatchStyle;
    private long startRow = 0;
    private long endRow = -1;
    private long batchSize = -1;
    private List additionalOutputs = new ArrayList();
    private boolean freeOnExecute = true;
    private boolean requestStarted;
    private boolean partOfTransaction;

    public DSRequest(String dataSourceName, String operationType) {
        this.dataSourceName = dataSourceName;
        this.operationType = operationType;
    }

    public String getDataSourceName() { return dataSourceName; }

    public String getOperationType() { return operationType; }

    public String getOperationId() { return operationId; }

    public void setOperationId(String operationId) { this.operationId = operationId; }

    /** The DataSource of this request, looked up by name on first use. */
    public DataSource getDataSource() throws Exception {
        if (dataSource == null) {
            dataSource = DataSource.forName(dataSourceName, this);
            if (dataSource == null) throw new Exception("No DataSource '" + dataSourceName + "'");
        }
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }

    /** Runs the request on its DataSource; frees the DataSource after it when freeOnExecute is set. */
    public DSResponse execute() throws Exception {
        DataSource ds = getDataSource();
        DSResponse response = ds.execute(this);
        if (freeOnExecute) {
            ds.freeResources(this);
            DataSourceManager.free(ds);
        }
        return response;
    }

    public void setFreeOnExecute(boolean freeOnExecute) { this.freeOnExecute = freeOnExecute; }

    public boolean getFreeOnExecute() { return freeOnExecute; }

    public void setRequestStarted(boolean requestStarted) { this.requestStarted = requestStarted; }

    /** The binding of this request's operation, whose settings apply to it; null when there is none. */
    public Map operationConfig() throws Exception {
        return getDataSource().getOperationBinding(operationType, operationId);
    }

    public void setPartOfTransaction(boolean partOfTransaction) { this.partOfTransaction = partOfTransaction; }

    public List getValueSets() { return valueSets; }

    public void setValueSets(List valueSets) { this.valueSets = valueSets; }

    /** The first value set; an empty map when there are none. */
    public Map getValues() {
        return valueSets.isEmpty() ? new HashMap() : (Map) valueSets.get(0);
    }

    public void setValues(Map values) {
        valueSets = new ArrayList();
        valueSets.add(values);
    }

    /** The criteria; an empty map when none were given. */
    public Map getCriteria() {
        if (criteria == null) criteria = new HashMap();
        return criteria;
    }

    public void setCriteria(Map criteria) { this.criteria = criteria; }

    public Object getRawCriteria() { return criteria; }

    /** Request constraints; this host sends none. */
    public Object constraints() { return null; }

    /** Requested output fields; this host sends none. */
    public Object outputs() { return null; }

    /** The value of a field: from the values, else from the criteria. */
    public Object getFieldValue(Object fieldName) {
        Object value = getValues().get(fieldName);
        return value != null ? value : getCriteria().get(fieldName);
    }

    /** Field names, "-name" for descending. */
    public List getSortByFields() { return sortBy; }

    public void setSortBy(List sortBy) { this.sortBy = sortBy; }

    public String getTextMatchStyle() { return textMatchStyle; }

    public void setTextMatchStyle(String textMatchStyle) { this.textMatchStyle = textMatchStyle; }

    /** DSFields included from related DataSources for this request. */
    public List getAdditionalOutputs() { return additionalOutputs; }

    public void setAdditionalOutputs(List additionalOutputs) { this.additionalOutputs = additionalOutputs; }

    /** The binary field a download names; this host sends none. */
    public String getDownloadFieldName() { return null; }

    public boolean isPaged() { return endRow != -1 || batchSize != -1; }

    public long getStartRow() { return startRow; }

    public void setStartRow(long startRow) { this.startRow = startRow; }

    /** Exclusive; -1 means no end. */
    public long getEndRow() { return endRow; }

    public void setEndRow(long endRow) { this.endRow = endRow; }

    /** The page size: as set, else the startRow..endRow window. */
    public long getBatchSize() {
        return batchSize != -1 ? batchSize : endRow != -1 ? endRow - startRow : -1;
    }

    public void setBatchSize(long batchSize) { this.batchSize = batchSize; }

    public RPCManager getRPCManager() { return rpc; }

    public void setRPCManager(RPCManager rpc) { this.rpc = rpc; }
}
