// Stand-in for the host framework that loads the plug-in: runs a queue of DSRequests, keeps the
// objects they share (such as a transaction) and tells registered callbacks how the queue ended.
package com.belvenix.rpc;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.log.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RPCManager {

    private static Logger log = new Logger(RPCManager.class.getName());

    private final List<DSRequest> requests = new ArrayList<DSRequest>();
    private final List<RPCManagerCompletionCallback> callbacks = new ArrayList<RPCManagerCompletionCallback>();
    private final Map attributes = new HashMap();

    public void addRequest(DSRequest req) {
        req.setRPCManager(this);
        requests.add(req);
    }

    public Object getAttribute(String key) { return attributes.get(key); }

    public void setAttribute(String key, Object value) { attributes.put(key, value); }

    public void removeAttribute(String key) { attributes.remove(key); }

    /** Registers a callback once; it is called when the queue ends. */
    public void registerCallback(RPCManagerCompletionCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    /** True when a request of the queue is not a fetch. */
    public boolean requestQueueIncludesUpdates() {
        for (DSRequest req : requests) {
            if (!"fetch".equals(req.getOperationType())) return true;
        }
        return false;
    }

    /**
     * Runs every request of the queue, turns bean data into records, calls each callback once
     * (onSuccess when every request succeeded, else onFailure, with transactionFailed when one
     * threw) and frees the DataSources. A request that throws gets a failure response.
     */
    public List<DSResponse> execute() throws Exception {
        List<DSResponse> responses = new ArrayList<DSResponse>();
        boolean failed = false, transactionFailed = false;
        // Every request's DataSource is resolved before any request runs; a lookup that fails
        // fails its request below.
        for (DSRequest req : requests) {
            try {
                req.getDataSource();
            } catch (Exception e) {
            }
        }
        for (DSRequest req : requests) {
            DSResponse response;
            try {
                response = req.execute();
                if (response.getData() != null) response.setData(toRecords(req.getDataSource(), response.getData()));
            } catch (Exception e) {
                log.warn("Request " + req.getOperationType() + " on " + req.getDataSourceName() + " failed", e);
                response = new DSResponse(null);
                response.setStatus(DSResponse.STATUS_FAILURE);
                response.setData(e.getMessage());
                transactionFailed = true;
            }
            failed |= response.getStatus() < 0;
            responses.add(response);
        }
        List<RPCManagerCompletionCallback> toCall = new ArrayList<RPCManagerCompletionCallback>(callbacks);
        callbacks.clear();
        for (RPCManagerCompletionCallback callback : toCall) {
            if (failed) callback.onFailure(this, transactionFailed);
            else callback.onSuccess(this);
        }
        for (DSRequest req : requests) {
            if (req.getFreeOnExecute()) continue;
            DataSource ds = req.getDataSource();
            ds.freeResources(req);
            DataSourceManager.free(ds);
        }
        return responses;
    }

    private static Object toRecords(DataSource ds, Object data) throws Exception {
        if (data instanceof List) {
            List records = new ArrayList();
            for (Object o : (List) data) records.add(toRecord(ds, o));
            return records;
        }
        return toRecord(ds, data);
    }

    private static Object toRecord(DataSource ds, Object o) throws Exception {
        if (o instanceof Map || o instanceof String || o instanceof Number) return o;
        return ds.getProperties(o, null, true, true, null, null);
    }
}
