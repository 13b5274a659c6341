package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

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
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, rpc.execute().get(1).getStatus());
        assertEquals(1, sql("select * from txn_item where code = 'valid'").size());
    }
}
