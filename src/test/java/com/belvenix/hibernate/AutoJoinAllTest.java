/*
 * Runs the shared AutoJoinCases tests with the settings in txn_all.properties and constructor
 * flags true and true, and adds two cases for this mode. One checks that a validation failure
 * inside a queue still lets the shared transaction commit. The other checks that a DataSource
 * which already ran a request on its own still joins a queue's transaction, which a later failure
 * rolls back.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.rpc.RPCManager;
import org.junit.Test;

/** hibernate.autoJoinTransactions=ALL */
public class AutoJoinAllTest extends AutoJoinCases {
    static { settings("txn_all.properties"); }

    public AutoJoinAllTest() { super(true, true); }

    /** A request that fails validation fails the queue but not its transaction, which commits. */
    @Test
    public void validationFailureCommitsTheSharedTransaction() throws Exception {
        RPCManager rpc = new RPCManager();
        rpc.addRequest(request("txn_item", "add", null, map("code", "valid")));
        rpc.addRequest(request("txn_item", "add", null, map("id", "abc", "code", "invalid")));
        // get(1) is the second request's response. The first add stays in the committed
        // transaction, as the next assertion shows.
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, rpc.execute().get(1).getStatus());
        assertEquals(1, sql("select * from txn_item where code = 'valid'").size());
    }

    /**
     * A DataSource that ran a lone request leaves a queue's shared transaction to the queue, which
     * rolls it back when a later request (a remove of no record) fails.
     */
    @Test
    public void queueOnADataSourceThatRanALoneRequest() throws Exception {
        DSRequest lone = request("txn_item", "add", null, map("code", "alone"));
        // This runs outside any queue, and its row survives the queue's rollback below.
        lone.execute();
        RPCManager rpc = new RPCManager();
        DSRequest joined = request("txn_item", "add", null, map("code", "joined"));
        // The joined request reuses that same DataSource instance, which is the case under test.
        joined.setDataSource(lone.getDataSource());
        rpc.addRequest(joined);
        // No supplier has id -1, so this remove fails and fails the queue with it.
        rpc.addRequest(request("supplier", "remove", map("id", -1L), null));
        assertEquals(DSResponse.STATUS_FAILURE, rpc.execute().get(1).getStatus());
        assertEquals(1, sql("select * from txn_item where code = 'alone'").size());
        // The 'joined' row is gone, so that add shared the queue's transaction and was rolled back
        // with it.
        assertEquals(0, sql("select * from txn_item where code = 'joined'").size());
    }
}
