// Stand-in for the host framework that loads the plug-in: the base class of server DataSources,
// holding the server settings and the transaction policy of a request queue.
package com.belvenix.datasource;

import com.belvenix.base.Config;

public abstract class BasicDataSource extends DataSource {

    protected static Config config = Config.getGlobal();

    /**
     * Whether a request joins the transaction shared by its queue: the DataSource property
     * autoJoinTransactions, else the provider-level setting, else false. Never without a queue.
     */
    public boolean shouldAutoJoinTransaction(DSRequest req) {
        if (req == null || req.rpc == null) return false;
        Object own = getProperty("autoJoinTransactions");
        if (own != null) return own instanceof Boolean ? (Boolean) own : "true".equalsIgnoreCase(own.toString());
        Boolean provider = autoJoinAtProviderLevel(req);
        return provider != null && provider;
    }

    /** Whether a shared transaction may be started for the queue when none exists yet. */
    public boolean shouldAutoStartTransaction(DSRequest req, boolean existingTransaction) {
        return !existingTransaction && req != null && req.rpc != null && shouldAutoJoinTransaction(req);
    }

    /** A null answer means the provider has no setting of its own. */
    protected Boolean autoJoinAtProviderLevel(DSRequest req) {
        return null;
    }

    /** The key under which the queue keeps this DataSource's shared transaction. */
    public String getTransactionObjectKey() throws Exception {
        return getClass().getName() + "_transaction";
    }

    /** The transaction shared by the request's queue, or null. */
    public Object getTransactionObject(DSRequest req) throws Exception {
        return req == null || req.rpc == null ? null : req.rpc.getAttribute(getTransactionObjectKey());
    }
}
