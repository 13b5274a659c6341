/*
 * Opens a Hibernate session for each transaction it starts and keeps each transaction's session
 * and write count in two static identity-keyed maps, both guarded by the lock on the sessions map.
 * startTransaction registers the pair before handing the transaction out, and, given an
 * RPCManager, also stores it under TRANSACTION_KEY so later requests of the queue can find it.
 * Writes call incrementTransactionOpCount, and getTransactionSession fails for a transaction that
 * was never registered or has already been closed. The single-argument commit and rollback leave
 * the session open, so closeSession must follow them; the RPCManager and two-argument forms end
 * the transaction and close its session in one call.
 */
package com.belvenix.hibernate;

import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import java.util.IdentityHashMap;
import java.util.Map;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Hibernate sessions and transactions of HibernateDataSource. A transaction started for a request
 * queue is kept in its RPCManager under the DataSource's transaction object key and ended with the
 * queue; an inline one is ended by the request that started it, and its session is closed by
 * freeResources.
 */
public class HibernateTransaction {

    private static Logger log = new Logger(HibernateTransaction.class.getName());

    /** Must match HibernateDataSource.getTransactionObjectKey(). */
    static final String TRANSACTION_KEY = "_isc_hibernate_transaction_";

    /**
     * The map is keyed by reference, so two Transaction objects stay separate even if equals
     * treats them as equal. Every read and write of this map and of opCounts locks on this map.
     */
    private static final Map<Transaction, Session> sessions = new IdentityHashMap<Transaction, Session>();
    private static final Map<Transaction, Integer> opCounts = new IdentityHashMap<Transaction, Integer>();

    /**
     * Opens a session on the current session factory and begins a transaction; with an
     * RPCManager, the transaction is stored in it as the queue's shared transaction.
     */
    static Transaction startTransaction(RPCManager rpc) throws Exception {
        return startTransaction(rpc, HibernateDataSource.getStaticSessionFactory());
    }

    /** As above, on the given session factory (the one of the DataSource that starts it). */
    static Transaction startTransaction(RPCManager rpc, SessionFactory factory) throws Exception {
        Session session = factory.openSession();
        Transaction trx = session.beginTransaction();
        synchronized (sessions) {
            sessions.put(trx, session);
            // The count starts at zero. After closeSession removes the entry,
            // getTransactionOpCount also reports zero.
            opCounts.put(trx, 0);
        }
        // The transaction is stored only after its session is registered, so any queue request
        // that finds it can also get its session.
        if (rpc != null) rpc.setAttribute(TRANSACTION_KEY, trx);
        log.debug("Started transaction " + trx.hashCode() + (rpc != null ? " for the request queue" : ""));
        return trx;
    }

    static Session getTransactionSession(Transaction trx) throws Exception {
        synchronized (sessions) {
            Session session = sessions.get(trx);
            // A transaction that closeSession has already forgotten also ends up here, not only
            // one opened somewhere else.
            if (session == null) throw new Exception("Transaction " + trx + " was not started here");
            return session;
        }
    }

    /** Counts one successful write in the transaction. */
    static void incrementTransactionOpCount(Transaction trx) throws Exception {
        synchronized (sessions) {
            Integer count = opCounts.get(trx);
            // A missing entry counts as zero, so the first write of an unregistered transaction
            // records 1.
            opCounts.put(trx, count == null ? 1 : count + 1);
        }
    }

    static int getTransactionOpCount(Transaction trx) {
        synchronized (sessions) {
            Integer count = opCounts.get(trx);
            return count == null ? 0 : count;
        }
    }

    /** Commits an inline transaction; its session stays open until closeSession. */
    static void commitTransaction(Transaction trx) throws Exception {
        // The commit runs only while the transaction is active, so a second call, or a call after
        // a rollback, does nothing.
        if (trx.isActive()) trx.commit();
    }

    /** Rolls back an inline transaction; its session stays open until closeSession. */
    static void rollbackTransaction(Transaction trx) throws Exception {
        if (trx.isActive()) trx.rollback();
    }

    /** Commits the queue's shared transaction and closes its session. */
    static void commitTransaction(RPCManager rpc) throws Exception {
        Transaction trx = (Transaction) rpc.getAttribute(TRANSACTION_KEY);
        if (trx == null) return;
        // The attribute is removed before committing. A second commit or rollback call for the
        // same queue therefore finds nothing and returns, even if this commit throws.
        rpc.removeAttribute(TRANSACTION_KEY);
        commitTransaction(trx, rpc);
    }

    /** Rolls back the queue's shared transaction and closes its session. */
    static void rollbackTransaction(RPCManager rpc) throws Exception {
        Transaction trx = (Transaction) rpc.getAttribute(TRANSACTION_KEY);
        if (trx == null) return;
        rpc.removeAttribute(TRANSACTION_KEY);
        rollbackTransaction(trx, rpc);
    }

    /** Commits the transaction and closes its session. */
    static void commitTransaction(Transaction trx, RPCManager rpc) throws Exception {
        try {
            commitTransaction(trx);
            // This is logged before closeSession, which removes the count; logging afterwards
            // would report 0 writes.
            log.debug("Committed transaction " + trx.hashCode() + " after " + getTransactionOpCount(trx) + " writes");
        } finally {
            // Closing happens in finally, so the session is closed and both map entries are
            // dropped even when the commit throws.
            closeSession(trx);
        }
    }

    /** Rolls back the transaction and closes its session. */
    static void rollbackTransaction(Transaction trx, RPCManager rpc) throws Exception {
        try {
            rollbackTransaction(trx);
            log.debug("Rolled back transaction " + trx.hashCode());
        } finally {
            closeSession(trx);
        }
    }

    /** Closes the session behind the transaction and forgets both. */
    static void closeSession(Transaction trx) throws Exception {
        Session session;
        synchronized (sessions) {
            // Both entries are removed together under the lock. The session is closed after the
            // lock is released, so other threads' lookups don't wait on the close.
            session = sessions.remove(trx);
            opCounts.remove(trx);
        }
        // A null session means the transaction was already closed or never registered here. The
        // isOpen check skips a session that is already closed.
        if (session != null && session.isOpen()) session.close();
    }
}
