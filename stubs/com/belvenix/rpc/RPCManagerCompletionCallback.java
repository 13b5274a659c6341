// Stand-in for the host framework that loads the plug-in: told how a request queue ended.
package com.belvenix.rpc;

public interface RPCManagerCompletionCallback {

    void onSuccess(RPCManager rpc) throws Exception;

    void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception;
}
